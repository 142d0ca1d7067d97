package com.github.welvatro.sftp;

import com.github.welvatro.FileView;
import com.github.welvatro.Selector;
import com.github.welvatro.support.SessionBasedFileSystem;
import com.github.welvatro.util.Paths;
import com.google.common.collect.Lists;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.SshException;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.authentication.PublicKeyAuthenticationClient;
import com.sshtools.j2ssh.authentication.SshAuthenticationClient;
import com.sshtools.j2ssh.sftp.FileAttributes;
import com.sshtools.j2ssh.sftp.SftpFile;
import com.sshtools.j2ssh.sftp.SftpFileInputStream;
import com.sshtools.j2ssh.sftp.SftpFileOutputStream;
import com.sshtools.j2ssh.sftp.SftpSubsystemClient;
import com.sshtools.j2ssh.transport.IgnoreHostKeyVerification;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKey;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP file system on J2SSH. Each session is an SftpChannel that keeps the SshClient it runs on,
 * so disconnect can close both. Connection settings come from setters and are read on every
 * connect(); host and username must be set first.
 */
@Deprecated
public class J2sshSftpFileSystem extends SessionBasedFileSystem<J2sshSftpFileSystem.SftpChannel> {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(J2sshSftpFileSystem.class);

    /** No such file */
    private static final String NO_SUCH_FILE_MSG = "No such file";

    /** Required SFTP server host */
    private String host;

    /** Required SFTP server port. Defaults to 22 */
    private int port = 22;

    /** Required login */
    private String username;

    /** Optional password */
    private String password;

    /** Optional private key */
    private byte[] privateKey;

    /** Optional passphrase */
    private byte[] passphrase;

    /** Optional chroot path */
    private String chroot;

    @Override
    protected SftpChannel connect() throws IOException {
        // The channel is opened only on a client that has already authenticated; connectToServer
        // throws otherwise.
        SshClient ssh = connectToServer();
        try {
            SftpChannel sftp = new SftpChannel(ssh);
            if (!ssh.openChannel(sftp)) {
                throw new SshException("The SFTP subsystem failed to start");
            }
            if (!sftp.initialize()) {
                throw new SshException("The SFTP Subsystem could not be initialized");
            }
            return sftp;
        }
        catch (IOException ioe) {
            disconnect(ssh);
            throw ioe;
        }
    }

    /**
     * Connects to the specified SFTP server
     *
     *
     * @return An instance of {@link SshClient} with opened connection.
     * @throws IOException
     */
    private SshClient connectToServer() throws IOException {
        SshClient ssh = new SshClient();
        ssh.connect(host, port, new IgnoreHostKeyVerification());
        try {
            SshAuthenticationClient authClient;
            // A non-empty private key selects public key authentication and the password is then
            // not used. With no key, or an empty one, password authentication runs, even with a
            // null password.
            if (null != privateKey && privateKey.length > 0) {
                // Passphrase bytes are decoded as UTF-8; a null passphrase is passed on as null.
                String passphraseStr = null != passphrase ? new String(passphrase, StandardCharsets.UTF_8) : null;
                SshPrivateKey privateKeyToUse = SshPrivateKeyFile.parse(privateKey).toPrivateKey(passphraseStr);
                PublicKeyAuthenticationClient pkc = new PublicKeyAuthenticationClient();
                pkc.setUsername(username);
                pkc.setKey(privateKeyToUse);
                authClient = pkc;
            }
            else {
                PasswordAuthenticationClient pac = new PasswordAuthenticationClient();
                pac.setUsername(username);
                pac.setPassword(password);
                authClient = pac;
            }
            final int code = ssh.authenticate(authClient);
            // Any state other than COMPLETE counts as a failed login.
            if (AuthenticationProtocolState.COMPLETE != code) {
                throw new IOException(
                    String.format("Login failed on server - %s, port - %s", host, port)
                );
            }
            return ssh;
        }
        catch (IOException ioe) {
            disconnect(ssh);
            throw ioe;
        }
    }

