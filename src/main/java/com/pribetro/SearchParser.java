/*
 * Turns a search-result XML stream, read by a SAX parser, into PublicRemoteFile records and two
 * totals. startElement opens a record when a "file" element starts and remembers the name of the
 * element just opened. characters appends text into the matching field of the open record, because
 * SAX may deliver one text node in several chunks. endElement appends a hashed token to the
 * record's direct link and moves the record into _results. The caller reads the outcome afterwards
 * through getResults, getTotalPages and getTotalFilesCount. No field is ever reset, so parsing
 * again with the same instance adds to the earlier results and totals text.
 */
package com.pribetro;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchParser extends DefaultHandler {
	/**
	 * Null between file elements; non-null means text is currently being collected into this
	 * record.
	 */
	private PublicRemoteFile _currentFile = null;
	private Vector<PublicRemoteFile> _results = new Vector<PublicRemoteFile>();
	/**
	 * _currentElement is the qualified name of the element just opened, and it is cleared by every
	 * end tag. The two totals are kept as raw text and parsed only when read.
	 */
	private String _currentElement, _totalFiles, _totalPages;

	private static final String DIRECT_DOWNLOAD_PARAM = "dd=";
	private static final String DIRECT_DOWNLOAD_NOT_OWNED_VALUE = "mobile_not_mine";

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// A nested "file" start tag while a record is open does not replace that record.
		if (localName.equals("file") && _currentFile == null) {
			_currentFile = new PublicRemoteFile();
		}

		// Matching above uses localName, but this stores qName, and characters compares its field
		// names against this qName.
		_currentElement = qName;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("file") && _currentFile != null) {

			    // append the "dd" token (md5 of the not-owned marker and the lower-cased file name) to the direct link
			    char sign = '?';
                if (_currentFile.getDirectLink().contains("?"))
                    sign = '&';
                
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    // Every Java platform is required to provide MD5, so this checked exception is
                    // rethrown unchecked rather than declared.
                    throw new RuntimeException(e);
                }
                String unencToken = DIRECT_DOWNLOAD_NOT_OWNED_VALUE + _currentFile.getName().toLowerCase();
                byte[] unencTokenBytes = unencToken.getBytes();
                digest.update(unencTokenBytes, 0, unencTokenBytes.length);
                String token = CommonUtils.digestToHexString(digest);
                // Both the file name and the hex digest are lower-cased, so names that differ only
                // in case give the same parameter.
                String _directDownloadNotOwnedFileParams = DIRECT_DOWNLOAD_PARAM + token.toLowerCase();
                // An empty or absent link is left as it is rather than becoming just the bare
                // parameter.
                if( !TextUtils.isEmpty(_currentFile.getDirectLink()) )
                {
                    _currentFile.setDirectLink(_currentFile.getDirectLink() 
                            + sign + _directDownloadNotOwnedFileParams);
                }

			_results.addElement(_currentFile);
			_currentFile = null;
		}

		// Clearing on every end tag stops whitespace between sibling elements from being appended
		// to the last field.
		_currentElement = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text outside any tracked element is dropped.
		if (_currentElement != null) {

			if (_currentFile != null) {
				// Each branch concatenates the chunk onto the current value, so split text is
				// rebuilt in order.
				if (_currentElement.equals("name"))
					_currentFile.setName(_currentFile.getName() + new String(ch, start, length));
				else if (_currentElement.equals("url"))
					_currentFile.setUrl(_currentFile.getUrl() + new String(ch, start, length));
				else if (_currentElement.equals("preview-url"))
					_currentFile.setPreviewUrl(_currentFile.getPreviewUrl() + new String(ch, start, length));
				else if (_currentElement.equals("flash-preview-url"))
					_currentFile.setFlashPreviewUrl(_currentFile.getFlashPreviewUrl() + new String(ch, start, length));
				else if (_currentElement.equals("direct-link"))
					_currentFile.setDirectLink(_currentFile.getDirectLink() + new String(ch, start, length));
				else if (_currentElement.equals("user"))
					_currentFile.setUser(_currentFile.getUser() + new String(ch, start, length));
				else if (_currentElement.equals("profile-url"))
					_currentFile.setProfileUrl(_currentFile.getProfileUrl() + new String(ch, start, length));
				else if (_currentElement.equals("size"))
					_currentFile.setSize(_currentFile.getSize() + new String(ch, start, length));
				else if (_currentElement.equals("virusScanResult"))
					_currentFile.setScanResult(_currentFile.getScanResult() + new String(ch, start, length));
			}

			// The totals are matched whether or not a file record is open.
			if (_currentElement.equals("files-approx-count"))
				_totalFiles = (_totalFiles != null ? _totalFiles : "")
						+ new String(ch, start, length);
			else if (_currentElement.equals("pages-total"))
				_totalPages = (_totalPages != null ? _totalPages : "")
						+ new String(ch, start, length);
		}
	}

	/**
	 * Returns a fresh array copied from the Vector, so changing the array does not affect
	 * _results.
	 */
	public PublicRemoteFile [] getResults() {
		PublicRemoteFile [] array = new PublicRemoteFile[_results.size()];
		_results.copyInto(array);
		return array;
	}

	/**
	 * Gives 0 when the element was absent, because Integer.parseInt(null) throws
	 * NumberFormatException, or when its text is not an integer.
	 */
	public int getTotalPages() {
		int result = 0;
		try {   result = Integer.parseInt(_totalPages);
		} catch (NumberFormatException e) {}
		return result;
	}

	/**
	 * Defaults to -1 rather than 0, so a missing or non-numeric count can be told apart from a
	 * real count of zero.
	 */
	public int getTotalFilesCount() {
		int total = -1;
		try {	total = Integer.parseInt(_totalFiles);
		} catch (NumberFormatException e) {}
		return total;
	}
}
