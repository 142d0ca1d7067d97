/*
 * Adapts a Hadoop file system, reached through the given URI, to this library's file-system
 * operations, placing caller paths under the URI's path and mapping them back again. Each
 * operation method except exists receives an open Hadoop connection as a parameter and does not
 * close it. exists opens its own connection through connect and closes it in a finally block
 * through disconnect. Hadoop results come back as FileStatus objects, which toView turns into
 * FileView values with the URI's path stripped off, so callers see the same relative paths they
 * passed in.
 */
package com.github.welvatro.hdfs;

import com.github.welvatro.FileView;
import com.github.welvatro.Selector;
import com.github.welvatro.support.SessionBasedFileSystem;
import com.github.welvatro.util.Paths;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;

public class HdfsFileSystem extends SessionBasedFileSystem<org.apache.hadoop.fs.FileSystem> {

  /**
   * Target of every connection; its path component is also the root that caller paths are made
   * absolute against.
   */
  private final URI hdfsUri;

  public HdfsFileSystem(URI hdfsUri) {
    this.hdfsUri = hdfsUri;
  }

  @Override
  public boolean exists(String path) throws IOException {
    String absPath = toAbsolutePath(path);
    org.apache.hadoop.fs.FileSystem fs = connect();
    try {
      return fs.exists(new Path(absPath));
    } finally {
      disconnect(fs);
    }
  }

  @Override
  protected org.apache.hadoop.fs.FileSystem connect() throws IOException {
    Configuration conf = new Configuration();
    // A fresh Configuration is built per connection, so settings come only from whatever Hadoop
    // loads by default plus the URI. Each connection gets its own instance, not Hadoop's cached
    // one, so a disconnect closes nothing another call still uses.
    return org.apache.hadoop.fs.FileSystem.newInstance(hdfsUri, conf);
  }

  @Override
  protected void disconnect(org.apache.hadoop.fs.FileSystem fs) {
    // Close failures are swallowed so that a disconnect in a finally block never masks the
    // operation's own result or exception.
    try {
      fs.close();
    } catch (IOException ignore) {
      /*can't close*/
    }
  }

  @Override
  protected FileView stat(org.apache.hadoop.fs.FileSystem fs, String path) throws IOException {
    String absPath = toAbsolutePath(path);
    try {
      FileStatus stat = stat0(fs, absPath);
      // A missing path yields null rather than an exception, both here and through stat0.
      return null != stat ? toView(stat) : null;
    } catch (FileNotFoundException n) {
      return null;
    }
  }

  private FileStatus stat0(org.apache.hadoop.fs.FileSystem fs, String absPath) throws IOException {
    try {
      return fs.getFileStatus(new Path(absPath));
    } catch (FileNotFoundException n) {
      return null;
    }
  }

  @Override
  protected FileView[] ls(org.apache.hadoop.fs.FileSystem fs, String path) throws IOException {
    String absPath = toAbsolutePath(path);
    List<FileView> views = new ArrayList<>();
    // Direct children only, files and subdirectories alike.
    RemoteIterator<LocatedFileStatus> it = fs.listLocatedStatus(new Path(absPath));
    while (it.hasNext()) {
      FileView view = toView(it.next());
      // Only non-null views are collected, so the returned array has no holes.
      if (null != view) {
        views.add(view);
      }
    }
    return views.toArray(new FileView[0]);
  }

  @Override
  protected void ls(org.apache.hadoop.fs.FileSystem fs, String path, Selector selector) throws IOException {
    String absPath = toAbsolutePath(path);
    RemoteIterator<LocatedFileStatus> it = fs.listLocatedStatus(new Path(absPath));
    while (it.hasNext()) {
      FileView view = toView(it.next());
      // Any answer other than CONTINUE stops the iteration early.
      if (Selector.CONTINUE != selector.select(view)) {
        break;
      }
    }
  }

  @Override
  protected boolean mkdirs(org.apache.hadoop.fs.FileSystem fs, String path) throws IOException {
    String absPath = toAbsolutePath(path);
    return fs.mkdirs(new Path(absPath));
  }

  @Override
  protected InputStream open(org.apache.hadoop.fs.FileSystem fs, String path) throws IOException {
    String absPath = toAbsolutePath(path);
    // A missing file gives null; Hadoop would throw FileNotFoundException for it.
    if (null == stat0(fs, absPath)) {
      return null;
    }
    return fs.open(new Path(absPath));
  }

  @Override
  protected OutputStream write(org.apache.hadoop.fs.FileSystem fs, String path, String mime,
                               boolean override) throws IOException {
    String absPath = toAbsolutePath(path);
    // With override false, Hadoop's create fails when the file already exists; with true, it
    // replaces the file.
    return fs.create(new Path(absPath), override);
  }

  @Override
  public void rm(org.apache.hadoop.fs.FileSystem fs, String path, boolean recursive) throws IOException {
    String absPath = toAbsolutePath(path);
    fs.delete(new Path(absPath), recursive);
  }

  @Override
  public void rename(org.apache.hadoop.fs.FileSystem fs, String src, String dst) throws IOException {
    String absOldPath = toAbsolutePath(src);
    String absNewPath = toAbsolutePath(dst);
    // Hadoop reports many rename failures by returning false rather than throwing, so that result
    // becomes an IOException naming the caller's paths.
    if (!fs.rename(new Path(absOldPath), new Path(absNewPath))) {
      throw new IOException("rename failed: " + src + " -> " + dst);
    }
  }

  private String toAbsolutePath(String path) {
    return Paths.toAbsolutePath(hdfsUri.getPath(), path);
  }

  private String toRelativePath(String path) {
    // Used in the opposite direction, on paths Hadoop reports, so views carry caller-relative
    // paths.
    return Paths.toRelativePath(hdfsUri.getPath(), path);
  }

  private FileView toView(FileStatus st) {
    if (null == st) {
      return null;
    }
    // Hadoop reports fully qualified paths with scheme and authority; only the path component is
    // kept before the root is removed.
    String path = toRelativePath(st.getPath().toUri().getPath());
    long length = st.getLen();
    boolean isDirectory = st.isDirectory();
    long mtime = st.getModificationTime();
    long atime = st.getAccessTime();
    String owner = st.getOwner();
    String group = st.getGroup();
    FsPermission perm = st.getPermission();
    String link = null;
    // Hadoop's getSymlink throws IOException for an entry that is not a symlink, so for ordinary
    // files and directories link stays null.
    try {
      Path symlink = st.getSymlink();
      link = null != symlink ? symlink.toUri().getPath() : null;
    } catch (IOException ignore) {
      /*unsupported*/
    }
    // toOctal gives a number whose decimal digits spell the octal mode, so rwxr-xr-x is passed as
    // 755.
    return new FileView(path, length, isDirectory, mtime, atime, perm.toOctal(), owner, group, link);
  }

}
