/*
 * Presents one Aliyun OSS bucket as a file system, in which keys ending in "/" stand for
 * directories and an optional chroot prefix is put in front of every path. Each operation turns
 * its path into a key with toAbsoluteKey, picks the bucket with getBucket, and gets the shared
 * client from connect, which builds it on first use. Lookups in stat, open and create go through
 * statEntry, which tries the key as an object, then as a "/"-terminated placeholder, then as a
 * listing prefix. Results come back as FileView values whose paths are made relative to the chroot
 * again.
 */
package com.github.welvatro.oss;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSErrorCode;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.BucketStat;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.github.welvatro.FileView;
import com.github.welvatro.Operations;
import com.github.welvatro.Selector;
import com.github.welvatro.util.Operation;
import com.github.welvatro.util.Paths;
import com.github.welvatro.util.Throwables;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.util.Collections;
import java.util.List;

/**
 * <p/>
 * Aliyun OSS支持
 */
public class AliyunOssFileSystem implements OssFileSystem {
    /**
     * Octal owner read/write bits reported in every FileView built here, whatever the object is.
     */
    private static final int DEFAULT_PERMISSIONS = 0600;
    private final String endpoint;
    private final String accessKeyId;
    private final String accessSecretKey;
    private final String bucket;
    private final String chroot;
    /**
     * Null until connect builds it, then shared by all later calls.
     */
    private OSSClient client;

    public AliyunOssFileSystem(String endpoint, String accessKeyId, String accessSecretKey, String bucket) {
        this(endpoint, accessKeyId, accessSecretKey, bucket, null);
    }

    public AliyunOssFileSystem(String endpoint, String accessKeyId, String accessSecretKey, String bucket,
                               String chroot) {
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.accessSecretKey = accessSecretKey;
        this.bucket = bucket;
        // The chroot is mapped once, with no outer chroot, so every later toAbsoluteKey call puts
        // an already mapped prefix in front of its path.
        this.chroot = null != chroot ? toAbsoluteKey(null, chroot) : null;
    }

    @Override
    public boolean exists(String path) throws IOException {
        // Sends the same requests as stat, including the listing fallback, so a directory that
        // exists only through its children still counts as existing.
        return null != stat(path);
    }

    @Override
    public FileView stat(String path) throws IOException {
        final String key = toAbsoluteKey(path);
        final String bucket = getBucket(key);
        try {
            final OSSClient oss = connect();
            // Handle Bucket object
            if (isRootKey(key)) {
                // The empty key is the bucket root, so bucket statistics stand in for a directory
                // view of "/".
                final BucketStat bucketStat = oss.getBucketStat(bucket);
                return toView(bucket, bucketStat);
            }
            final OSSObjectSummary metadata = statEntry(oss, bucket, key);
            return (null != metadata) ? toView(metadata) : null;
        } catch (Exception ex) {
            return Throwables.rethrowIOException(ex);
        }
    }

    /**
     * Null means only the NO_SUCH_KEY error; every other service or client error propagates, so
     * callers can read null as "absent".
     */
    private ObjectMetadata statObject(OSSClient oss, String bucket, String key) throws ClientException, OSSException {
        try {
            return oss.getObjectMetadata(bucket, key);
        } catch (OSSException oe) {
            if (OSSErrorCode.NO_SUCH_KEY.equals(oe.getErrorCode())) {
                return null;
            }
            throw oe;
        }
    }

