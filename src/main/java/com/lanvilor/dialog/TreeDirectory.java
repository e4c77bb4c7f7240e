package com.lanvilor.dialog;

import com.lanvilor.data.Directory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One step of the folder tree that DirectoryTreeLoader walks: a folder with its sub-folders, or
 * (with no folder) the list of top folders, "My files" and "Shared with me".
 */
public class TreeDirectory {

    private final Directory mDir;
    private final List<Directory> mTopDirs;
    private final boolean mProhibitNavigationUp;

    public TreeDirectory(Directory dir) {
        this(dir, false);
    }

    public TreeDirectory(Directory dir, boolean prohibitNavigationUp) {
        mDir = dir;
        mTopDirs = null;
        mProhibitNavigationUp = prohibitNavigationUp;
    }

    public TreeDirectory(List<Directory> topDirs) {
        mDir = null;
        mTopDirs = topDirs;
        mProhibitNavigationUp = true;
    }

    /**
     * @return the folder, or null for the list of top folders
     */
    public Directory getDir() {
        return mDir;
    }

    public Directory getParent() {
        return mDir != null ? mDir.parent : null;
    }

    /**
     * @return true when there is no way up from here
     */
    public boolean isTop() {
        return mDir == null || mProhibitNavigationUp;
    }

    /**
     * @return the sub-folders, in the order they are listed (the loader picks by position)
     */
    public Collection<Directory> getSubDirectories() {
        if (mDir == null) {
            return mTopDirs != null ? mTopDirs : new ArrayList<Directory>(0);
        }
        return mDir.directories != null ? mDir.directories : new ArrayList<Directory>(0);
    }
}
