/*
 * Maps a path-based file system onto keys in a Qiniu storage bucket, resolving each path to a key
 * under an optional chroot. Keys ending in "/" act as directories, either as zero-length marker
 * objects or implicitly whenever other keys share that prefix, so stat, open and create fall back
 * from the plain key to its directory form and then to a one-entry listing. Each operation builds
 * a fresh Auth and BucketManager from the stored credentials, so the instance keeps no connection
 * state between calls. Reads use signed private download URLs built from the endpoint, and writes
 * buffer into a temp file that is uploaded when the stream closes.
 */
package com.github.welvatro.oss;

import com.github.welvatro.FileView;
import com.github.welvatro.Operations;
import com.github.welvatro.Selector;
import com.github.welvatro.util.Operation;
import com.github.welvatro.util.Paths;
import com.github.welvatro.util.Throwables;
import com.google.common.collect.Lists;
import com.qiniu.common.QiniuException;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.storage.model.FileListing;
import com.qiniu.util.Auth;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

public class QiNiuOssFileSystem implements OssFileSystem {

    /* rw------- */
    private static final int DEFAULT_PERMISSIONS = 0600;

    /* the service's code for a missing key */
    private static final int NO_SUCH_FILE_CODE = 612;
    
    /**
     * Base address for downloads; open joins it to the key with exactly one "/".
     */
    private final String endpoint;
    private final String accessKey;
    private final String secretKey;
    private final String bucket;
    /**
     * Optional key prefix that every path resolves under; null or empty means the bucket root, and
     * toRelativeKey strips it again for returned views.
     */
    private final String chroot;

    public QiNiuOssFileSystem(String endpoint, String accessKey, String secretKey, String bucket) {
        this(endpoint, accessKey, secretKey, bucket, null);
    }

    public QiNiuOssFileSystem(String endpoint, String accessKey, String secretKey, String bucket, String chroot) {
        this.endpoint  = endpoint;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.bucket    = bucket;
        this.chroot    = chroot;
    }

    @Override
    public boolean exists(String path) throws IOException {
        // The root key gets a synthetic view without any request, so the root always exists.
        return null != stat(path);
    }

    @Override
    public FileView stat(String path) throws IOException {
        String key = toAbsoluteKey(path);
        String bucket = getBucket();
        BucketManager oss = client();
        // The bucket root has no object of its own, so it is reported as a directory with zero
        // size and times.
        if (isRootKey(key)) {
            return new FileView("", 0, true, 0, 0, DEFAULT_PERMISSIONS, null, null, null);
        }
        FileInfo metadata = statWithFallback(oss, bucket, key);
        return null != metadata ? toView(bucket, key, metadata) : null;
    }

    private FileInfo statKey(BucketManager oss, String bucket, String key) throws QiniuException {
        try {
            FileInfo stat = oss.stat(bucket, key);
            // Fills in the key when the stat response lacks it, so callers can test for a trailing
            // "/" on it.
            if (null == stat.key)
                stat.key = key;
            return stat;
        } catch (QiniuException e) {
            // Only a missing key is absence; any other error is passed on.
            if (NO_SUCH_FILE_CODE != e.code())
                throw e;
            return null;
        }
    }

    /**
     * Stats the key itself, then its directory form, and finally treats it as an
     * implicit directory if anything is listed under it.
     */
    private FileInfo statWithFallback(BucketManager oss, String bucket, String key) throws QiniuException {
        FileInfo stat = statKey(oss, bucket, key);
        if (null != stat)
            return stat;
        // A key that already ends in "/" was just statted above, so it goes straight to the
        // listing.
        String directoryKey = key;
        if (isObjectKey(key)) {
            directoryKey = toDirectoryKey(key);
            FileInfo directoryStat = statKey(oss, bucket, directoryKey);
            if (null != directoryStat)
                return directoryStat;
        }
        // One entry or common prefix is enough to prove that something lives under the prefix;
        // e.g. key "docs" lists prefix "docs/" with limit 1.
        FileListing listing = oss.listFilesV2(bucket, directoryKey, null, 1, "/");
        FileInfo[] items = cleanup(listing.items, directoryKey);
        if (items.length <= 0 && listing.commonPrefixes.length <= 0) {
            return null;
        }
        // Synthetic marker for an implicit directory: its key ends in "/", so toView reports a
        // directory, and putTime -1 becomes mtime -1.
        FileInfo info = new FileInfo();
        info.key = directoryKey;
        info.fsize = 0;
        info.putTime = -1;
        return info;
    }

