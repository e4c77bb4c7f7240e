/*
 * Describes one folder on top of the row id, remote id and sync state kept by CloudObject. It
 * covers the folder's name, its place in the tree (parent id and path), its child and file counts,
 * owner, access and permissions, and its password, link and trash state. The fields are public, so
 * callers can write them directly, while the getters only read them. UpdatingEntity takes a
 * snapshot of the folder's name at the moment it is created.
 */
package com.lanvilor.client;

import java.util.Date;

public class CloudFolder extends CloudObject {
    public final static String separator = "/";
    public String name;
    public String description;
    public String parentId;
    public String path;
    public Date modified;
    public String access;
    public long numChildren;
    public long numFiles;
    public String ownerId;
    public String permissions;
    public boolean passwordProtected;
    public String folderLink;
    public boolean trashed;

    /**
     * The argument order differs from CloudObject's: id, rowId and syncState come last here and
     * are passed to super reordered as (rowId, id, syncState).
     */
    public CloudFolder(String name,
            String description,
            String parentId,
            String path,
            Date modified,
            String access,
            long numChildren, long numFiles,
            String ownerId,
            String permissions,
            boolean passwordProtected,
            String folderLink,
            boolean trashed,
            String id,
            long rowId, int syncState) {
        super(rowId, id, syncState);

        this.name = name;
        this.description = description;
        this.parentId = parentId;
        this.path = path;
        this.modified = modified;
        this.access = access;
        this.numChildren = numChildren;
        this.numFiles = numFiles;
        this.ownerId = ownerId;
        this.permissions = permissions;
        this.passwordProtected = passwordProtected;
        this.folderLink = folderLink;
        this.trashed = trashed;
        }

    public String getName() {
        return name;
    }

    public String getDescription() { return description; }

    public String getParentId() {
        return parentId;
    }

    public String getPath() { return path; }

    public Date getModified() {
        return modified;
    }

    public String getAccess() {
        return access;
    }

    public long getNumChildren() {
        return numChildren;
    }

    public long getNumFiles() {
        return numFiles;
    }

    public String getOwnerId() { return ownerId; }

    public String getPermissions() {
        return permissions;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public String getFolderLink() {
        return folderLink;
    }

    public boolean isTrashed() {
        return trashed;
    }

    /**
     * Each call builds a new UpdatingEntity that copies the current name, so a later change to
     * name is not reflected in entities built earlier.
     */
    public UpdatingEntity getUpdatingEntity() {
        return new UpdatingEntity();
    }

    /**
     * A static factory with the same argument order as the constructor, to which it delegates
     * unchanged.
     */
    public static CloudFolder create(String name, String description, String parentId, String path, Date modified, String access, long numChildren, long numFiles, String ownerId, String permissions, boolean passwordProtected, String folderLink, boolean trashed, String id, long rowId, int syncStatus) {
        return new CloudFolder(name, description, parentId, path, modified, access, numChildren, numFiles, ownerId, permissions, passwordProtected, folderLink, trashed, id, rowId, syncStatus);
    }

    /**
     * This is an inner, non-static class, so it can only be instantiated through an enclosing
     * CloudFolder, whose name it captures once in its constructor.
     */
    public class UpdatingEntity {
        private final String name;

        public UpdatingEntity() {
            name = CloudFolder.this.getName();
            }
    }
}