    @Override
    protected void disconnect(SftpChannel sftp) {
        // A null session is accepted so callers can release whatever connect() returned without
        // checking.
        if (null == sftp) {
            return;
        }
        try {
            // The inner finally closes the SSH client even when closing the channel throws. The
            // outer catch only logs, so this method never throws IOException.
            try {
                if (!sftp.isClosed()) {
                    sftp.close();
                }
            }
            finally {
                disconnect(sftp.ssh);
            }
        }
        catch (IOException e) {
            log.warn("Server - {}:{} disconnect error: {}.", host, port, e.getMessage());
        }
    }

    /**
     * Disconnects the SSH client if it is still connected.
     *
     * @param ssh Connected instance of {@link SshClient}.
     */
    private void disconnect(SshClient ssh) {
        // Only a connected client is disconnected, so repeated calls do nothing.
        if (null != ssh && ssh.isConnected()) {
            ssh.disconnect();
        }
    }

    @Override
    protected FileView stat(SftpChannel sftp, String path) throws IOException {
        final String absPath = toAbsolutePath(path);
        // Any IOException here, not only "no such file", is reported as null (absent). ls, open
        // and the other operations propagate the same errors instead.
        try {
            final FileAttributes stat = stat0(sftp, absPath);
            return null != stat? toView(sftp, absPath, null, stat) : null;
        }
        catch (IOException ignore) {
            return null;
        }
    }

    /**
     * Getting file attributes, a wrapper method for {@link SftpSubsystemClient#getAttributes(String)}
     *
     * @param sftp SFTP channel.
     * @param absPath Absolute path to the directory or file.
     * @return {@link FileAttributes} of found file or directory, or null if it is not found.
     * @throws IOException
     */
    private FileAttributes stat0(SftpChannel sftp, String absPath) throws IOException {
        try {
            return sftp.getAttributes(absPath);
        }
        catch (IOException ex) {
            // Not-found is recognised only by the message prefix NO_SUCH_FILE_MSG. Any other
            // failure, or a null message, is rethrown.
            if (null != ex.getMessage() && ex.getMessage().startsWith(NO_SUCH_FILE_MSG)) {
                return null;
            }
            throw ex;
        }
    }

    @Override
    protected FileView[] ls(SftpChannel sftp, String path) throws IOException {
        final String absPath = toAbsolutePath(path);
        final FileAttributes stat = stat0(sftp, absPath);
        // A missing path lists as an empty array, not an error.
        if (null == stat) {
            return new FileView[0];
        }
        // A plain file lists as a single view of itself.
        if (!stat.isDirectory()) {
            return new FileView[] { toView(sftp, absPath, null, stat) };
        }
        final List<SftpFile> children = listChildren0(sftp, absPath);
        final List<FileView> views = Lists.newArrayListWithExpectedSize(children.size());
        for (SftpFile child : children) {
            final String filename = child.getFilename();
            // Entries for the current and parent directory are skipped, so only real children are
            // returned.
            if (Paths.isCurrentDirName(filename) || Paths.isParentDirName(filename)) {
                continue;
            }
            // The server's longname is passed on so toView can take owner and group names from it.
            views.add(toView(sftp, toAbsolutePath(absPath, filename), child.getLongname(), child.getAttributes()));
        }
        return views.toArray(new FileView[0]);
    }

    @Override
    protected void ls(SftpChannel sftp, String path, Selector selector) throws IOException {
        final String absPath = toAbsolutePath(path);
        final FileAttributes stat = stat0(sftp, absPath);
        if (null == stat) {
            return;
        }
        if (!stat.isDirectory()) {
            selector.select(toView(sftp, absPath, null, stat));
            return;
        }
        final List<SftpFile> children = listChildren0(sftp, absPath);
        for (SftpFile child : children) {
            final String filename = child.getFilename();
            if (Paths.isCurrentDirName(filename) || Paths.isParentDirName(filename)) {
                continue;
            }
            final FileView v = toView(sftp, toAbsolutePath(absPath, filename), child.getLongname(), child.getAttributes());
            // Any result other than Selector.CONTINUE stops the walk, and the remaining entries
            // are never converted.
            if (Selector.CONTINUE != selector.select(v)) {
                break;
            }
        }
    }