    @Override
    public FileView[] ls(final String path) throws IOException {
        // The selector always answers CONTINUE, so every page of the listing is collected.
        final List<FileView> views = Lists.newLinkedList();
        ls(path, new Selector() {
            @Override
            public int select(FileView view) {
                views.add(view);
                return CONTINUE;
            }
        });
        return views.toArray(new FileView[0]);
    }

    @Override
    public void ls(String path, Selector selector) throws IOException {
        String key = toAbsoluteKey(path);
        String bucket = getBucket();
        BucketManager oss = client();
        // A path naming an existing object lists just that object, like listing a regular file.
        if (isObjectKey(key)) {
            FileInfo stat = statKey(oss, bucket, key);
            if (null != stat) {
                selector.select(toView(bucket, key, stat));
                return;
            }
        }
        // The root lists with a null prefix, i.e. the top level of the whole bucket.
        String prefix = !isRootKey(key) ? toDirectoryKey(key) : null;
        String marker = null;
        do {
            // Pages of 100 with "/" as delimiter: files directly under the prefix arrive as items,
            // subdirectories as commonPrefixes. E.g. "docs" gives items "docs/a.txt" and prefix
            // "docs/sub/", while the marker "docs/" is dropped by cleanup.
            FileListing listing = oss.listFilesV2(bucket, prefix, marker, 100, "/");
            FileInfo[] items = cleanup(listing.items, prefix);
            for (FileInfo object : items) {
                // Any answer other than CONTINUE stops the whole listing.
                if (Selector.CONTINUE != selector.select(toView(bucket, null, object)))
                    return;
            }
            // Common prefixes carry no metadata, so their views have -1 size and times.
            for (String directoryKey : listing.commonPrefixes) {
                if (Selector.CONTINUE != selector.select(toView(bucket, directoryKey)))
                    return;
            }
            marker = listing.marker;
        } while(null != marker && !marker.isEmpty());
    }

    @Override
    public boolean mkdirs(String path) throws IOException {
        final String key = toAbsoluteKey(path);
        final String bucket = getBucket();
        try {
            // Only the one marker object is written, e.g. "a/b" becomes "a/b/"; parent directories
            // stay implicit.
            String directoryKey = toDirectoryKey(key);
            putBytes(bucket, directoryKey, new byte[0]);
            return true;
        } catch (Exception ex) {
            return Throwables.rethrowIOException(ex);
        }
    }

    @Override
    public void rm(String path, boolean recursive) throws IOException {
        final String key = toAbsoluteKey(path);
        final String bucket = getBucket();
        try {
            final BucketManager oss = client();
            // An existing object key is deleted on its own and the recursive flag is ignored.
            if (isObjectKey(key)) {
                if (null != statKey(oss, bucket, key)) {
                    oss.delete(bucket, key);
                    return;
                }
            }
            // Otherwise the path is treated as a directory; a missing path with no content and no
            // marker ends without error.
            String prefix = !isRootKey(key) ? toDirectoryKey(key) : null;
            String marker = null;
            do {
                // A recursive remove lists the whole tree; otherwise direct children and
                // subdirectories tell whether the directory is empty.
                FileListing listing = oss.listFilesV2(bucket, prefix, marker, 100, recursive ? null : "/");
                // The directory's own marker object is not content.
                FileInfo[] items = cleanup(listing.items, prefix);
                // Non-recursive removal fails on the first page that has content; recursive
                // removal deletes each page's items as it goes.
                if (items.length > 0 || listing.commonPrefixes.length > 0) {
                    if (!recursive)
                        throw new IOException("You cannot delete non-empty directory, use recurse=true to overide");
                    for (FileInfo object : items) {
                        oss.delete(bucket, object.key);
                    }
                }
                marker = listing.marker;
            } while (null != marker && !marker.isEmpty());
            // The directory's own marker is removed last, after its contents.
            if (null != prefix && null != statKey(oss, bucket, prefix)) {
                oss.delete(bucket, prefix);
            }
        } catch (Exception ex) {
            Throwables.rethrowIOException(ex);
        }
    }

