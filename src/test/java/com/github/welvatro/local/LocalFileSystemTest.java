package com.github.welvatro.local;

import com.github.welvatro.FileSystem;
import com.github.welvatro.FileSystemTestBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LocalFileSystemTest extends FileSystemTestBase {

    @TempDir
    Path root;

    @Override
    protected FileSystem fileSystem() {
        return new LocalFileSystem(root.resolve("chroot").toString());
    }

    @Test
    void withoutChroot() throws IOException {
        FileSystem plain = new LocalFileSystem();
        String dir = root.resolve("plain").toString();
        write(plain, dir + "/a", "a");
        assertEquals(dir + "/a", plain.ls(dir)[0].getPath());
        assertEquals(1, plain.stat(dir + "/a").getLength());
    }

    @Test
    void relativeLinkTarget() throws IOException {
        write(fs, "links/t", "t");
        Files.createSymbolicLink(root.resolve("chroot/links/l"), Path.of("t"));
        assertEquals("links/t", fs.stat("links/l").getSymlink());
    }
}