    /**
     * Listing children of given directory which is identified by given absolute path. Wrapper method for
     * {@link SftpSubsystemClient#listChildren(SftpFile, List)} and other required operations.
     *
     * @param sftp SFTP channel.
     * @param absPath Absolute path string to the directory.
     * @return List of {@link SftpFile} children.
     * @throws IOException
     */
    private List<SftpFile> listChildren0(SftpChannel sftp, String absPath) throws IOException {
        Vector<SftpFile> children = new Vector<>();
        // The directory handle is closed in finally, even when listing fails.
        final SftpFile directory = sftp.openDirectory(absPath);
        try {
            sftp.listChildren(directory, children);
        }
        finally {
            directory.close();
        }
        return children;
    }

    @Override
    protected boolean mkdirs(SftpChannel sftp, String path) throws IOException {
        final String absPath = toAbsolutePath(path);
        FileAttributes stat = stat0(sftp, absPath);
        // An existing directory is not an error; recurseMakeDirectory still runs. This method
        // always returns true, so failures only surface as IOException.
        if (null != stat && !stat.isDirectory()) {
            throw new IOException("File already exists and is not directory: " + path);
        }
        sftp.recurseMakeDirectory(absPath);
        return true;
    }

    @Override
    protected void rm(SftpChannel sftp, String path, boolean recursive) throws IOException {
        final String absPath = toAbsolutePath(path);
        final FileAttributes stat = stat0(sftp, absPath);
        // Removing a missing path does nothing, so repeated rm calls succeed.
        if (null == stat) {
            return;
        }
        if (stat.isDirectory()) {
            final List<SftpFile> children = listChildren0(sftp, absPath);
            // "." and ".." don't make a directory non-empty
            children.removeIf(child -> Paths.isCurrentDirName(child.getFilename()) || Paths.isParentDirName(child.getFilename()));
            // The emptiness check runs before anything is deleted, so a non-recursive call on a
            // non-empty directory removes nothing.
            if (!recursive && !children.isEmpty()) {
                throw new IOException("You cannot delete non-empty directory, use recurse=true to override");
            }
            // remove children
            for (SftpFile child : children) {
                final String filename = child.getFilename();
                if (Paths.isCurrentDirName(filename) || Paths.isParentDirName(filename)) {
                    continue;
                }
                // Children are removed depth first, so the directory is empty by the time
                // removeDirectory runs.
                rm(sftp, toAbsolutePath(absPath, filename), recursive);
            }
            // remove this dir
            sftp.removeDirectory(absPath);
        }
        else {
            sftp.removeFile(absPath);
        }
    }

    @Override
    protected void rename(SftpChannel sftp, String src, String dst) throws IOException {
        final String absOldPath = toAbsolutePath(src);
        final String absNewPath = toAbsolutePath(dst);
        sftp.renameFile(absOldPath, absNewPath);
    }

    @Override
    protected InputStream open(SftpChannel sftp, String path) throws IOException {
        // validating
        final String absPath = toAbsolutePath(path);
        final FileAttributes stat = stat0(sftp, absPath);
        // A missing file yields null rather than an exception; callers must check for it.
        if (null == stat) {
            return null;
        }
        if (stat.isDirectory()) {
            throw new IOException("Can't open " + path + " because it is a directory");
        }
        // open stream
        return new SftpFileInputStream(sftp.openFile(absPath, SftpSubsystemClient.OPEN_READ));
    }

