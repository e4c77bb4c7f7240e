/*
 * Holds audio track metadata that setProperty fills one named SOAP property at a time; the getters
 * read the fields back. Text fields that contain the U+FFFD replacement character are set to null.
 * Numbers are taken directly or parsed from text, and empty starts true until an "empty" property
 * sets it.
 */
package com.pribetro;

import java.io.Serializable;

import org.ksoap2.serialization.SoapPrimitive;

public class Mp3Info extends SoapSerializable implements Serializable {

	private static final long serialVersionUID = -5332291405289251280L;

	private String album;
	private String artist;
	private int bitrate;
	/**
	 * Starts true, so an object that never receives an "empty" property reports itself as empty.
	 */
	private boolean empty = true;
	private long fileId;
	private String genre;
	private int length;
	private float preciseLength;
	private int sampleRate;
	private String title;
	private int track;
	private int year;

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public int getBitrate() {
		return bitrate;
	}

	public boolean isEmpty() {
		return empty;
	}

	public long getFileId() {
		return fileId;
	}

	public String getGenre() {
		return genre;
	}

	public int getLength() {
		return length;
	}

	public float getPreciseLength() {
		return preciseLength;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public String getTitle() {
		return title;
	}

	public int getTrack() {
		return track;
	}

	public int getYear() {
		return year;
	}

	@Override
	public void setProperty(String name, Object value) {

		// A null value leaves the field at its earlier value.
		if (value == null) {
			return;
		}

		// A SoapPrimitive becomes its string form, so the numeric branches below take the parse
		// path; for example "320" becomes bitrate 320.
		if (value instanceof SoapPrimitive) {
			value = value.toString();
		}

		// A value that fails to parse, such as "abc" for bitrate, leaves that field unchanged;
		// names not listed here are ignored.
		try {
			if (name.equals("album")) {
				album = convertString(value);
				// Text with U+FFFD, which marks characters that could not be decoded, is stored as
				// null.
				if ((album != null) && album.contains("\ufffd")) {
					album = null;
				}
				return;
			}
			if (name.equals("artist")) {
				artist = convertString(value);
				if ((artist != null) && artist.contains("\ufffd")) {
					artist = null;
				}
				return;
			}
			if (name.equals("bitrate")) {
				if (value instanceof Integer) {
					bitrate = (Integer) value;
				} else {
					bitrate = Integer.parseInt(value.toString());
				}
				return;
			}
			if (name.equals("empty")) {
				empty = convertBoolean(value);
				return;
			}
			if (name.equals("fileId")) {
				// An Integer 5 is not a Long, so it goes through Long.parseLong("5") and yields 5.
				if (value instanceof Long) {
					fileId = (Long) value;
				} else {
					fileId = Long.parseLong(value.toString());
				}
				return;
			}
			if (name.equals("genre")) {
				genre = convertString(value);
				if ((genre != null) && genre.contains("\ufffd")) {
					genre = null;
				}
				return;
			}
			if (name.equals("length")) {
				if (value instanceof Integer) {
					length = (Integer) value;
				} else {
					length = Integer.parseInt(value.toString());
				}
				return;
			}
			if (name.equals("preciseLength")) {
				if (value instanceof Float) {
					preciseLength = (Float) value;
				} else {
					preciseLength = Float.parseFloat(value.toString());
				}
				return;
			}
			if (name.equals("sampleRate")) {
				if (value instanceof Integer) {
					sampleRate = (Integer) value;
				} else {
					sampleRate = Integer.parseInt(value.toString());
				}
				return;
			}
			if (name.equals("title")) {
				title = convertString(value);
				if ((title != null) && title.contains("\ufffd")) {
					title = null;
				}
				return;
			}
			if (name.equals("track")) {
				if (value instanceof Integer) {
					track = (Integer) value;
				} else {
					track = Integer.parseInt(value.toString());
				}
				return;
			}
			if (name.equals("year")) {
				if (value instanceof Integer) {
					year = (Integer) value;
				} else {
					year = Integer.parseInt(value.toString());
				}
				return;
			}
		} catch (NumberFormatException e) {
		}
	}

	@Override
	public String toString() {
		// Returns null when no title was set or the title was cleared.
		return title;
	}
}