    /**
     * For "a/b": object "a/b" is returned if it exists, else the placeholder "a/b/"; failing both,
     * one entry under prefix "a/b/" proves an implied directory, returned as a zero-length summary
     * keyed "a/b/". The returned key ends in "/" exactly when a directory was found, which open
     * and create rely on.
     */
    private OSSObjectSummary statEntry(OSSClient oss, String bucket, String key) {
        // Handle object
        ObjectMetadata stat = statObject(oss, bucket, key);
        // is a file, return
        if (null != stat) {
            return toSummary(bucket, key, stat);
        }
        // if not a directory, try to confirm by changing to a directory look up
        String directoryKey = key;
        // A key already ending in "/" was tried as a placeholder by the first lookup, so only
        // plain keys get this second try.
        if (isObjectKey(key)) {
            directoryKey = toDirectoryKey(key);
            ObjectMetadata directoryStat = statObject(oss, bucket, directoryKey);
            if (null != directoryStat) {
                return toSummary(bucket, directoryKey, directoryStat);
            }
        }
        // If still failed, try to request list
        ListObjectsRequest request = new ListObjectsRequest(bucket);
        request.setPrefix(directoryKey);
        request.setDelimiter("/");
        // One entry or common prefix is enough to show that the prefix has content.
        request.setMaxKeys(1);
        ObjectListing listing = oss.listObjects(request);
        if (listing.getCommonPrefixes().isEmpty() && listing.getObjectSummaries().isEmpty()) {
            return null;
        }
        // Directory stat info is simulated.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);
        return toSummary(bucket, directoryKey, metadata);
    }

    /**
     * Gives objects, placeholders and implied directories one common shape; no owner is ever set.
     */
    private OSSObjectSummary toSummary(String bucket, String key, ObjectMetadata metadata) {
        OSSObjectSummary summary = new OSSObjectSummary();
        summary.setBucketName(bucket);
        summary.setKey(key);
        summary.setETag(metadata.getETag());
        summary.setSize(metadata.getContentLength());
        summary.setLastModified(metadata.getLastModified());
        summary.setOwner(null);
        summary.setType(metadata.getObjectType());
        summary.setStorageClass(metadata.getObjectStorageClass().toString());
        return summary;
    }

    @Override
    public FileView[] ls(String path) throws IOException {
        // Collects every entry. The selector returns CONTINUE so that no loop in ls ends early.
        final List<FileView> views = Lists.newLinkedList();
        ls(path, new Selector() {
            @Override
            public int select(FileView view) {
                views.add(view);
                return CONTINUE;
            }
        });
        // Entries keep the order ls reports them in: within each page, files first, then
        // subdirectories.
        return views.toArray(new FileView[]{});
    }

    @Override
    public void ls(String path, Selector selector) throws IOException {
        String key = toAbsoluteKey(path);
        final String bucket = getBucket(key);
        try {
            OSSClient oss = connect();
            // Handle File node
            if (isObjectKey(key)) {
                // If the plain key names an object, only that one entry is reported and the
                // selector's answer does not matter; a missing object falls through to the
                // directory listing.
                final ObjectMetadata stat = statObject(oss, bucket, key);
                // if node exists
                if (null != stat) {
                    selector.select(toView(bucket, key, stat));
                    return;
                }
            }

            // Handle Directory node
            final String prefix = !isRootKey(key) ? toDirectoryKey(key) : null;
            String marker = null;
            do {
                ListObjectsRequest request = new ListObjectsRequest();
                request.setBucketName(bucket);
                request.setPrefix(prefix);
                request.setMarker(marker);
                // With the "/" delimiter deeper keys fold into common prefixes, so only direct
                // children appear: under "a/", the object "a/x/y" shows up as the prefix "a/x/".
                request.setDelimiter("/");
                ObjectListing listing = oss.listObjects(request);
                // List files
                final List<OSSObjectSummary> objects = listing.getObjectSummaries();
                for (OSSObjectSummary object : objects) {
                    // The directory's own placeholder is not its child; any answer other than
                    // CONTINUE stops the whole listing.
                    if (!object.getKey().equals(prefix) && Selector.CONTINUE != selector.select(toView(object))) {
                        return;
                    }
                }
                // List subdirectories
                final List<String> directoryKeys = listing.getCommonPrefixes();
                for (String directoryKey : directoryKeys) {
                    // A common prefix has no metadata, so these views carry -1 for size and time.
                    if (Selector.CONTINUE != selector.select(toView(bucket, directoryKey))) {
                        return;
                    }
                }
                // Handle next marker
                marker = listing.getNextMarker();
            } while (null != marker && !marker.isEmpty());
        } catch (Exception ex) {
            Throwables.rethrowIOException(ex);
        }
    }

