/*
 * Plain holder for one directory's fields, with lists of its child directories and files; parentId
 * starts at -1L.
 */
package com.lanvilor.core;

import com.lanvilor.data.Directory;
import com.lanvilor.data.File;

import java.util.ArrayList;
import java.util.Date;

public class DirectoryInfo {
	public long id;
	public long parentId = -1L;
	public String name;
	public String path;	
	public String hier;
	public Date modified;
	public long size;
	public ArrayList<Directory> dirList = new ArrayList<Directory>();
	public ArrayList<File> fileList = new ArrayList<File>();
    public Date syncDate;
    public short category;
    public boolean shared; 
    public boolean existsOnMedia;
	public long checkedFileId;
	
	/**
	 * Scans dirList linearly by id and returns the first match, or null when none matches.
	 */
	public Directory findDir(long dirID) {
		Directory dir = null;
		for (Directory directory : dirList) {
			if(directory.id == dirID) {
				dir = directory;
				break;
			}
		}
		return dir;
	}
	
}
