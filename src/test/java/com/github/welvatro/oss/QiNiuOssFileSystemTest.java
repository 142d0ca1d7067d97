package com.github.welvatro.oss;

import com.github.welvatro.FileSystem;
import com.github.welvatro.FileSystemTestBase;
import com.github.welvatro.FileView;
import com.github.welvatro.stubs.QiniuStubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class QiNiuOssFileSystemTest extends FileSystemTestBase {

    static QiniuStubServer qiniu;

    @BeforeAll
    static void startServer() throws Exception {
        qiniu = new QiniuStubServer("bucket");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(qiniu.proxyPort()));
        System.setProperty("javax.net.ssl.trustStore", QiniuStubServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", QiniuStubServer.KEY_STORE_PASSWORD);
    }

    @AfterAll
    static void stopServer() throws IOException {
        qiniu.close();
    }

    @Override
    protected FileSystem fileSystem() {
        return new QiNiuOssFileSystem(qiniu.endpoint(), "ak", "sk", "bucket", "chroot");
    }

    @Test
    void withoutChroot() throws IOException {
        write(fs, "plain/a", "abc");
        FileSystem bucket = new QiNiuOssFileSystem(qiniu.endpoint(), "ak", "sk", "bucket");
        FileView file = bucket.stat("/chroot/plain/a");
        assertEquals(3, file.getLength());
        assertTrue(Math.abs(System.currentTimeMillis() - file.getModificationTime()) < 86_400_000L);
        assertTrue(bucket.stat("/").isDirectory());
        assertTrue(paths(bucket.ls("/")).contains("chroot/"));
        assertTrue(bucket.stat("").isDirectory());
        assertThrows(IllegalArgumentException.class, () -> bucket.stat("a/../../x"));
        write(fs, "plain/b", "b");
        assertThrows(IOException.class, () -> fs.rename("plain/a", "plain/b"));
    }
}