    @Override
    public boolean mkdirs(String path) throws IOException {
        String key = toAbsoluteKey(path);
        final String bucket = getBucket(key);
        try {
            // A directory is an empty object whose key ends in "/": for "a/b" the object "a/b/" is
            // written, replacing any existing one, and true is returned either way.
            String directoryKey = toDirectoryKey(key);
            OSSClient oss = connect();
            oss.putObject(bucket, directoryKey, new ByteArrayInputStream(new byte[0]));
            return true;
        } catch (Exception ex) {
            return Throwables.rethrowIOException(ex);
        }
    }

    @Override
    public void rm(String path, boolean recursive) throws IOException {
        String key = toAbsoluteKey(path);
        final String bucket = getBucket(key);
        try {
            OSSClient oss = connect();
            // Try to handle object first
            if (isObjectKey(key)) {
                // A plain key naming an existing object is removed by one delete; only if the
                // service confirms it does the call end here, otherwise removal goes on as for a
                // directory.
                if (oss.doesObjectExist(bucket, key)) {
                    final List<String> deletedKeys = removeObjects(oss, bucket, Collections.singletonList(key));
                    if (0 < deletedKeys.size()) {
                        return;
                    }
                }
            }
            // The root gives a null prefix, so the listing spans the whole bucket and the final
            // placeholder delete is skipped.
            final String prefix = !isRootKey(key) ? toDirectoryKey(key) : null;
            String marker = null;
            // No delimiter is set, so the listing reaches keys at every depth under the prefix, up
            // to 1000 per response.
            ListObjectsRequest request = new ListObjectsRequest(bucket, prefix, null, null, 1000);
            do {
                ObjectListing listing = oss.listObjects(request);
                final List<OSSObjectSummary> objects = listing.getObjectSummaries();
                if (!objects.isEmpty()) {
                    // Without recursive, any object under the prefix but the directory
                    // placeholder itself stops the removal.
                    if (!recursive && (1 < objects.size() || !objects.get(0).getKey().equals(prefix))) {
                        throw new IOException("You cannot delete non-empty directory, use recurse=true to overide");
                    }
                    List<String> keysToDelete = Lists.newArrayListWithExpectedSize(objects.size());
                    for (OSSObjectSummary object : objects) {
                        keysToDelete.add(object.getKey());
                    }
                    final List<String> deletedKeys = removeObjects(oss, bucket, keysToDelete);
                    // Whatever the service did not confirm as deleted stays in the list and is
                    // named in the error.
                    keysToDelete.removeAll(deletedKeys);
                    if (!keysToDelete.isEmpty()) {
                        throw new IOException("cannot delete objects: " + keysToDelete);
                    }
                }
                marker = listing.getNextMarker();
            } while (null != marker && !marker.isEmpty());
            // The placeholder is removed after the contents; if the service confirms no deletion
            // for it, removal fails.
            if (null != prefix) {
                final List<String> deletedKeys = removeObjects(oss, bucket, Collections.singletonList(prefix));
                if (deletedKeys.isEmpty()) {
                    throw new IOException("cannot delete directory: " + prefix);
                }
            }
        } catch (Exception ex) {
            Throwables.rethrowIOException(ex);
        }
    }

    /**
     * Sends one batch delete and returns the keys the service reports as deleted, which callers
     * compare with the keys they asked for.
     */
    private List<String> removeObjects(OSSClient oss, String bucket, List<String> keys) {
        final DeleteObjectsRequest delRequest = new DeleteObjectsRequest(bucket);
        delRequest.setKeys(keys);
        return oss.deleteObjects(delRequest).getDeletedObjects();
    }

