/*
 * Implements the file-system operations directly on the local disk with java.io.File and NIO,
 * optionally confined to a chroot directory. Every incoming path passes through toAbsolutePath
 * with the chroot as base, and every outgoing FileView path passes back through toRelativePath, so
 * callers work in chroot-relative paths. toView picks Unix attributes or DOS plus ACL attributes
 * according to the operating system detected at class load. It falls back to a minimal view when
 * those attributes cannot be read. No connection is held, so execute simply runs an operation
 * against this instance.
 */
package com.github.welvatro.local;

import com.github.welvatro.FileSystem;
import com.github.welvatro.FileView;
import com.github.welvatro.Operations;
import com.github.welvatro.Selector;
import com.github.welvatro.util.Operation;
import com.github.welvatro.util.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalFileSystem implements FileSystem {

  /**
   * Read once at class load from the os.name property; it decides both the chroot handling and
   * which attribute reader toView uses.
   */
  private static final boolean WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");

  private final String chroot;

  public LocalFileSystem() {
    this(null);
  }

  public LocalFileSystem(String chrootDirectory) {
    if (WINDOWS && "/".equals(chrootDirectory)) {
      chrootDirectory = null; // ignored
    }
    if (null != chrootDirectory) {
      File chrootFile = new File(chrootDirectory);
      if (!chrootFile.isAbsolute()) {
        throw new IllegalArgumentException("chroot must be is a absolute path");
      }
      // A missing chroot is created together with its parents; it is rejected only if that
      // creation fails.
      if (!chrootFile.exists() && !chrootFile.mkdirs()) {
        throw new IllegalArgumentException("chroot is not exists");
      }
      // Checked after the create step, so an existing regular file at that path is rejected.
      if (!chrootFile.isDirectory()) {
        throw new IllegalArgumentException("chroot must be is a directory");
      }
    }
    this.chroot = chrootDirectory;
  }

  @Override
  public boolean exists(String path) {
    return null != stat(path);
  }

  @Override
  public FileView stat(String path) {
    return stat0(toAbsolutePath(path));
  }

  private FileView stat0(String absPath) {
    File file = new File(absPath);
    return file.exists() ? toView(file) : null;
  }

  @Override
  public FileView[] ls(String path) {
    String absPath = toAbsolutePath(path);
    FileView stat = stat0(absPath);
    // A path naming a regular file lists as a one-element array of itself. A missing path falls
    // through to listFiles, whose null result becomes an empty array.
    if (null != stat && !stat.isDirectory()) {
      return new FileView[]{stat};
    }
    File[] entries = new File(absPath).listFiles();
    entries = null != entries ? entries : new File[0];
    FileView[] stats = new FileView[entries.length];
    for (int i = 0; i < entries.length; i++) {
      // toView returns null for an entry that vanished after listing, so elements may be null.
      stats[i] = toView(entries[i]);
    }
    return stats;
  }

  @Override
  public void ls(String path, Selector selector) throws IOException {
    String absPath = toAbsolutePath(path);
    File target = new File(absPath);
    if (!target.exists()) {
      return;
    }
    if (!target.isDirectory()) {
      FileView view = toView(target);
      selector.select(view);
      return;
    }
    // Entries are read lazily from the stream, which is closed in the finally block even when the
    // selector stops early or throws.
    DirectoryStream<Path> children = Files.newDirectoryStream(target.toPath());
    try {
      for (Path child : children) {
        if (Selector.CONTINUE != selector.select(toView(child.toFile()))) {
          break;
        }
      }
    } finally {
      children.close();
    }
  }

  @Override
  public boolean mkdirs(String path) throws IOException {
    String absPath = toAbsolutePath(path);
    return mkdirs(new File(absPath));
  }

  /**
   * An existing directory counts as success and an existing non-directory is an error. Otherwise
   * File.mkdirs creates the directory with any missing parents and reports whether it did.
   */
  protected boolean mkdirs(File path) throws IOException {
    if (path.exists()) {
      if (!path.isDirectory()) {
        throw new IOException("File already exists and is not directory: " + path);
      }
      return true;
    }
    return path.mkdirs();
  }

  @Override
  public void rm(String path, boolean recurse) throws IOException {
    String absPath = toAbsolutePath(path);
    File target = new File(absPath);
    if (!target.exists()) {
      return;
    }
    if (target.isDirectory()) {
      File[] entries = target.listFiles();
      entries = null != entries ? entries : new File[0];
      // Without recurse, a non-empty directory is rejected before anything inside it is touched.
      if (!recurse && 0 < entries.length) {
        throw new IOException("You cannot delete non-empty directory, use recurse=true to override");
      }
      for (File entry : entries) {
        String name = entry.getName();
        if (!Paths.isCurrentDirName(name) && !Paths.isParentDirName(name)) {
          // Children are removed first, depth-first, so the directory is empty by the time its own
          // delete runs.
          rm(entry.getAbsolutePath(), recurse);
        }
      }
    }
    // File.delete reports failure only by returning false, which becomes an IOException for files
    // and emptied directories alike.
    if (!target.delete()) {
      throw new IOException("cannot delete file: " + target);
    }
  }

  @Override
  public void rename(String src, String dst) throws IOException {
    String oldAbsPath = toAbsolutePath(src);
    String newAbsPath = toAbsolutePath(dst);
    // File.renameTo likewise signals failure by returning false; the message names the resolved
    // absolute paths.
    if (!new File(oldAbsPath).renameTo(new File(newAbsPath))) {
      throw new IOException("rename failed: " + oldAbsPath + " -> " + newAbsPath);
    }
  }

  @Override
  public InputStream open(String path) throws IOException {
    String absPath = toAbsolutePath(path);
    File target = new File(absPath);
    // A missing file gives null rather than an exception, while a directory is an error.
    if (!target.exists()) {
      return null;
    }
    if (target.isDirectory()) {
      throw new IOException("Can't open " + path + " because it is a directory");
    }
    return new FileInputStream(target);
  }

  @Override
  public OutputStream create(String path, boolean override) throws IOException {
    return create(path, null, override);
  }

  @Override
  public OutputStream create(String path, String mime, boolean override) throws IOException {
    String absPath = toAbsolutePath(path);
    File target = new File(absPath);
    // An existing file is replaced only when override is true, and a directory can never be
    // replaced. For a new file, missing parent directories are created first through mkdirs(File).
    if (target.exists()) {
      if (!override) {
        throw new IOException("File already exists: " + path);
      }
      if (target.isDirectory()) {
        throw new IOException("Can't override " + path + " because it is a directory");
      }
    } else if (!target.getParentFile().exists() && !mkdirs(target.getParentFile())) {
      throw new IOException("mkdirs failed to create: " + target.getParent());
    }
    // FileOutputStream truncates an existing file, so override replaces its contents.
    return new FileOutputStream(target);
  }

  @Override
  public <R> R execute(Operation<Operations, R> operation) throws IOException {
    return operation.execute(this);
  }

  private String toAbsolutePath(String path) {
    return Paths.toAbsolutePath(chroot, path);
  }

  private String toRelativePath(String absPath) {
    return Paths.toRelativePath(chroot, absPath);
  }

  private FileView toView(File file) {
    if (!file.exists()) {
      return null;
    }
    // Either attribute reader returns null on an IOException, which selects the minimal view
    // below.
    FileView view = !WINDOWS ? newUnixView(file) : newDosView(file);
    if (null == view) {
      String path = toRelativePath(file.getAbsolutePath());
      long length = file.length();
      boolean isDir = file.isDirectory();
      int mode = mode(file);
      // Without attributes, both times are -1, owner, group and link are null, and the mode holds
      // only owner bits from mode(file).
      return new FileView(path, length, isDir, -1L, -1L, mode, null, null, null);
    }
    return view;
  }

  private FileView newUnixView(File file) {
    try {
      Path path = file.toPath();
      boolean isDirectory = Files.isDirectory(path);
      // One call reads every attribute of the unix view into a map keyed by attribute name.
      Map<String, ?> attrsMap = Files.readAttributes(path, "unix:*");
      long atime = ((FileTime) attrsMap.get("lastAccessTime")).toMillis();
      long mtime = ((FileTime) attrsMap.get("lastModifiedTime")).toMillis();
      String owner = ((UserPrincipal) attrsMap.get("owner")).getName();
      String group = ((GroupPrincipal) attrsMap.get("group")).getName();
      int mode = (Integer) attrsMap.get("mode");
      String symlink = tryReadSymbolicLink(path);
      String symlinkToUse = null != symlink ? toRelativePath(symlink) : null;
      return new FileView(toRelativePath(file.getAbsolutePath()), file.length(), isDirectory,
          mtime, atime, mode, owner, group, symlinkToUse);
    } catch (IOException ignore) {
      return null;
    }
  }

  private FileView newDosView(File f) {
    try {
      Path path = f.toPath();
      boolean isDirectory = Files.isDirectory(path);
      Map<String, ?> dosAttrsMap = Files.readAttributes(path, "dos:*");
      Map<String, ?> aclAttrsMap = Files.readAttributes(path, "acl:*");

      long atime = ((FileTime) dosAttrsMap.get("lastAccessTime")).toMillis();
      long mtime = ((FileTime) dosAttrsMap.get("lastModifiedTime")).toMillis();
      String owner = ((UserPrincipal) aclAttrsMap.get("owner")).getName();
      // The DOS view has no mode bits, so the mode comes from the same permission checks as the
      // fallback.
      int mode = mode(f);
      List<AclEntry> acl = (List<AclEntry>) aclAttrsMap.get("acl");
      List<AclEntry> aclToUse = null != acl ? acl : Collections.emptyList();
      Set<String> groupNames = new HashSet<>();
      // The group field collects the principal names of all ALLOW entries and is rendered with
      // HashSet.toString, for example [Administrators, Users], in no fixed order.
      for (AclEntry entry : aclToUse) {
        if (!AclEntryType.ALLOW.equals(entry.type())) {
          continue;
        }
        groupNames.add(entry.principal().getName());
      }
      String group = groupNames.toString();
      String symlink = tryReadSymbolicLink(path);
      String symlinkToUse = null != symlink ? toRelativePath(symlink) : null;
      return new FileView(toRelativePath(f.getAbsolutePath()), f.length(), isDirectory,
          mtime, atime, mode, owner, group, symlinkToUse);
    } catch (IOException ignore) {
      return null;
    }
  }

  /**
   * Only owner bits are set: a file that is readable and writable but not executable gives 0600,
   * which is 384 in decimal.
   */
  private int mode(File file) {
    int mode = 0;
    mode |= file.canRead() ? 0400 : 0;
    mode |= file.canWrite() ? 0200 : 0;
    mode |= file.canExecute() ? 0100 : 0;
    return mode;
  }

  private String tryReadSymbolicLink(Path path) {
    // A path that is not a link, or whose target cannot be read, yields null.
    if (Files.isSymbolicLink(path)) {
      try {
        // A relative link target is resolved against the link's own directory before
        // toRelativePath is applied.
        return path.resolveSibling(Files.readSymbolicLink(path)).toAbsolutePath().toString();
      } catch (IOException ignore) {
        return null;
      }
    }
    return null;
  }

}
