/*
 * Describes one queued download, stored in the download table and linked to its file row through
 * file_id, with status values taken from the platform DownloadManager constants. The constructors
 * fill different subsets depending on whether the download starts from a page and direct link,
 * from a file row, or from an order position alone. Java serialization is customized to write a
 * fixed list of scalar fields, leaving out the file link and destination directory.
 */
package com.lanvilor.data;

import android.app.DownloadManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class Download implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String TABLE_NAME = "download";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DOWNLOAD_PAGE = "downloadPage";
	public static final String COLUMN_DOWNLOAD_ID = "downloadId";
	public static final String COLUMN_CURRENT_BYTES = "currentBytes";
	public static final String COLUMN_TOTAL_BYTES = "totalBytes";
	public static final String COLUMN_ORDER = "order";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_REASON = "reason";
	public static final String COLUMN_CONTROL = "control";
	public static final String COLUMN_DESTINATION_DIR = "destinationDir";
	public static final String COLUMN_DIRECT_LINK = "directLink";
	public static final String COLUMN_DIRECT_LINK_DATE = "directLinkDate";
	public static final String COLUMN_FILE_ID = "file_id";
	
	public static final int CONTROL_DOWNLOAD_CANCEL = 1;
	
	/**
	 * Generated by the database on insert, so on a new object it stays 0 until the object is
	 * created through the DAO.
	 */
	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	public long id;
	
	@DatabaseField(columnName = COLUMN_TITLE)
	public String title;
	
	@DatabaseField(columnName = COLUMN_DOWNLOAD_PAGE)
	public String downloadPage;
	
	@DatabaseField(columnName = COLUMN_DIRECT_LINK)
	public String directLink;
	
	@DatabaseField(columnName = COLUMN_DIRECT_LINK_DATE, dataType = DataType.DATE_LONG)
	public Date directLinkDate;
	
	@DatabaseField(columnName = COLUMN_DOWNLOAD_ID)
	public long downloadId;

	@DatabaseField(columnName = COLUMN_ORDER)
	public int order;
	
	@DatabaseField(columnName = COLUMN_STATUS)
	public int status;
	
	@DatabaseField(columnName = COLUMN_REASON)
	public int reason;
	
	@DatabaseField(columnName = COLUMN_CONTROL)
	public int control;
	
	@DatabaseField(columnName = COLUMN_CURRENT_BYTES)
	public long currentBytes;
	
	@DatabaseField(columnName = COLUMN_TOTAL_BYTES)
	public long totalBytes;
	
	@DatabaseField(columnName = COLUMN_DESTINATION_DIR)
	public String destinationDir;
	
	/**
	 * Stored as file_id, which the trigger reads to raise the file's downloadCount when this row's
	 * status is set to 8.
	 */
	@DatabaseField(columnName = COLUMN_FILE_ID, foreign = true)
	public File file;
	
	/**
	 * ORMLite needs this no-argument constructor to rebuild objects from rows.
	 */
	Download() {
	}
	
	public Download(String aDownloadPage, String aFileName, String aDirectLink, String aDestinationDir, int order) {
		this.downloadPage = aDownloadPage;
		title = aFileName;
		directLink = aDirectLink;
		destinationDir = aDestinationDir;
		this.order = order;
		status = DownloadManager.STATUS_PENDING;
	}
	
	public Download(File aFile, int aOrder) {
		file = aFile;
		title = aFile.name;
		order = aOrder;
		status = DownloadManager.STATUS_PENDING;
	}
	
	/**
	 * Unlike the other constructors, this one starts status at 0 instead of pending and leaves
	 * order at 0.
	 */
	public Download(File aFile) {
		file = aFile;
		title = aFile.name;
		status = 0;
	}
	
	public Download(int aOrder) {
		order = aOrder;
		status = DownloadManager.STATUS_PENDING;
	}
	
	/**
	 * Writes the fields in a fixed order that readObject must mirror exactly; file and
	 * destinationDir are never written, so both are null in a deserialized download.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(id);
		out.writeObject(title);
		out.writeObject(downloadPage);
		out.writeObject(directLink);
		out.writeObject(directLinkDate);
		out.writeLong(downloadId);
		out.writeInt(order);
		out.writeInt(status);
		out.writeInt(reason);
		out.writeInt(control);
		out.writeLong(totalBytes);
		out.writeLong(currentBytes);
	}
	
	/**
	 * Reads in the same order as writeObject; changing one list without the other corrupts every
	 * field after the first mismatch.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		id = in.readLong();
		title = (String)in.readObject();
		downloadPage = (String)in.readObject();
		directLink = (String)in.readObject();
		directLinkDate = (Date)in.readObject();
		downloadId = in.readLong();
		order = in.readInt();
		status = in.readInt();
		reason = in.readInt();
		control = in.readInt();
		totalBytes = in.readLong();
		currentBytes = in.readLong();
	}
}