    /**
     * Moves one object by copy then delete; doesObjectExist checks the exact key, so "a/b" matches
     * only the object "a/b" and a directory's children are not moved. Client errors here are not
     * passed through rethrowIOException.
     */
    @Override
    public void rename(String src, String dst) throws IOException {
        final String srcKey = toAbsoluteKey(src);
        final String dstKey = toAbsoluteKey(dst);
        final String srcBucket = getBucket(srcKey);
        final String dstBucket = getBucket(dstKey);
        OSSClient oss = connect();
        if (!oss.doesObjectExist(srcBucket, srcKey)) {
            throw new FileNotFoundException(src);
        }
        if (oss.doesObjectExist(dstBucket, dstKey)) {
            throw new FileAlreadyExistsException(dstKey);
        }
        oss.copyObject(srcBucket, srcKey, dstBucket, dstKey);
        // The source is deleted only after the copy has returned.
        oss.deleteObject(srcBucket, srcKey);
    }

    @Override
    public InputStream open(String path) throws IOException {
        String key = toAbsoluteKey(path);
        final String bucket = getBucket(key);
        try {
            OSSClient oss = connect();
            OSSObjectSummary stat = statEntry(oss, bucket, key);
            // A missing path yields null rather than an exception, while a directory is an error.
            if (null == stat) {
                return null;
            }
            if (isDirectoryKey(stat.getKey())) {
                throw new IOException("Can't open " + path + " because it is a directory");
            }
            // The object is read by the requested key; the returned stream reads its content from
            // the service, and the caller owns it and must close it.
            OSSObject object = fetchObject(oss, bucket, key);
            return (null != object) ? object.getObjectContent() : null;
        } catch (Exception ex) {
            return Throwables.rethrowIOException(ex);
        }
    }

    private OSSObject fetchObject(OSSClient oss, String bucket, String key) throws ClientException, OSSException {
        try {
            return oss.getObject(bucket, key);
        } catch (OSSException ex) {
            if (OSSErrorCode.NO_SUCH_KEY.equals(ex.getErrorCode())) {
                return null;
            }
            throw ex;
        }
    }

    @Override
    public OutputStream create(String path, boolean override) throws IOException {
        return create(path, null, override);
    }

    @Override
    public OutputStream create(String path, final String mime, boolean override) throws IOException {
        String key = toAbsoluteKey(path);
        final String bucket = getBucket(key);
        try {
            final OSSClient oss = connect();
            // Without override any existing entry, file or directory, is an error; with override
            // only a directory is.
            final OSSObjectSummary stat = statEntry(oss, bucket, key);
            if (null != stat) {
                if (!override) {
                    throw new IOException("File already exists: " + path);
                }
                if (isDirectoryKey(stat.getKey())) {
                    throw new IOException("Can't override " + path + " because it is a directory");
                }
            }
            // Written bytes collect in a local temp file and nothing reaches OSS until the stream
            // is closed.
            final File tempFile = File.createTempFile("oss.upload.", ".tmp");
            return new DataOutputStream(new FileOutputStream(tempFile)) {
                @Override
                public void close() throws IOException {
                    // The file stream is closed first, so the upload sees every byte written.
                    super.close();
                    try {
                        final ObjectMetadata metadata = new ObjectMetadata();
                        if (null != mime) {
                            metadata.setContentType(mime);
                        }
                        // A null mime leaves the content type unset; an upload failure is thrown
                        // from close.
                        oss.putObject(bucket, key, tempFile, metadata);
                    } finally {
                        // The temp file is removed whether or not the upload worked; if that
                        // fails, removal is deferred to JVM exit.
                        if (!tempFile.delete()) {
                            tempFile.deleteOnExit();
                        }
                    }
                }
            };
        } catch (Exception ex) {
            return Throwables.rethrowIOException(ex);
        }
    }

    @Override
    public <R> R execute(Operation<Operations, R> operation) throws IOException {
        // Runs the operation against this file system itself, with no extra context around it.
        return operation.execute(this);
    }

    /**
     * Multiple buckets in one file system are not supported.
     */
    protected String getBucket(String absPath) {
        return bucket;
    }