    @Override
    protected OutputStream write(SftpChannel sftp, String path, String mime, boolean override) throws IOException {
        // validating
        final String absPath = toAbsolutePath(path);
        final FileAttributes stat = stat0(sftp, absPath);
        if (null != stat) {
            if (!override) {
                throw new IOException("File already exists: " + absPath);
            }
            if (stat.isDirectory()) {
                throw new IOException("Can't override " + path + " because it is a directory");
            }
        }
        else {
            // Parent from the last slash: "/a/b/c.txt" gives i = 4 and parent "/a/b". "/c.txt"
            // gives i = 0 and no parent, and a path with no slash gives -1, so nothing is created.
            final int i = absPath.lastIndexOf("/");
            final String absParentPath = i <= 0 ? null : absPath.substring(0, i);
            if (null != absParentPath) {
                if (!mkdirs(sftp, absParentPath)) {
                    throw new IOException("write(): Mkdirs failed to create: " + absParentPath);
                }
            }
        }
        // open stream
        return new SftpFileOutputStream(sftp.openFile(absPath, SftpSubsystemClient.OPEN_WRITE | SftpSubsystemClient.OPEN_CREATE | SftpSubsystemClient.OPEN_TRUNCATE));
    }

    /**
     * Convert a relative path to absolute path.
     *
     * @param path The relative path to convert to absolute path.
     * @return The absolute path string.
     */
    private String toAbsolutePath(String path) {
        // Every path sent to the server goes through here, so all operations resolve under chroot.
        return toAbsolutePath(chroot, path);
    }

    /**
     * Convert a relative path to absolute path combine with specified {@code base} dir path.
     *
     * @param base The base dir path.
     * @param path The path to convert to absolute format.
     * @return The absolute path string.
     */
    private String toAbsolutePath(String base, String path) {
        return Paths.toAbsolutePath(base, path);
    }

    /**
     * Convert an absolute path generated by {@link #toAbsolutePath(String)} to relative path.
     *
     * @param path The absolute path.
     *
     * @return Relative path string to {@link #chroot}.
     */
    private String toRelativePath(String path) {
        return Paths.toRelativePath(chroot, path);
    }

    /**
     * Create an instance of {@link FileView} from give {@code attrs}.
     *
     * @param sftp Connected SFTP channel, which could be used as executor of requests to server.
     * @param absPath Absolute path to this SFTP file.
     * @param longname Longname returned by SFTP server (used on list methods actually).
     * @param attrs The attrs describes this file.
     * @return Converted instance of {@link FileView}.
     * @throws IOException
     */
    private FileView toView(
        SftpSubsystemClient sftp,
        String absPath,
        String longname,
        FileAttributes attrs
    ) throws IOException {
        final long length = attrs.getSize().longValue();
        final boolean dir = attrs.isDirectory();
        // SFTP times are in seconds and FileView takes milliseconds, e.g. 1700000000 becomes
        // 1700000000000.
        final long lastModifiedTime = attrs.getModifiedTime().longValue() * 1000L;
        final long lastAccessTime = attrs.getAccessedTime().longValue() * 1000L;
        final int permissions  = attrs.getPermissions().intValue();
        final int uid = attrs.getUID().intValue();
        final int gid = attrs.getGID().intValue();
        final boolean isLink = attrs.isLink();
        String symlink = null;
        if (isLink) {
            try {
                // A failure to read the link target is ignored; the view is still built with a
                // null symlink.
                symlink = sftp.getSymbolicLinkTarget(absPath);
            }
            catch (Exception ex) {
                // Ignore whatever exception raised
                symlink = null;
            }
        }
        final String[] info = Utils.parseUserAndGroup(longname);
        // Names parsed from the longname are used only when at least two fields come back.
        // Otherwise the numeric ids are used as text, e.g. uid 1000 gives owner "1000".
        final String owner = 1 < info.length ? info[0] : String.valueOf(uid);
        final String group = 1 < info.length ? info[1] : String.valueOf(gid);
        // The stored path is relative to chroot, the inverse of toAbsolutePath.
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

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public void setPassphrase(byte[] passphrase) {
        this.passphrase = passphrase;
    }

    public void setChroot(String chroot) {
        this.chroot = chroot;
    }

    /**
     * SFTP Channel with server connection
     */
    static class SftpChannel extends SftpSubsystemClient {

        /**
         * The owning client is kept so disconnect(SftpChannel) can close the transport after the
         * subsystem.
         */
        private final SshClient ssh;

        private SftpChannel(SshClient ssh) {
            this.ssh = ssh;
        }
    }
}
