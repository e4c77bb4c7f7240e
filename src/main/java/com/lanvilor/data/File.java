/*
 * Persists one remote file as a row in the file table, copying its metadata from a RemoteFile and
 * deriving hier and path from the parent directory the same way Directory does. The hier value
 * lets a directory deletion remove nested files through a trigger, and the download link loads a
 * file's queued download along with it.
 */
package com.lanvilor.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.pribetro.RemoteFile;

import java.io.Serializable;
import java.util.Date;

public class File implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "file";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DATE_MODIFIED = "modified";
	public static final String COLUMN_SIZE = "size";
	public static final String COLUMN_MIME_TYPE = "mimeType";
	public static final String COLUMN_PARENT_ID = "parent_id";
	public static final String COLUMN_THUMBNAIL_URL = "thumbnailUrl";
	public static final String COLUMN_MEDIAPROVIDER_URI = "mediaProviderUri";
	public static final String COLUMN_SMALL_IMAGE_LINK = "smallImageLink";
	public static final String COLUMN_DOWNLOAD = "download_id";
	public static final String COLUMN_PATH = "path";
	
    @DatabaseField(columnName = COLUMN_ID, id = true)
    public long id;

	@DatabaseField(columnName = COLUMN_NAME, index = true)
    public String name;
	
	@DatabaseField(columnName = COLUMN_DATE_MODIFIED, dataType = DataType.DATE_LONG)
	public Date modified;
	
	@DatabaseField(columnName = COLUMN_SIZE)
	public long size;
	
	@DatabaseField(columnName = COLUMN_MIME_TYPE)
	public String mimeType;
	
	@DatabaseField
	public boolean removed;
	
	@DatabaseField(columnName = COLUMN_PATH)
	public String path;
	
	/**
	 * A read fills in only the parent id; callers must refresh the directory through its DAO
	 * before using its other fields.
	 */
	@DatabaseField(columnName = COLUMN_PARENT_ID, foreign = true)
	public Directory parent;

	@DatabaseField
	public String downloadUrl;
	
	@DatabaseField
	public String downloadPage;
	
	@DatabaseField
	public String hier;
	
	@DatabaseField
	public String hash;
	
	@DatabaseField
	public int downloadCount;
	
	@DatabaseField(columnName = COLUMN_THUMBNAIL_URL)
	public String thumbnailUrl;
	
	@DatabaseField(columnName = COLUMN_MEDIAPROVIDER_URI)
	public String mediaProviderUri;

	@DatabaseField(columnName = COLUMN_SMALL_IMAGE_LINK)
	public String smallImageLink;

	/**
	 * foreignAutoRefresh makes ORMLite load the full download row whenever a file is read; a
	 * trigger clears this column when that download is deleted.
	 */
	@DatabaseField(columnName = COLUMN_DOWNLOAD, foreign = true, foreignAutoRefresh = true)
	public Download download;
	
	/**
	 * ORMLite needs this no-argument constructor to rebuild rows.
	 */
	File() {
	}
	
	public File(RemoteFile f, Directory parent) {
		this.id = f.getId();
		this.name = f.getName();
		this.modified = f.mInfo.date.getTime();
		this.size = f.getSize();
		this.removed = f.mInfo.removed;
		this.downloadCount = f.mInfo.downloadCount;
		this.downloadPage = f.mInfo.downloadLink;
		this.hash = f.mInfo.md5;
		// thumbnailUrl is filled from the remote small image link, while the smallImageLink and
		// mediaProviderUri columns are left null here.
		this.thumbnailUrl = f.mInfo.smallImageLink;
		this.parent = parent;
		// A null parent gives a root-level file with a hier of one separator and an empty path.
		// Example: a parent with hier "/7/", id 12, path "docs/" and name "pics" gives hier
		// "/7/12/" and path "docs/pics/".
		this.hier = (parent == null ? java.io.File.separator : parent.hier + parent.id + java.io.File.separator);
		this.path = (parent == null ? "" : (parent.path + parent.name + java.io.File.separator));
	}

}