    /**
     * One client is built on the first call and shared by every later one.
     */
    protected synchronized OSSClient connect() {
        // Synchronized, so concurrent first calls still build only one client.
        if (null == client) {
            client = new OSSClient(endpoint, accessKeyId, accessSecretKey);
        }
        return client;
    }

    private boolean isRootKey(String key) {
        // Null and "" both mean the bucket root.
        return null == key || key.isEmpty();
    }

    private boolean isObjectKey(String key) {
        return null != key && !key.isEmpty() && !key.endsWith("/");
    }

    private boolean isDirectoryKey(String key) {
        return null != key && !key.isEmpty() && key.endsWith("/");
    }

    private String toDirectoryKey(String key) {
        // Null passes through unchanged; "a" becomes "a/", and "a/" stays as it is.
        return (null != key && !key.endsWith("/")) ? key + "/" : key;
    }

    private boolean isDirectory(String key, long size) {
        // Only a zero-size "/"-terminated key counts: "a/" of size 0 is a directory, "a/" of size
        // 5 or "a" of size 0 is not.
        return isDirectoryKey(key) && size == 0;
    }

    protected String toAbsoluteKey(String path) {
        return toAbsoluteKey(chroot, path);
    }

    /**
     * A null path is rejected. With no chroot, a leading "/" is stripped, because object keys are
     * relative to the bucket, e.g. "/a/b" becomes "a/b" and "/" the bucket root "".
     */
    private String toAbsoluteKey(String chroot, String path) {
        if (null == path) {
            throw new IllegalArgumentException("path muse be not empty");
        }
        if (null == chroot || chroot.isEmpty()) {
            return Paths.toAbsolutePath("", path);
        }
        return Paths.toAbsolutePath(chroot, path);
    }

    private String toRelativeKey(String absKey) {
        // Strips the chroot again so that views show paths as callers passed them in.
        if (null == chroot || chroot.isEmpty()) {
            return absKey;
        }
        return Paths.toRelativePath(chroot, absKey);
    }

    private FileView toView(String bucket, BucketStat stat) {
        // The root view uses the bucket's storage size as its length and the bucket name as its
        // group.
        return new FileView("/",
                stat.getStorageSize(),
                true,
                stat.getLastModifiedTime(),
                -1,
                DEFAULT_PERMISSIONS,
                null,
                bucket,
                null);
    }

    /**
     * Used for common prefixes from a listing, which carry only a key.
     */
    private FileView toView(String bucket, String key) {
        return new FileView(toRelativeKey(key),
                -1,
                true,
                -1,
                -1,
                DEFAULT_PERMISSIONS,
                null,
                null,
                null);
    }

    private FileView toView(String bucket, String key, ObjectMetadata metadata) {
        // The directory flag comes only from the key's shape; size plays no part here, unlike in
        // the summary view.
        boolean isObjectKey = isObjectKey(key);
        long length = metadata.getContentLength();
        long mtime = metadata.getLastModified().getTime();
        return new FileView(toRelativeKey(key),
                length,
                !isObjectKey,
                mtime,
                -1,
                DEFAULT_PERMISSIONS,
                null,
                bucket,
                null);
    }

    private FileView toView(OSSObjectSummary summary) {
        if (null != summary) {
            String key = summary.getKey();
            long size = summary.getSize();
            // Summaries built by statEntry or returned by a listing may have no time; -1 then
            // marks it unknown.
            long mtime = null != summary.getLastModified() ? summary.getLastModified().getTime() : -1;
            String owner = null != summary.getOwner() ? summary.getOwner().getDisplayName() : null;
            String group = summary.getBucketName();
            // An empty "/"-terminated key is a directory, as mkdirs and statEntry make them.
            return new FileView(toRelativeKey(key),
                    size,
                    isDirectory(key, size),
                    mtime,
                    mtime, // meaningless from oss, use mtime for default
                    DEFAULT_PERMISSIONS,
                    owner,
                    group,
                    null);
        }
        return null;
    }
}
