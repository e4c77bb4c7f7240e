/*
 * Maps a remote folder, a shared-with-me entry, or the synthetic shared-with-me root onto one
 * persisted row. Each row's hier and path are worked out from its parent, so ancestry can be
 * queried with string prefixes. Rows form a tree through the parent foreign key, and the eager
 * child collections load subdirectories and files ordered by name. A static helper classifies a
 * folder by its name, and toString gives a display title once a Context has been supplied through
 * setContext.
 */
package com.lanvilor.data;

import android.content.Context;
import android.text.TextUtils;

import com.lanvilor.app.R;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.pribetro.Client;
import com.pribetro.RemoteFile;
import com.pribetro.SharedWithMeItem;

import java.io.Serializable;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Directory implements Serializable {
	
	private static final String DIRECTORY_MUSIC_STR = "4music"; 
	private static final String DIRECTORY_PHOTO_STR = "4photo"; 
	private static final String DIRECTORY_VIDEO_STR = "4video";
	private static final String DIRECTORY_CAMERA_STR = "Camera";
	/**
	 * Matches names such as "Camera abc", capturing everything after the first space as the device
	 * part.
	 */
	private static final Pattern sCameraPattern = Pattern.compile(DIRECTORY_CAMERA_STR + " (.+)");
	public static final String COLUMN_PARENT_ID = "parent_id";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_HIER = "hier";
	public static final String COLUMN_SIZE = "size";
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_DATE_MODIFIED = "modified";
	public static final String COLUMN_TOP_CATEGORY = "topCategory";
	public static final String COLUMN_DOWNLOAD_CONTROL = "downloadControl";
	public static final String COLUMN_EXISTS_ON_MEDIA = "existsOnMedia";
	public static final String COLUMN_DOWNLOAD_CURRENT_BYTES = "downloadCurrentBytes";
	public static final String COLUMN_DOWNLOAD_TOTAL_BYTES = "downloadTotalBytes";
	public static final String COLUMN_DOWNLOAD_STATUS = "downloadStatus";
	
	public static final long TOP_CATEGORY_SHARED_WITH_ME_ID = -1001l;
	public static final String TOP_CATEGORY_SHARED_WITH_ME_TITLE = "Shared With Me";
	
	public static final int LOCAL_DIR_STATE_UNKNOWN = 0;
	public static final int LOCAL_DIR_STATE_EMPTY = 1;
	public static final int LOCAL_DIR_STATE_NOT_EMPTY = 2;
	
	private static final long serialVersionUID = 1L;
    
	public static final short DIRECTORY_GENERAL = 0;
    public static final short DIRECTORY_MUSIC = 1;
    public static final short DIRECTORY_PHOTO = 2;
    public static final short DIRECTORY_VIDEO = 3;
    public static final short DIRECTORY_DEVICE_CAMERA = 4;
    public static final short DIRECTORY_CAMERA = 5;
    
    public static final short TOP_CATEGORY_MY_FILES = 0;
    public static final short TOP_CATEGORY_SHARED_WITH_ME = 1;
    
	@DatabaseField(columnName = COLUMN_ID, id = true)
    public long id;

	@DatabaseField(columnName = COLUMN_NAME, index = true)
    public String name;
    
    @DatabaseField(columnName = COLUMN_DATE_MODIFIED, dataType = DataType.DATE_LONG)
    public Date modified;

	@DatabaseField
    public boolean shared;
    
	@DatabaseField(columnName = COLUMN_SIZE)
    public long size;
    
	@DatabaseField
    public boolean removed;
	
	@DatabaseField
	public String description;
	
	@DatabaseField
	public int numFiles;
	
	@DatabaseField
	public int numChildren;
    
    @DatabaseField(columnName = COLUMN_HIER)
    public String hier;

	@DatabaseField
    public String path;
    
	/**
	 * When a row is read, only the parent's id is filled in, as this field is not auto-refreshed;
	 * FileUtils refreshes each parent through the DAO before reading its name.
	 */
	@DatabaseField(columnName = COLUMN_PARENT_ID, foreign = true)
    public Directory parent;
    
	/**
	 * Both collections order by File.COLUMN_NAME, which also works for subdirectories because
	 * Directory's name column is named "name" too; eager means children are queried as soon as the
	 * directory is read.
	 */
	@ForeignCollectionField(eager = true, orderColumnName = File.COLUMN_NAME)
    public ForeignCollection<Directory> directories;
	
	@ForeignCollectionField(eager = true, orderColumnName = File.COLUMN_NAME)
    public ForeignCollection<File> files;
	
	@DatabaseField
	public boolean swm_active;
	
	@DatabaseField
	public short swm_entityType;
	
	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date swm_inviteTime;
	
	@DatabaseField
	public int swm_status;
	
	@DatabaseField
	public long swm_id;
	
	@DatabaseField
	public String swm_invitedEmail;
	
	@DatabaseField
	public String swm_inviterEmail;
	
	@DatabaseField
	public long swm_inviterUserId;
	
	@DatabaseField
	public String swm_message;
	
	@DatabaseField
	public boolean mediaChecked;
	
	@DatabaseField(columnName = COLUMN_EXISTS_ON_MEDIA)
	public boolean existsOnMedia;
	
	@DatabaseField(columnName = COLUMN_CATEGORY)
	public short category;
	
	@DatabaseField
    public short topCategory;
	
	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date syncDate;
	
	@DatabaseField(columnName = COLUMN_DOWNLOAD_CURRENT_BYTES)
	public long downloadCurrentBytes;
	@DatabaseField(columnName = COLUMN_DOWNLOAD_TOTAL_BYTES)
	public long downloadTotalBytes;
	@DatabaseField(columnName = COLUMN_DOWNLOAD_STATUS)
	public int downloadStatus;
	
	/**
	 * These upload fields have no DatabaseField, so they are never stored in the table, though
	 * plain Java serialization still writes them.
	 */
	public String uploadTitle;
	public int uploadStatus;
	public long uploadCurrentBytes;
	public long uploadTotalBytes;
	public long uploadsCount;
	public String uploadMediaProviderUri;
	
	/**
	 * Transient, so serialization skips the Context; a deserialized copy has none, and toString
	 * then falls back to the plain name.
	 */
	private transient Context mContext;
	
	/**
	 * Exact matches against the three media names come first, and only names that fail all three
	 * are tested against the camera pattern. For example, "Camera abc" gives
	 * DIRECTORY_DEVICE_CAMERA when Client.getDeviceName() returns "abc" and DIRECTORY_CAMERA
	 * otherwise, while "camera abc" stays DIRECTORY_GENERAL because matching is case-sensitive. A
	 * null name throws NullPointerException.
	 */
	public static short getCategory(String dirName) {
        short category = DIRECTORY_GENERAL;
        if (dirName.equals(Directory.DIRECTORY_MUSIC_STR)) {
            category = DIRECTORY_MUSIC;
        } else if (dirName.equals(Directory.DIRECTORY_PHOTO_STR)) {
            category = DIRECTORY_PHOTO;
        } else if (dirName.equals(Directory.DIRECTORY_VIDEO_STR)) {
            category = DIRECTORY_VIDEO;
        } else {
        	Matcher matcher = Directory.sCameraPattern.matcher(dirName);
        	if (matcher.matches()) {
        		String deviceName = Client.getDeviceName();
        		category = matcher.group(1).equals(deviceName) ? DIRECTORY_DEVICE_CAMERA : DIRECTORY_CAMERA;
        	}
        }
    	return category;
	}
	
	public static String getDeviceCameraUploadDirName() {
		return Client.getDeviceCameraUploadDirName();
	}
	
	public Directory(RemoteFile folderItem, Directory parent) {
		this.id = folderItem.getId();
		this.name = folderItem.getName();
		this.modified = folderItem.mInfo.date.getTime();
		this.shared = folderItem.mInfo.shared;
		this.size = folderItem.getSize();
		this.removed = folderItem.mInfo.removed;
		// A root gets a hier of one separator and an empty path, while a child appends the
		// parent's id to hier and the parent's name to path. Example: a parent with id 7, hier
		// "/", path "" and name "docs" gives hier "/7/" and path "docs/".
		this.hier = (parent == null ? java.io.File.separator : parent.hier + parent.id + java.io.File.separator);
		this.path = (parent == null ? "" : (parent.path + parent.name + java.io.File.separator));
		this.parent = parent;
	}
	
	/**
	 * Unlike the RemoteFile constructor, a parent is required here because hier and path are built
	 * from it; modified, shared and removed keep their defaults.
	 */
	public Directory(SharedWithMeItem swmItem, Directory parent) {
		if (parent == null) {
			throw new IllegalArgumentException("Shared With Me items should have parent directory.");
		}
		this.id = swmItem.getEntityId();
		this.swm_active = swmItem.isActive();
		this.swm_entityType = swmItem.getEntityType();
		this.swm_inviteTime = swmItem.getInviteTime();
		// Stores the enum's ordinal, so reordering that enum's constants changes what already
		// saved rows mean.
		this.swm_status = swmItem.getStatus().ordinal();
		this.swm_id = swmItem.getId();
		this.swm_invitedEmail = swmItem.getInvitedEmail();
		this.swm_inviterEmail = swmItem.getInviterEmail();
		this.swm_inviterUserId = swmItem.getInviterUserId();
		this.swm_message = swmItem.getMessage();
		this.name = swmItem.getName();
		this.size = swmItem.getSize();
		this.hier = (parent.hier + parent.id + java.io.File.separator);
		this.path = (parent.path + parent.name + java.io.File.separator);
		this.parent = parent;
	}
	
	/**
	 * Only TOP_CATEGORY_SHARED_WITH_ME fills anything; any other value leaves every field at its
	 * default, such as id 0 and a null name.
	 */
	public Directory(short aTopCategory) {
		switch (aTopCategory) {
		case TOP_CATEGORY_SHARED_WITH_ME:
			this.id = TOP_CATEGORY_SHARED_WITH_ME_ID;
			this.name = TOP_CATEGORY_SHARED_WITH_ME_TITLE;
			this.hier = java.io.File.separator;
			this.path = "";
			this.topCategory = aTopCategory;
			break;
		}
	}
	
	/**
	 * ORMLite builds an empty instance with this constructor and then sets its fields from the
	 * row.
	 */
	Directory() {
	}
	
	@Override
	public String toString() {
		// Without a context, or when topCategory matches neither case, the stored name is returned
		// unchanged, and it may be null.
		if (mContext != null) {
			switch (topCategory) {
			case TOP_CATEGORY_MY_FILES:
				// A my-files directory whose name is null or empty shows the formatted files title
				// instead.
				return (TextUtils.isEmpty(name) ?
						mContext.getString(R.string.files_title, mContext.getString(R.string.app_base_name)) :
							name);
			case TOP_CATEGORY_SHARED_WITH_ME:
				return mContext.getString(R.string.shared_with_me_folder_title);
			}
		}
		return name;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
}
