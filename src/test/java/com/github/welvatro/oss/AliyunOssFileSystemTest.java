package com.github.welvatro.oss;

import com.aliyun.oss.common.comm.IdleConnectionReaper;
import com.github.welvatro.FileSystem;
import com.github.welvatro.FileSystemTestBase;
import com.github.welvatro.FileView;
import com.github.welvatro.stubs.OssStubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class AliyunOssFileSystemTest extends FileSystemTestBase {

    static OssStubServer oss;

    @BeforeAll
    static void startServer() throws IOException {
        oss = new OssStubServer();
    }

    @AfterAll
    static void stopServer() {
        oss.close();
    }

    @Override
    protected FileSystem fileSystem() {
        return new AliyunOssFileSystem(oss.endpoint(), "id", "secret", "bucket", "/chroot");
    }

    @Test
    void bucketRootWithoutChroot() throws IOException {
        write(fs, "root/a", "abc");
        FileSystem bucket = new AliyunOssFileSystem(oss.endpoint(), "id", "secret", "bucket");
        FileView root = bucket.stat("");
        assertTrue(root.isDirectory());
        assertTrue(3 <= root.getLength());
        assertEquals(3, bucket.stat("/chroot/root/a").getLength());
        assertTrue(bucket.stat("/").isDirectory());
        assertTrue(paths(bucket.ls("/")).contains("chroot/"));
        assertThrows(IllegalArgumentException.class, () -> bucket.stat("a/../../x"));
    }

    @Test
    void callsShareOneClient() throws IOException {
        write(fs, "client/a", "a");
        int clients = IdleConnectionReaper.size();
        fs.stat("client/a");
        fs.ls("client");
        assertEquals(clients, IdleConnectionReaper.size());
    }
}
