/*
 * Wraps an array of CloudFolder in a package-private field with no accessors.
 */
package com.lanvilor.client;

public class CloudFolderArray {
    CloudFolder[] folders;

}
