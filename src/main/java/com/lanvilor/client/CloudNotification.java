/*
 * Represents one notification on top of the row id, remote id and sync state from CloudObject: its
 * type, status, sender, creation time, title and body. The STATE_ constants are int sync-state
 * values passed through to CloudObject. The STATUS_ and TYPE_ constants are the string values
 * compared against or stored in status and type. getImageForNotificationType turns a type string
 * into a drawable resource id.
 */
package com.lanvilor.client;

import com.lanvilor.lib.account.R;

import java.util.Date;

public class CloudNotification extends CloudObject {
    /**
     * These are sync-state values for the syncStatus argument, and createDeletedNotification uses
     * STATE_IDLE.
     */
    public final static int STATE_IDLE = 0;
    public final static int STATE_POSTING = 1;
    public final static int STATE_PUTTING = 2;
    public final static int STATE_DELETING = 3;

    public static final String STATUS_NEW = "new";
    public static final String STATUS_SEEN = "seen";
    public static final String STATUS_READ = "read";

    public static final String TYPE_FILE_SHARED = "fileShared";
    public static final String TYPE_FOLDER_SHARED = "folderShared";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_BACKGROUND_FILE_CREATED = "backgroundFileCreated";
    public static final String TYPE_BACKGROUND_IMPORT_FINISHED = "backgroundImportFinished";
    public static final String TYPE_MESSAGE_RECEIVED="messageReceived";
    public static final String TYPE_ACCESS_REQUESTED="accessRequested";
    public static final String TYPE_FRIEND_JOINED = "friendJoined";
    
    private String type;
    private String status;
    private String sender;
    private Date created;
    private String title;
    private String body;

    /**
     * The only constructor. Both factories below route through it, reordering from (content...,
     * id, rowId, syncStatus) to (rowId, id, syncStatus, content...).
     */
    public CloudNotification(long rowId, String id, int syncStatus, String type, String status, String sender, Date created, String title, String body) {
        super(rowId, id, syncStatus);

        this.type = type;
        this.status = status;
        this.sender = sender;
        this.created = created;
        this.title = title;
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getSender() {
        return sender;
    }

    public Date getCreated() {
        return created;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /**
     * Builds a record that keeps only the row id and remote id with an idle sync state, and sets
     * every content field to null, so every content getter on it returns null.
     */
    public static CloudNotification createDeletedNotification(long rowId, String id) {
        return new CloudNotification(rowId, id, STATE_IDLE, null, null, null, null, null, null);
    }

    public static CloudNotification create(String type, String status, String sender, Date created, String title, String body, String id, long rowId, int syncStatus) {
        return new CloudNotification(rowId, id, syncStatus, type, status, sender, created, title, body);
    }
    
    /**
     * Checks the type against each TYPE_ constant in turn, and any unmatched string, including an
     * empty one, gets the generic R.drawable.notification. The type must be non-null because
     * equals is called on it. For example, "comment" returns R.drawable.notification_comment.
     */
    public static int getImageForNotificationType(String type) {
        if (type.equals(TYPE_FILE_SHARED)) {
            return R.drawable.notification_fileshared;
        } else if (type.equals(TYPE_FOLDER_SHARED)) {
            return R.drawable.notification_foldershared;
        } else if (type.equals(TYPE_COMMENT)) {
            return R.drawable.notification_comment;
        } else if (type.equals(TYPE_BACKGROUND_FILE_CREATED)) {
            return R.drawable.notification_filecreated;
        } else if (type.equals(TYPE_MESSAGE_RECEIVED)) {
            return R.drawable.notification_messagereceived;
        } else if (type.equals(TYPE_ACCESS_REQUESTED)) {
            return R.drawable.notification_accessrequested;
        } else if (type.equals(TYPE_FRIEND_JOINED)) {
            return R.drawable.notification_friendjoined;
        } else if (type.equals(TYPE_BACKGROUND_IMPORT_FINISHED)) {
            return R.drawable.notification_importfinishedbg;
        } else {
            return R.drawable.notification;
        }
    }
}
