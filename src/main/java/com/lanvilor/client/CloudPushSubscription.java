/*
 * Carries a single package-private subscribed flag and has no methods.
 */
package com.lanvilor.client;

public class CloudPushSubscription {
    boolean subscribed;
}