    @Override
    public void rename(String src, String dst) throws IOException {
        final String bucket = getBucket();
        final String srcKey = toAbsoluteKey(src);
        final String dstKey = toAbsoluteKey(dst);
        try {
            // Renames exactly one key; there is no prefix walk, so the children of a directory are
            // not moved.
            client().rename(bucket, srcKey, dstKey);
        } catch (QiniuException e) {
            throw new IOException(e);
        }
    }

    @Override
    public InputStream open(String path) throws IOException {
        final String key = toAbsoluteKey(path);
        final String bucket = getBucket();
        try {
            final BucketManager oss = client();
            // The fallback stat lets a directory path be recognised and refused below.
            FileInfo stat = statWithFallback(oss, bucket, key);
            // A missing path yields null rather than an exception.
            if (null == stat)
                return null;
            // stat.key ends in "/" when the match came from a marker or an implicit-directory
            // listing.
            if (isDirectoryKey(stat.key))
                throw new IOException("Can't open "+ path +" because it is a directory");
            String url;
            // E.g. endpoint "E" or "E/" with key "a/b.txt" both give "E/a/b.txt"; the key is
            // appended as is.
            if (endpoint.endsWith("/")) {
                url = endpoint + key;
            } else {
                url = endpoint + "/" + key;
            }
            // The URL is signed with the account credentials, and the content is streamed straight
            // from it.
            String downloadUrl = getAuth().privateDownloadUrl(url);
            return new URL(downloadUrl).openStream();
        } catch (Exception ex) {
            return Throwables.rethrowIOException(ex);
        }
    }

    @Override
    public OutputStream create(final String path, boolean override) throws IOException {
        return create(path, null, override);
    }

    @Override
    public OutputStream create(final String path, final String mime, boolean override) throws IOException {
        final String key = toAbsoluteKey(path);
        final String bucket = getBucket();
        try {
            final BucketManager client = client();
            // The fallback stat means even override=true cannot replace a directory.
            FileInfo stat = statWithFallback(client, bucket, key);
            if (null != stat) {
                if (!override) {
                    throw new IOException("File already exists: "+ path);
                }
                if (isDirectoryKey(stat.key)) {
                    throw new IOException("Can't override "+ path +" because it is a directory");
                }
            }
            // buffer locally, upload when the stream is closed
            final File tempFile = File.createTempFile("qiniu.upload.", ".tmp");
            return new DataOutputStream(new FileOutputStream(tempFile)) {
                @Override
                public void close() throws IOException {
                    // The file stream is closed first so that every written byte is on disk before
                    // the upload reads it.
                    super.close();
                    try {
                        putFile(bucket, key, tempFile, mime);
                    } finally {
                        // The temp file is removed whether the upload succeeds or throws; if
                        // deletion fails it is scheduled for removal at JVM exit.
                        if (!tempFile.delete())
                            tempFile.deleteOnExit();
                    }
                }
            };
        } catch (Exception ex) {
            return Throwables.rethrowIOException(ex);
        }
    }

    @Override
    public <R> R execute(Operation<Operations, R> operation) throws IOException {
        // Runs the operation against this instance directly.
        return operation.execute(this);
    }
    
