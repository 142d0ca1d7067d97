/*
 * Exposes an SFTP server as a session-based file system through the JSch library: connect opens a
 * session and an sftp channel, the base class passes that channel into each operation, and
 * disconnect closes the channel and then its session. Each operation first maps the caller's path
 * under the optional chroot with toAbsolutePath. Most then probe the target with stat0, which
 * turns a no-such-file status into null, so a missing target yields an empty result, a null stream
 * or a no-op rather than an error. Attributes are turned into FileView objects by toView, whose
 * paths are made relative to chroot again, and JSch SftpException failures surface as IOException.
 */
package com.github.welvatro.sftp;

import com.github.welvatro.FileView;
import com.github.welvatro.Selector;
import com.github.welvatro.support.SessionBasedFileSystem;
import com.github.welvatro.util.Path;
import com.github.welvatro.util.Paths;
import com.google.common.collect.Lists;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JschSftpFileSystem extends SessionBasedFileSystem<ChannelSftp> {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(JschSftpFileSystem.class);

    /**
     * Status code in {@link com.jcraft.jsch.SftpException} thrown by some operations if the target path not found
     *
     * @see #stat0(ChannelSftp, String)
     */
    private static final int NO_SUCH_FILE_ID = ChannelSftp.SSH_FX_NO_SUCH_FILE;

    /** Required SFTP server host */
    private final String host;

    /** Required SFTP server port */
    private final int port;

    /** Required login */
    private final String username;

    /** Optional password */
    private final String password;

    /** Optional private key */
    private final byte[] privateKey;

    /** Optional passphrase */
    private final byte[] passphrase;

    /** Optional chroot path */
    private String chroot;

    /**
     * Password-only variant; privateKey stays null, so connect adds no identity.
     */
    public JschSftpFileSystem(String host, int port, String username, String password) {
        this(host, port, username, password, null, null, null);
    }

    /**
     * Key-only variant with an unencrypted key; password stays null.
     */
    public JschSftpFileSystem(String host, int port, String username, byte[] privateKey) {
        this(host, port, username, null, privateKey, null, null);
    }

    public JschSftpFileSystem(String host, int port, String username, byte[] privateKey, byte[] passphrase) {
        this(host, port, username, null, privateKey, passphrase, null);
    }

    public JschSftpFileSystem(String host, int port, String username, String password, byte[] privateKey) {
        this(host, port, username, password, privateKey, null, null);
    }

    public JschSftpFileSystem(String host, int port, String username, String password, byte[] privateKey, byte[] passphrase) {
        this(host, port, username, password, privateKey, passphrase, null);
    }

    /**
     * All connection settings are final after this; only chroot can change later through
     * setChroot.
     */
    public JschSftpFileSystem(String host, int port, String username, String password, byte[] privateKey, byte[] passphrase, String chroot) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
        this.chroot = chroot;
    }

    @Override
    protected ChannelSftp connect() throws IOException {
        // Declared outside the try so the catch block can disconnect a session that connected but
        // failed to open or connect its channel.
        Session session = null;
        try {
            final JSch jsch = new JSch();
            // An identity is added only for a non-empty key; the public key argument is null and
            // the passphrase unlocks an encrypted key.
            if (null != privateKey && privateKey.length > 0) {
                jsch.addIdentity(username, privateKey, null, passphrase);
            }
            session = jsch.getSession(username, host, port);
            session.setConfig("StrictHostKeyChecking", "no");
            session.setPassword(password);
            session.connect();
            // The channel keeps a link to its session, which disconnect later reaches through
            // sftp.getSession().
            final ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
            return sftp;
        }
        catch (JSchException ex) {
            if (null != session) {
                session.disconnect();
            }
            // Only JSchException is wrapped here, with host and port added to the message and the
            // cause kept.
            throw new IOException(String.format(
                "Server - %s refused connection on port - %s: %s",
                host, port, ex.getMessage()
            ), ex);
        }
    }

    @Override
    protected void disconnect(ChannelSftp sftp) {
        if (null == sftp) {
            return;
        }
        try {
            try {
                if (!sftp.isClosed()) {
                    sftp.disconnect();
                }
            }
            finally {
                // Runs in finally so the session is closed even when the channel branch is
                // skipped; getSession can throw JSchException, which the catch below only logs, so
                // disconnect never propagates it.
                final Session session = sftp.getSession();
                if (session.isConnected()) {
                    session.disconnect();
                }
            }
        }
        catch (JSchException skip) {
            log.warn("Server - {}:{} disconnect error: {}", host, port, skip.getMessage());
        }
    }

    @Override
    protected FileView stat(ChannelSftp sftp, String path) throws IOException {
        try {
            final String absPath = toAbsolutePath(path);
            final SftpATTRS attrs = stat0(sftp, absPath);
            // A missing path gives null; other SFTP errors are rethrown as IOException by the
            // catch.
            return null != attrs? toView(sftp, absPath, null, attrs) : null;
        } catch (SftpException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns null only for the no-such-file status, so callers can tell "absent" apart from real
     * failures such as permission errors.
     */
    private SftpATTRS stat0(ChannelSftp sftp, String absPath) throws SftpException {
        try {
            return sftp.stat(absPath);
        }
        catch (SftpException e) {
            if (NO_SUCH_FILE_ID == e.id) {
                return null;
            }
            throw e;    // pass through if not target
        }
    }

    @Override
    protected FileView[] ls(ChannelSftp sftp, String path) throws IOException {
        final String absPath = toAbsolutePath(path);
        try {
            final SftpATTRS stat = stat0(sftp, absPath);
            if (null == stat) {
                return new FileView[0];
            }
            // A plain file is listed as a one-element array describing the path itself.
            if (!stat.isDir()) {
                return new FileView[] { toView(sftp, absPath, null, stat) };
            }
            // Entries are collected first, with "." and ".." dropped in the callback, so the array
            // below is sized exactly to the real children.
            final List<ChannelSftp.LsEntry> entries = Lists.newLinkedList();
            sftp.ls(absPath, new ChannelSftp.LsEntrySelector() {
                @Override
                public int select(ChannelSftp.LsEntry entry) {
                    String filename = entry.getFilename();
                    if (Paths.isCurrentDirName(filename) || Paths.isParentDirName(filename)) {
                        return CONTINUE;
                    }
                    entries.add(entry);
                    return CONTINUE;
                }
            });
            final FileView[] views = new FileView[entries.size()];
            for (int i=0; i<entries.size(); i++)
            {
                ChannelSftp.LsEntry entry = entries.get(i);
                final String filename = entry.getFilename();
                final String longname = entry.getLongname();
                final SftpATTRS attrs = entry.getAttrs();
                // The child path is joined from the directory's absolute path and the entry name
                // before toView makes it relative again.
                views[i] = toView(sftp, Path.get(absPath, filename).getPath(), longname, attrs);
            }
            return views;
        }
        catch (SftpException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void ls(ChannelSftp sftp, String path, Selector selector) throws IOException {
        final String absPath = toAbsolutePath(path);
        try {
            final SftpATTRS stat = stat0(sftp, absPath);
            if (null == stat) {
                return;
            }
            if (!stat.isDir()) {
                // For a single file the selector is called once and its return value is ignored.
                selector.select(toView(sftp, absPath, null, stat));
                return;
            }
            sftp.ls(absPath, new ChannelSftp.LsEntrySelector() {
                @Override
                public int select(ChannelSftp.LsEntry entry) {
                    String filename = entry.getFilename();
                    if (Paths.isCurrentDirName(filename) || Paths.isParentDirName(filename)) {
                        return CONTINUE;
                    }
                    final FileView view = toView(
                        sftp, toAbsolutePath(absPath, filename),
                        entry.getLongname(), entry.getAttrs()
                    );
                    // Any selector answer other than CONTINUE becomes BREAK, which stops JSch from
                    // delivering further entries.
                    return Selector.CONTINUE == selector.select(view) ? CONTINUE : BREAK;
                }
            });
        }
        catch (SftpException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected boolean mkdirs(ChannelSftp sftp, String path) throws IOException {
        final String absPath = toAbsolutePath(path);
        // Delimiters are returned as tokens, so pathToUse grows one segment or separator at a
        // time: for "/a/b" it probes "/", "/a", "/a/" and "/a/b", creating each missing prefix in
        // turn.
        final StringTokenizer tokenizer = new StringTokenizer(absPath, "/", true);
        try {
            String pathToUse = "";
            while (tokenizer.hasMoreElements()) {
                pathToUse += tokenizer.nextElement();
                final SftpATTRS stat = stat0(sftp, pathToUse);
                if (null == stat) {
                    try {
                        sftp.mkdir(pathToUse);
                    }
                    catch (SftpException ex) {
                        // A failed mkdir is reported as false rather than an exception; write
                        // turns that false into its own IOException.
                        return false;
                    }
                }
                else if (!stat.isDir()) {
                    // An existing non-directory anywhere along the path is an error, since nothing
                    // can be created beneath it.
                    throw new IOException("File already exists and is not directory: " + pathToUse);
                }
            }
            return true;
        }
        catch (SftpException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void rm(ChannelSftp sftp, String path, boolean recursive) throws IOException {
        final String absPath = toAbsolutePath(path);
        try {
            final SftpATTRS stat = stat0(sftp, absPath);
            // Deleting a missing path is a silent no-op.
            if (null == stat) {
                return;
            }
            if (stat.isDir()) {
                final Vector<ChannelSftp.LsEntry> entries = sftp.ls(absPath);
                // "." and ".." don't make a directory non-empty
                entries.removeIf(entry -> Paths.isCurrentDirName(entry.getFilename()) || Paths.isParentDirName(entry.getFilename()));
                // Checked after "." and ".." are removed, so a directory holding only those
                // entries counts as empty.
                if (!recursive && 0 < entries.size()) {
                    throw new IOException("You cannot delete non-empty directory, use recurse=true to override");
                }
                // remove children
                for (ChannelSftp.LsEntry entry : entries) {
                    String name = entry.getFilename();
                    if (Paths.isCurrentDirName(name) || Paths.isParentDirName(name)) {
                        continue;
                    }
                    // Children are removed depth-first so the directory is already empty when
                    // rmdir runs below.
                    rm(sftp, toAbsolutePath(absPath, name), recursive);
                }
                // remove this dir
                sftp.rmdir(absPath);
            }
            else {
                sftp.rm(absPath);
            }
        }
        catch (SftpException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void rename(ChannelSftp sftp, String src, String dst) throws IOException {
        final String absSrc = toAbsolutePath(src);
        final String absDst = toAbsolutePath(dst);
        try {
            // No existence checks are made; any failure from the server arrives as a wrapped
            // SftpException.
            sftp.rename(absSrc, absDst);
        }
        catch (SftpException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected InputStream open(ChannelSftp sftp, String path) throws IOException {
        final String absPath = toAbsolutePath(path);
        try {
            final SftpATTRS stat = stat0(sftp, absPath);
            if (null == stat) {
                // A missing file gives null instead of an exception, and directories are rejected
                // before any download stream is opened.
                return null;
            }
            if (stat.isDir()) {
                throw new IOException("Can't open " + path + " because it is a directory");
            }
            return sftp.get(absPath);
        }
        catch (SftpException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected OutputStream write(ChannelSftp sftp, String path, String mime, boolean override) throws IOException {
        // The mime type is not used; writing goes through the private overload with no progress
        // monitor.
        return write(sftp, path, override, null);
    }

    private OutputStream write(
        ChannelSftp sftp, String path, boolean override, SftpProgressMonitor monitor
    ) throws IOException {
        int offset = 0;  // todo support resume for a failed write
        final String absPath = toAbsolutePath(path);
        try {
            final SftpATTRS stat = stat0(sftp, absPath);
            if (null != stat) {
                if (!override) {
                    throw new IOException("File already exists: " + absPath);
                }
                if (stat.isDir()) {
                    throw new IOException("Can't override " + path + " because it is a directory");
                }
            }
            else {
                // Derives the parent to create: "/a/b/c.txt" gives i = 4 and parent "/a/b";
                // "/c.txt" gives i = 0 and a path with no slash gives -1, both meaning no parent
                // to create.
                final int i = absPath.lastIndexOf("/");
                final String absParentPath = i <= 0 ? null : absPath.substring(0, i);
                if (null != absParentPath) {
                    if (!mkdirs(sftp, absParentPath)) {
                        throw new IOException("mkdirs failed to create: " + absParentPath);
                    }
                }
            }
            // Opened in OVERWRITE mode from offset zero, so an existing file (allowed only when
            // override is true) is replaced from its start.
            return sftp.put(absPath, monitor, ChannelSftp.OVERWRITE, offset);
        }
        catch (SftpException e) {
            throw new IOException(e);
        }
    }

    /**
     * Every public-facing path is resolved under chroot before reaching the server.
     */
    private String toAbsolutePath(String path) {
        return toAbsolutePath(chroot, path);
    }

    private String toAbsolutePath(String base, String path) {
        return Paths.toAbsolutePath(base, path);
    }

    /**
     * Reverses toAbsolutePath so FileView paths are reported relative to chroot.
     */
    private String toRelativePath(String path) {
        return Paths.toRelativePath(chroot, path);
    }

    /**
     * Builds a FileView from SFTP attributes plus the optional ls long name; stat and single-file
     * results pass a null long name.
     */
    protected FileView toView(
        ChannelSftp sftp, String absPath, String longname, SftpATTRS attrs
    ) {
        final long length = attrs.getSize();
        final boolean dir = attrs.isDir();
        // JSch returns times in seconds as int; multiplying by 1000L widens to long before the
        // product, so 60 seconds becomes 60000 milliseconds without int overflow.
        final long lastAccessTime = attrs.getATime() * 1000L;
        final long lastModifiedTime = attrs.getMTime() * 1000L;
        final int permissions  = attrs.getPermissions();
        final int uid = attrs.getUId();
        final int gid = attrs.getGId();
        final boolean isLink = attrs.isLink();
        String symlink = null;
        if (isLink) {
            try {
                // Any SFTP failure while resolving the link leaves symlink null instead of failing
                // the whole conversion.
                symlink = sftp.realpath(absPath);
            }
            catch (SftpException e) {
                symlink = null;
            }
        }
        final String[] info = Utils.parseUserAndGroup(longname);
        // When the parsed long name gives fewer than two fields, owner and group fall back to the
        // numeric ids as text, e.g. uid 1000 gives owner "1000".
        final String owner = 1 < info.length ? info[0] : String.valueOf(uid);
        final String group = 1 < info.length ? info[1] : String.valueOf(gid);
        return new FileView(
            toRelativePath(absPath),
            length,
            dir,
            lastModifiedTime,
            lastAccessTime,
            permissions,
            owner,
            group,
            symlink
        );
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPassphrase() {
        return passphrase;
    }

    public String getChroot() {
        return chroot;
    }

    /**
     * Affects only paths resolved after the call; views produced earlier keep their old relative
     * paths.
     */
    public void setChroot(String chroot) {
        this.chroot = chroot;
    }

    /**
     * No-op progress monitor; count always returns true, which lets a JSch transfer continue
     * rather than cancel.
     */
    protected static class SftpProgressMonitorAdapter implements SftpProgressMonitor {

        @Override
        public void init(int op, String src, String dest, long max) {
        }

        @Override
        public boolean count(long readed) {
            return true;
        }

        @Override
        public void end() {
        }
    }
}
