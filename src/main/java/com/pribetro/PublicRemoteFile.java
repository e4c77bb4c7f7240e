/*
 * Holds the string fields of a publicly listed remote file, plus an arbitrary download object, and
 * serializes them by hand. writeObject and readObject must list the fields in the same order, or
 * reading will assign values to the wrong fields. getSize turns a size stored in kilobytes into a
 * scaled unit through removeString and getSizeString.
 */
package com.pribetro;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class PublicRemoteFile implements Serializable {	
	
	private static final int KB_VALUE = 1024;
	private static final long serialVersionUID = 1L;
	public static final String SCAN_RESULT_NOT_CHECKED = "not checked";
	public static final String SCAN_RESULT_CLEAN = "clean";
	public static final String SCAN_RESULT_INFECTED = "infected";
	public static final String SCAN_RESULT_PROTECTED = "protected";

	private String mName = "";
	private String mUrl = "";
	private String mPreviewUrl = "";
	private String mFlashPreviewUrl = "";
	private String mDirectLink = "";
	private String mProfileUrl = "";
	private String mUser = "";
	private String mSize = "";
	private String mScanResult = "";
	
	/**
	 * Written with the other fields during serialization, so whatever is stored here must itself
	 * be serializable.
	 */
	public Object download = null;
	
	public PublicRemoteFile() {
	}
	
	
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getFlashPreviewUrl() {
		return mFlashPreviewUrl;
	}

	public void setFlashPreviewUrl(String flashPreviewUrl) {
		mFlashPreviewUrl = flashPreviewUrl;
	}

	public String getPreviewUrl() {
		return mPreviewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		mPreviewUrl = previewUrl;
	}

	public String getDirectLink() {
		return mDirectLink;
	}

	public void setDirectLink(String directLink) {
		mDirectLink = directLink;
	}

	public String getUser() {
		return mUser;
	}

	public void setUser(String user) {
		mUser = user;
	}

	/**
	 * Example: "1,536 KB" gives "1,536 " before "kb", then "1536" after removing commas and
	 * trimming, then 1536*1024 = 1572864 bytes, shown as "1.5 Mb". Any text not ending in kb, or a
	 * number that does not fit an int, is returned unchanged.
	 */
	public String getSize() {
		String size = null;
		//sizes given in "kb" are reformatted into a readable unit
		if (mSize.toLowerCase().endsWith("kb")) { 
			String s = mSize.substring(0, mSize.toLowerCase().indexOf("kb"));
			s = removeString(s, ",");
			try {
				long k = Integer.parseInt(s.trim());
				size = getSizeString(k * KB_VALUE);
			} catch (NumberFormatException e) {}
		}
		return size == null ? mSize : size;
	}

	public void setSize(String size) {
		mSize = size;
	}

	public String getProfileUrl() {
		return mProfileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		mProfileUrl = profileUrl;
	}
	
	public String getScanResult() {
		return mScanResult;
	}
	
	public void setScanResult(String scanResult) {
		mScanResult = scanResult;
	}
	
	private static final String []SYMBOLS = {"b", "Kb", "Mb", "Gb"};
	
	/**
	 * Divides by 1024 until the whole part has at most three digits. One-digit results get one
	 * decimal, cut off rather than rounded, while two- and three-digit results stay whole.
	 * Example: 20480 has 5 digits, so dividing by 1024 gives 20, shown as "20 Kb".
	 */
	private String getSizeString(long size) {
		String result = null;
		
		long temp = 1;
		int symbolIndex = 0; 

		for(;;) {
			int tempResult = (int) (size / (double)temp); 
			result = String.valueOf(tempResult);
			if (result.length() < 2) {
				double resultCut =  (int)(size * 10.0 / temp) / 10.0;
				result = String.valueOf(resultCut);
			}
			//if number is big (4 or more digits) than take next conversion
			else if (result.length() >= 4) {
				temp *= KB_VALUE; //go to next exp
				symbolIndex++;
				if (symbolIndex < 4) {
					continue;
				}
			}
			return result + " " + SYMBOLS[symbolIndex];
		}
	}
	
	/**
	 * Removes every occurrence by repeatedly cutting out the first match, so "1,234,567" becomes
	 * "1234567".
	 */
	private String removeString(String string, String subString) {
		String result = string;
		while(result.contains(subString)) {
			int index = result.indexOf(subString);
			int len = subString.length();
			String part0 = result.substring(0, Math.max(0,index));
			String part1 = result.substring(Math.min(index + len, result.length()));
			result = part0 + part1;
		}
		return result;
	}
	
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(mName);
		out.writeObject(mUrl);
		out.writeObject(mPreviewUrl);
		out.writeObject(mFlashPreviewUrl);
		out.writeObject(mDirectLink);
		out.writeObject(mProfileUrl);
		out.writeObject(mUser);
		out.writeObject(mSize);
		out.writeObject(mScanResult);
		
		out.writeObject(download);
	}
	
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	mName = (String)in.readObject();
    	mUrl = (String)in.readObject();
    	mPreviewUrl = (String)in.readObject();
    	mFlashPreviewUrl = (String)in.readObject();
    	mDirectLink = (String)in.readObject();
    	mProfileUrl = (String)in.readObject();
    	mUser = (String)in.readObject();
    	mSize = (String)in.readObject();
    	mScanResult = (String)in.readObject();
    	
    	download = in.readObject();
    }

	/**
	 * Leaves all fields as they are when the stream has no data for this class.
	 */
	private void readObjectNoData() throws ObjectStreamException {
	
	}
	
}
