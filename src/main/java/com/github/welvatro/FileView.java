package com.github.welvatro;

/**
 * What a file system tells of one file or directory; the path is given in the file system's own
 * view, relative to its root.
 */
public class FileView {

    private final String path;

    private final long length;

    private final boolean directory;

    private final long modificationTime;

    private final long accessTime;

    private final int permissions;

    private final String owner;

    private final String group;

    private final String symlink;

    public FileView(String path, long length, boolean directory, long modificationTime, long accessTime,
                    int permissions, String owner, String group, String symlink) {
        this.path = path;
        this.length = length;
        this.directory = directory;
        this.modificationTime = modificationTime;
        this.accessTime = accessTime;
        this.permissions = permissions;
        this.owner = owner;
        this.group = group;
        this.symlink = symlink;
    }

    public String getPath() {
        return path;
    }

    public long getLength() {
        return length;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public int getPermissions() {
        return permissions;
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

    public String getSymlink() {
        return symlink;
    }
}
