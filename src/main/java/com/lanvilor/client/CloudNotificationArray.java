/*
 * Wraps an array of CloudNotification in a package-private field with no accessors.
 */
package com.lanvilor.client;

public class CloudNotificationArray {
    CloudNotification[] notifications;

}
