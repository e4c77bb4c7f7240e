/*
 * Holds notification tallies for each type, each split into seen, read and new counts, and sums
 * them across all eight types. Both public totals delegate to one private method whose flags
 * choose which of the three counters to add.
 */
package com.lanvilor.client;

import com.google.gson.annotations.SerializedName;

public class CloudNotificationsStatus {
    public Status fileShared;
    public Status folderShared;
    public Status comment;
    public Status backgroundFileCreated;
    public Status messageReceived;
    public Status accessRequested;
    public Status friendJoined;
    public Status backgroundImportFinished;

    /**
     * Adds all three counters for every non-null type. For example, comment {seen 2, read 1, new
     * 3} with all other types null gives 6.
     */
    public long getNotificationsCount() {
        return getNotificationsCount(true, true, true);
    }

    /**
     * Adds only the new counter, ignoring the seen and read counts.
     */
    public long getNewNotificationsCount() {
        return getNotificationsCount(false, false, true);
    }

    /**
     * At least one flag must be true, otherwise it throws IllegalArgumentException, and a type
     * whose Status is null adds nothing.
     */
    private long getNotificationsCount(boolean useSeen, boolean useRead, boolean useNew) {
        if (!useSeen && !useRead && !useNew)
            throw new IllegalArgumentException("One of arguments should be true.");

        long count = 0;
        Status[] statusArray = {fileShared, folderShared, comment, backgroundFileCreated, messageReceived, accessRequested, friendJoined, backgroundImportFinished};
        for (Status status : statusArray) {
            if (status != null) {
                if (useSeen)
                    count += status.seen;

                if (useRead)
                    count += status.read;

                if (useNew)
                    count += status._new;
            }
        }

        return count;
    }

    public static class Status {
        public long seen;
        public long read;
        /**
         * Maps the JSON key "new", which is a Java keyword, onto this field.
         */
        @SerializedName("new")
        public long _new;
    }
}
