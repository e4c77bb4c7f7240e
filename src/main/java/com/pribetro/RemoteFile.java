/*
 * Represents a remote file or folder whose fields are filled one property at a time from SOAP
 * values and kept in a serializable info object. compareTo orders directories first, then by
 * leading number, then by title or name, and equals treats two items with the same id as the same
 * item.
 */
package com.pribetro;

import java.io.Serializable;
import java.util.Calendar;

import org.ksoap2.serialization.SoapPrimitive;

public class RemoteFile extends AccountItem implements Comparable<RemoteFile>, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	long mId;
	
	public static class RemoteFileInfo implements Serializable{
		private static final long serialVersionUID = 8515540626001713710L;

		/**
		 * The date, downloadLink, md5, name and smallImageLink fields start non-null, so code
		 * reading them before setProperty gets no null.
		 */
		public Calendar date = AccountItem.getDefaultNodeDate();
		public long parentId;
		public String downloadLink = "";
		public int downloadCount;//only for files
		public long size;//only for files
		public boolean removed;
		public boolean shared;
		public boolean directory;
		public boolean empty = false;
		public boolean incomplete = false;
		public String md5 = "";
		public String name = "";
		public String smallImageLink = "";
	}
	
	public final RemoteFileInfo mInfo = new RemoteFileInfo();
	
	public String previewUrl;
	public Mp3Info mp3Info;// used for music only
	
	public long getId() {
		return mId;
	}
	
	public long getParentId() {
		return mInfo.parentId;
	}
	
	public String getName() {
		return mInfo.name;
	}
	
	public long getSize() {
		return mInfo.size;
	}
	
	public boolean isDirectory() {
		return mInfo.directory;
	}
	
	public RemoteFileInfo getInfo() {
		return mInfo;
	}
	
	/**
	 * Null values and unknown names are ignored, and SoapPrimitive values are turned into strings
	 * first. A number that fails to parse is swallowed and leaves the earlier value in place.
	 */
	@Override
	public void setProperty(String name, Object value) {
		
		if (value == null) {
			return;
		}
		
		if (value instanceof SoapPrimitive) {
			value = value.toString();
		}
		
		try {
			if (name.equals("date")) {
				mInfo.date = convertDateFromString(value);
			}
			else if (name.equals("directory")) {
				mInfo.directory = convertBoolean(value);
			}
			else if (name.equals("downloadCount")) {
				mInfo.downloadCount = Integer.parseInt(value.toString());
			}
			else if (name.equals("downloadLink")) {
				mInfo.downloadLink = value.toString();
			}
			else if (name.equals("empty")) {
				mInfo.empty = convertBoolean(value);
			}
			else if (name.equals("id")) {
			    mId = Long.parseLong(value.toString());
			}
			else if (name.equals("incomplete")) {
				mInfo.incomplete = convertBoolean(value);
			}
			else if (name.equals("md5")) {
				mInfo.md5 = convertString(value);
			}
			else if (name.equals("name")) {
				mInfo.name = convertString(value);
			}
			else if (name.equals("parentId")) {
				mInfo.parentId = Long.parseLong(value.toString());
			}
			else if (name.equals("removed")) {
				mInfo.removed = convertBoolean(value);
			}
			else if (name.equals("shared")) {
				mInfo.shared = convertBoolean(value);
			}
			else if (name.equals("size")) {
				mInfo.size = Long.parseLong(value.toString());
			}
			else if (name.equals("smallImageLink")) {
				mInfo.smallImageLink = value.toString();
			}
		} catch (NumberFormatException e) {}
	}
	
	@Override
	public int compareTo(RemoteFile another) {
		int result;

		// Folders sort before files whatever their names.
		if (mInfo.directory == another.mInfo.directory) {
			try {
				String regex = "[._\\- ]";
				//compare by leading numbers if both names start with one
				int firstInt = Integer.valueOf(mInfo.name.split(regex)[0]);
				int anotherInt = Integer.valueOf(another.mInfo.name.split(regex)[0]);
				if (firstInt > 0 && anotherInt > 0) {
					return firstInt - anotherInt;
				}
			} catch (NumberFormatException e) {}
			
			// The mp3 title, when present, replaces the file name for sorting; the title is
			// lowercased but not trimmed.
			String thisName = mp3Info != null && mp3Info.getTitle() != null ?
					mp3Info.getTitle().toLowerCase() : mInfo.name.trim().toLowerCase();
			String anotherName = another.mp3Info != null && another.mp3Info.getTitle() != null ?
					another.mp3Info.getTitle().toLowerCase() : another.mInfo.name.trim().toLowerCase();
			result = thisName.compareTo(anotherName);
		}
		else{
			result = mInfo.directory ? - 1 : 1;
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		return mInfo.name;
	}
	
	@Override
	public boolean equals(Object another) {
		// Two instances are equal only when they are of exactly the same class and have the same
		// id; name and info are not compared.
		return another != null && another.getClass().equals(getClass()) &&
				mId == ((RemoteFile) another).mId;
	}
}
