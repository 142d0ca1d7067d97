package com.github.welvatro.hdfs;

import com.github.welvatro.FileSystem;
import com.github.welvatro.FileSystemTestBase;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import static org.junit.jupiter.api.Assertions.*;

class HdfsFileSystemTest extends FileSystemTestBase {

    static MiniDFSCluster cluster;

    @BeforeAll
    static void startCluster() throws IOException {
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File("target/hdfs").getAbsolutePath());
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        cluster.waitActive();
    }

    @AfterAll
    static void stopCluster() {
        cluster.shutdown(true);
    }

    @Override
    protected FileSystem fileSystem() {
        return new HdfsFileSystem(URI.create("hdfs://localhost:" + cluster.getNameNodePort() + "/")) {
            @Override
            protected org.apache.hadoop.fs.FileSystem connect() throws IOException {
                connects++;
                return super.connect();
            }

            @Override
            protected void disconnect(org.apache.hadoop.fs.FileSystem fs) {
                disconnects++;
                super.disconnect(fs);
            }
        };
    }

    @Test
    void renameOntoAMissingParentFails() throws IOException {
        write(fs, "hdfs/a", "a");
        assertThrows(IOException.class, () -> fs.rename("hdfs/a", "nowhere/b"));
    }

    @Test
    void callWhileAStreamIsOpen() throws IOException {
        write(fs, "hdfs/open", "x");
        try (InputStream in = fs.open("hdfs/open")) {
            assertTrue(fs.exists("hdfs/open"));
            assertEquals('x', in.read());
        }
    }
}
