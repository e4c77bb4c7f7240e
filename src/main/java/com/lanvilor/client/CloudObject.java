/*
 * Base for cloud records, holding a long id (getId), a string source id (getSourceId) and an int
 * sync state, all fixed at construction.
 */
package com.lanvilor.client;

public class CloudObject {
    private long mId;
    private String id;
    private int mSyncState;

    public CloudObject(long id, String sourceId, int syncState) {
        mId = id;
        this.id = sourceId;
        this.mSyncState = syncState;
    }

    public long getId() {
        return mId;
    }

    public String getSourceId() {
        return id;
    }

    public int getSyncState() {
        return mSyncState;
    }
}
