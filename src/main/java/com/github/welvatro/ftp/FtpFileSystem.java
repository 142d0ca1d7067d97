/*
 * Serves the file operations over FTP, with Apache Commons Net's FTPClient as the session type:
 * connect opens a client and logs in, disconnect releases it, and each operation method receives
 * the client to use. Every caller path is resolved under chroot, and each FileView handed back
 * carries its path made relative to chroot again. stat0 is the shared lookup, and ls, mkdirs, rm,
 * rename, open and write all call it before acting. Streams from open and write finish the pending
 * FTP transfer when closed, so they must be closed before the same client sends another command.
 */
package com.github.welvatro.ftp;

import com.github.welvatro.FileView;
import com.github.welvatro.Selector;
import com.github.welvatro.support.SessionBasedFileSystem;
import com.github.welvatro.util.Paths;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.hadoop.fs.ftp.FTPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpFileSystem extends SessionBasedFileSystem<FTPClient> {

    private static final Logger log = LoggerFactory.getLogger(FtpFileSystem.class);

    /**
     * Used by connect whenever the configured port is zero or negative; this is the standard FTP
     * port 21.
     */
    public static final int DEFAULT_PORT = FTP.DEFAULT_PORT;

    /**
     * Set as the control-channel encoding after login, so file names in commands and listings
     * travel as UTF-8.
     */
    private static final String DEFAULT_CONTROL_ENCODING = StandardCharsets.UTF_8.name();

    /**
     * 1 MiB: set as the client's buffer size at login and sent in the ALLO request before each
     * read or write.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    private final String host;

    private final int port;

    private final String username;

    private final String password;

    /**
     * Root under which toAbsolutePath resolves every caller path and against which toRelativePath
     * turns paths back.
     */
    private final String chroot;

    /**
     * Only stores the settings; no connection is made until connect runs.
     */
    public FtpFileSystem(String host, int port, String username, String password, String chroot) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.chroot = chroot;
    }

    @Override
    protected FTPClient connect() throws IOException {

        // Zero or below means unset, so port 0 connects on DEFAULT_PORT while 2121 is used as
        // given.
        final int port = 0 < this.port ? this.port : DEFAULT_PORT;

        FTPClient client = new FTPClient();

        client.connect(host, port);

        // Passive mode has the client open the data connections to the server instead of accepting
        // them.
        client.enterLocalPassiveMode();

        int reply = client.getReplyCode();

        // The greeting must be a 2xx completion reply; otherwise the socket is closed before
        // throwing so no half-open connection is returned.
        if (!FTPReply.isPositiveCompletion(reply)) {
            client.disconnect();
            throw new IOException(String.format("Server - %s refused connection on port - %s", host, port));
        } else if (client.login(username, password)) {
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.setBufferSize(DEFAULT_BUFFER_SIZE);
            client.setFileTransferMode(FTP.BLOCK_TRANSFER_MODE);
            client.setControlEncoding(DEFAULT_CONTROL_ENCODING);
        } else {
            client.disconnect();
            throw new IOException(String.format("Login failed on server - %s, port - %s", host, port));
        }

        return client;
    }

    /**
     * Ignores null and never throws: logout is tried only on a live connection, disconnect runs in
     * finally even if logout throws, and any IOException is logged at warn level.
     */
    @Override
    protected void disconnect(FTPClient ftp) {
        if (null == ftp) {
            return;
        }
        try {
            try {
                if (ftp.isConnected()) {
                    if (!ftp.logout()) {
                        log.warn("Logout failed while disconnect, error code - " + ftp.getReplyCode());
                    }
                }
            } finally {
                ftp.disconnect();
            }
        } catch (IOException ex) {
            log.warn("Server - {}:{} disconnect error: {}", host, port, ex.getMessage());
        }

    }

    @Override
    protected FileView stat(FTPClient ftp, String path) throws IOException {
        String absPath = toAbsolutePath(path);
        return stat0(ftp, absPath);
    }

    /**
     * Finds one entry by listing its parent with a filter on the exact name and taking the first
     * match, so no entry by that name means null rather than an exception.
     */
    private FileView stat0(FTPClient ftp, String absPath) throws IOException {

        // Root has no parent to list, so it gets a synthetic directory view with length -1 and
        // zero times.
        if (null == absPath || "/".equals(absPath)) {
            return new FileView("/", -1L, true, 0L, 0L, 0, null, null, null);
        }

        // For "/a/b" i is 2, so the parent is "/a" and the name is "b"; for "/a" i is 0 and the
        // parent is "/".
        final int i = absPath.lastIndexOf("/");

        //name of parent path
        final String absParentPath = i < 0 ? null : 0 == i ? "/" : absPath.substring(0, i);

        //target name to search
        final String targetName = i < 0 ? absPath : absPath.substring(i + 1);

        // When absPath has no slash, i is -1, so the parent passed is null and the whole path is
        // the name.
        FTPFile[] candidates = ftp.listFiles(absParentPath, new FTPFileFilter() {

            @Override
            public boolean accept(FTPFile candidate) {

                if (null != candidate) {

                    // Matching is exact, case-sensitive String equality; null entries never match.
                    return targetName.equals(candidate.getName());
                }

                return false;
            }

        });

        return 0 < candidates.length ? toView(ftp, absPath, candidates[0]) : null;
    }

    /**
     * A missing path gives an empty array, a file gives a one-element array with its own view, and
     * a directory gives one view per child in listing order, each path built from absPath plus the
     * child's name.
     */
    @Override
    protected FileView[] ls(FTPClient ftp, String path) throws IOException {
        final String absPath = toAbsolutePath(path);

        final FileView stat = stat0(ftp, absPath);
        if (null == stat) {
            return new FileView[]{};
        }

        if (!stat.isDirectory()) {
            return new FileView[]{stat};
        }

        final FTPFile[] children = ftp.listFiles(absPath);

        final FileView[] stats = new FileView[children.length];

        for (int i = 0; i < children.length; i++) {
            stats[i] = toView(ftp, toAbsolutePath(absPath, children[i].getName()), children[i]);
        }

        return stats;
    }

    /**
     * Feeds views to the selector instead of building an array; a missing path calls it zero
     * times, and a file calls it once with its return value ignored.
     */
    @Override
    protected void ls(FTPClient ftp, String path, Selector selector) throws IOException {
        final String absPath = toAbsolutePath(path);

        final FileView stat = stat0(ftp, absPath);
        if (null == stat) {
            return;
        }

        if (!stat.isDirectory()) {
            selector.select(stat);
            return;
        }

        final FTPFile[] children = ftp.listFiles(absPath);

        for (FTPFile child : children) {
            FileView v = toView(ftp, toAbsolutePath(absPath, child.getName()), child);
            // Any value other than CONTINUE ends the walk after the current child.
            if (Selector.CONTINUE != selector.select(v)) {
                break;
            }
        }
    }

    /**
     * Walks path one segment at a time from root, creating each missing directory inside its
     * parent. For "a/b" it checks "/a" under chroot, creates "a" in the chroot root if absent,
     * then checks "/a/b" and creates "b" inside "/a". A segment that exists as a file throws, and
     * a failed makeDirectory returns false, leaving the levels already made.
     */
    @Override
    protected boolean mkdirs(FTPClient ftp, String path) throws IOException {
        // Repeated or trailing slashes give no empty tokens, so "a//b/" yields only "a" and "b";
        // an empty path creates nothing and returns true.
        StringTokenizer tokenizer = new StringTokenizer(path, "/", false);

        String parentPath = "/";

        while (tokenizer.hasMoreTokens()) {

            final String name = tokenizer.nextToken();

            // Avoids a double slash under root: "/" plus "a" is "/a", while "/a" plus "b" is
            // "/a/b".
            final String pathToUse = "/".equals(parentPath) ? parentPath + name : (parentPath + "/" + name);

            String absParentPath = toAbsolutePath(parentPath);

            FileView stat = stat0(ftp, toAbsolutePath(pathToUse));

            if (null == stat) {

                // makeDirectory gets a bare name, so the working directory must be the parent
                // first.
                if (!ftp.changeWorkingDirectory(absParentPath)) {
                    throw new IOException("Can't change working directory to " + absParentPath);
                }

                if (!ftp.makeDirectory(name)) {
                    return false;
                }
            } else if (!stat.isDirectory()) {
                throw new IOException("File already exists and is not directory: " + pathToUse);
            }

            parentPath = pathToUse;
        }

        return true;
    }

    /**
     * Deletes depth-first: children go through recursive calls before removeDirectory, so the
     * directory is empty when it is removed. A missing path returns quietly, so removing twice
     * does not fail.
     */
    @Override
    protected void rm(FTPClient ftp, String path, boolean recursive) throws IOException {
        final String absPath = toAbsolutePath(path);

        FileView stat = stat0(ftp, absPath);

        if (null == stat) {
            return;
        }

        if (stat.isDirectory()) {
            // "." and ".." are left out of the listing, so they don't make a directory non-empty.
            FTPFile[] children = ftp.listFiles(absPath, child -> null != child
                    && !Paths.isCurrentDirName(child.getName()) && !Paths.isParentDirName(child.getName()));

            // Without recursion a directory with any real child fails before anything is deleted;
            // an empty directory is removed either way.
            if (!recursive && 0 < children.length) {
                throw new IOException("You cannot delete non-empty directory, use recurse=true to overide");
            }

            for (FTPFile child : children) {

                final String name = child.getName();

                if (Paths.isCurrentDirName(name) || Paths.isParentDirName(name)) {
                    continue;
                }

                rm(ftp, toAbsolutePath(absPath, child.getName()), recursive);
            }

            if (!ftp.removeDirectory(absPath)) {
                throw new IOException("cannot delete directory: " + absPath);
            }
        } else {

            if (!ftp.deleteFile(absPath)) {
                throw new IOException("cannot delete file: " + absPath);
            }
        }

    }

    /**
     * A missing source throws FileNotFoundException and an existing destination throws
     * IOException, so rename never replaces a target; only then is the server rename sent.
     */
    @Override
    protected void rename(FTPClient ftp, String src, String dst) throws IOException {
        String absSrc = toAbsolutePath(src);
        String absDst = toAbsolutePath(dst);
        if (null == stat0(ftp, absSrc)) {
            throw new FileNotFoundException("Source path " + src + " does not exist");
        }
        
        if (null != stat0(ftp, absDst)) {
            throw new IOException("Destination path " + dst + " already exist, cannot rename!");
        }

        if (!ftp.rename(absSrc, absDst)) {
            throw new IOException("rename failed: " + src + " --> " + dst);
        }

    }

    @Override
    public InputStream open(FTPClient ftp, String path) throws IOException {
        return open(ftp, path, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Returns null for a missing path and throws for a directory. Closing the returned stream
     * completes the pending command and throws FTPException if the server does not confirm the
     * transfer.
     */
    protected InputStream open(FTPClient ftp, String path, int bufferSize) throws IOException {
        final String absPath = toAbsolutePath(path);

        FileView stat = stat0(ftp, absPath);

        if (null == stat) {
            return null;
        }

        if (stat.isDirectory()) {
            throw new IOException("Can't open " + path + " because it is a directory");
        }

        // Sends an ALLO request for bufferSize bytes ahead of the transfer.
        ftp.allocate(bufferSize);

        final int i = absPath.lastIndexOf("/");

        // Unlike stat0, the parent keeps its trailing slash: "/x/y.txt" gives "/x/" and "y.txt"; a
        // path with no slash uses "/".
        final String absParentPath = i < 0 ? "/" : absPath.substring(0, i + 1);

        final String name = i < 0 ? absPath : absPath.substring(i + 1);

        // retrieveFileStream takes the bare name, so the working directory moves to the parent
        // first.
        if (!ftp.changeWorkingDirectory(absParentPath)) {
            throw new IOException("Can't change working directory to " + absParentPath);
        }

        // super.close shuts the data connection first, then completePendingCommand reads the final
        // reply the client is still waiting for.
        InputStream in = new DataInputStream(ftp.retrieveFileStream(name)) {
            @Override
            public void close() throws IOException {
                super.close();
                FtpFileSystem.this.completePendingCommand(ftp);
            }
        };

        // A 1xx preliminary reply shows the server has started sending the file.
        if (!FTPReply.isPositivePreliminary(ftp.getReplyCode())) {
            throw new IOException("Unable to open file: " + path + ", Aborting");
        }

        return in;
    }

    /**
     * Runs after a data stream closes; throws FTPException at once if the control connection is
     * gone, and otherwise requires the server's final reply to be a success.
     */
    private void completePendingCommand(FTPClient ftp) throws IOException {
        if (!ftp.isConnected()) {
            throw new FTPException("Client not connected");
        }

        if (!ftp.completePendingCommand()) {
            throw new FTPException("Could not complete transfer, Reply Code - " + ftp.getReplyCode());
        }
    }

    @Override
    protected OutputStream write(FTPClient ftp, String path, String mime, boolean override) throws IOException {
        return write(ftp, path, override, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Refuses an existing path unless override is set, and never overwrites a directory. For a
     * missing file the parent chain is created first; mkdirs gets the parent made chroot-relative
     * because it resolves each segment under chroot itself. The stream completes the transfer on
     * close, as open's does.
     */
    private OutputStream write(FTPClient ftp, String path, boolean override, int bufferSize) throws IOException {

        final String absPath = toAbsolutePath(path);

        final int i = absPath.lastIndexOf("/");

        final String name = i < 0 ? absPath : absPath.substring(i + 1);

        final String absParentPath = i < 0 ? "/" : absPath.substring(0, i + 1);

        FileView stat = stat0(ftp, absPath);

        if (null != stat) {

            if (!override) {
                throw new IOException("File already exists: " + path);
            } else if (stat.isDirectory()) {
                throw new IOException("Can't override " + path + " because it is a directory");
            }
        } else if (!mkdirs(ftp, toRelativePath(absParentPath))) {
            throw new IOException("mkdirs failed to create: " + absParentPath);
        }

        ftp.allocate(bufferSize);

        // storeFileStream takes a bare name, so the working directory must be the parent first.
        if (!ftp.changeWorkingDirectory(absParentPath)) {
            throw new IOException("Can't change working directory to " + absParentPath);
        }

        OutputStream out = new DataOutputStream(ftp.storeFileStream(name)) {
            @Override
            public void close() throws IOException {
                super.close();
                FtpFileSystem.this.completePendingCommand(ftp);
            }
        };

        // A 1xx reply shows the server accepted the store and opened the data connection.
        if (!FTPReply.isPositivePreliminary(ftp.getReplyCode())) {
            throw new IOException("Unable to create file: " + path + ", Aborting");
        }

        return out;

    }

    /**
     * Builds a FileView from one listing entry, with absPath turned back into a chroot-relative
     * path.
     */
    private FileView toView(FTPClient ftp, String absPath, FTPFile ftpFile) {

        long length = ftpFile.getSize();
        boolean isDir = ftpFile.isDirectory();
        // An entry whose timestamp the parser could not read reports 0, as last access time does.
        long lastModifiedTime = null != ftpFile.getTimestamp() ? ftpFile.getTimestamp().getTimeInMillis() : 0;
        long lastAccessTime = 0;
        int permissions = getPermissions(ftpFile);
        String user = ftpFile.getUser();
        String group = ftpFile.getGroup();
        String link = ftpFile.getLink();

        String path = toRelativePath(absPath);

        return new FileView(path, length, isDir, lastModifiedTime, lastAccessTime, permissions, user, group, link);
    }

    /**
     * Packs the nine read, write and execute flags into a Unix-style octal mode: user bits in
     * 0700, group in 0070, others in 0007. For rwxr-x--- the set bits are 0400, 0200, 0100, 0040
     * and 0010, giving 0750.
     */
    private int getPermissions(FTPFile ftpFile) {
        int permissions = 0;
        if (ftpFile.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION)) {
            permissions |= 0400;
        }
        if (ftpFile.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION)) {
            permissions |= 0200;
        }
        if (ftpFile.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION)) {
            permissions |= 0100;
        }
        if (ftpFile.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION)) {
            permissions |= 0040;
        }
        if (ftpFile.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION)) {
            permissions |= 0020;
        }
        if (ftpFile.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION)) {
            permissions |= 0010;
        }
        if (ftpFile.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION)) {
            permissions |= 0004;
        }
        if (ftpFile.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION)) {
            permissions |= 0002;
        }
        if (ftpFile.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION)) {
            permissions |= 0001;
        }

        return permissions;
    }

    /**
     * Resolves a caller path under chroot; the operation methods start here.
     */
    private String toAbsolutePath(String path) throws IOException {
        return Paths.toAbsolutePath(chroot, path);
    }

    /**
     * Resolves a child name against a directory that is already absolute, without adding chroot
     * again.
     */
    private String toAbsolutePath(String base, String path) throws IOException {
        return Paths.toAbsolutePath(base, path);
    }

    /**
     * Turns an absolute path back into a chroot-relative one, for views and for mkdirs.
     */
    private String toRelativePath(String path) {
        return Paths.toRelativePath(chroot, path);
    }

    public String getHost() {
        return host;
    }

    /**
     * Returns the port as configured, which may be 0 or negative even though connect then uses
     * DEFAULT_PORT.
     */
    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getChroot() {
        return chroot;
    }

}