    private void putBytes(String bucket, String key, byte[] data) throws QiniuException {
        // The upload token is scoped to this bucket and key.
        String token = getAuth().uploadToken(bucket, key);
        UploadManager um = new UploadManager(conf());
        um.put(data, key, token);
    }

    private void putFile(String bucket, String key, File file, String mime) throws QiniuException {
        String token = getAuth().uploadToken(bucket, key);
        UploadManager um = new UploadManager(conf());
        // Passes the optional mime type through with no custom parameters.
        um.put(file, key, token, null, mime, false);
    }

    private String getBucket() {
        return bucket;
    }
    private BucketManager client() {
        // A new manager is built on each call from fresh Auth and Configuration objects.
        return new BucketManager(getAuth(), conf());
    }
    private Auth getAuth() {
        return Auth.create(accessKey, secretKey);
    }
    private Configuration conf() {
        return new Configuration();
    }
    
    /**
     * Key classes: null or "" is the root, a trailing "/" marks a directory, anything else is an
     * object; e.g. "a" is an object and "a/" a directory.
     */
    private boolean isRootKey(String key) {
        return null == key || key.isEmpty();
    }
    
    private boolean isObjectKey(String key) {
        return null != key && !key.isEmpty() && !key.endsWith("/");
    }
    
    private boolean isDirectoryKey(String key) {
        return null != key && !key.isEmpty() && key.endsWith("/");
    }

    private String toDirectoryKey(String key) {
        // Appends "/" only when missing: "a" becomes "a/", "a/" stays, and null stays null.
        return null != key && !key.endsWith("/") ? key + "/" : key;
    }

    private String toAbsoluteKey(String path) {
        return toAbsoluteKey(chroot, path);
    }

    private String toAbsoluteKey(String chroot, String path) {
        if (null == path)
            throw new IllegalArgumentException("path muse be not empty");
        // With a chroot, the path is resolved under it. Without one, it is resolved under the
        // bucket root "", which removes a leading "/": "/a/b" becomes "a/b" and "/" becomes "".
        if (null != chroot && !chroot.isEmpty()) {
            return Paths.toAbsolutePath(chroot, path);
        }
        return Paths.toAbsolutePath("", path);
    }

    /**
     * Inverse of the chroot resolution; without a chroot the key is returned unchanged.
     */
    private String toRelativeKey(String absKey) {
        if (null != chroot && !chroot.isEmpty()) {
            return Paths.toRelativePath(chroot, absKey);
        }
        return absKey;
    }

    private FileView toView(String bucket, String key, FileInfo metadata) {
        // Listing items carry their own key, which is why ls passes null here.
        final String keyToUse = null != metadata.key ? metadata.key : key;
        final long length = metadata.fsize;
        // putTime counts 100 ns units since the epoch; -1 (unknown) stays -1.
        final long mtime = metadata.putTime < 0 ? -1 : metadata.putTime / 10000;
        final String owner = metadata.endUser;
        // The group simply mirrors the owner.
        final String group = owner;
        return new FileView(toRelativeKey(keyToUse), length, isDirectoryKey(keyToUse), mtime, mtime, DEFAULT_PERMISSIONS, owner, group, null);
    }

    /**
     * View for a listed common prefix: a directory whose size and times are unknown (-1).
     */
    private FileView toView(String bucket, String key) {
        return new FileView(toRelativeKey(key), -1L, true, -1L, -1L, DEFAULT_PERMISSIONS, null, null, null);
    }

    /**
     * Drops the entry whose key equals the listed prefix itself (the directory marker).
     */
    private FileInfo[] cleanup(FileInfo[] items, String cleanKey) {
        // Keeps the listing order; a null cleanKey, as for a root listing, keeps every item.
        List<FileInfo> candidates = Lists.newArrayListWithExpectedSize(items.length);
        for(FileInfo item : items) {
            if (null == cleanKey || !cleanKey.equals(item.key))
                candidates.add(item);
        }
        return candidates.toArray(new FileInfo[0]);
    }

}
