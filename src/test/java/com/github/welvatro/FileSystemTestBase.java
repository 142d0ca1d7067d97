package com.github.welvatro;

import com.github.welvatro.oss.OssFileSystem;
import com.github.welvatro.support.SessionBasedFileSystem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs every backend must do, through the facade; a subclass only supplies its file system.
 * Session backends count their connects and disconnects in the two fields below.
 */
public abstract class FileSystemTestBase {

    protected FileSystem fs;

    protected int connects, disconnects;

    protected abstract FileSystem fileSystem() throws Exception;

    @BeforeEach
    void setUp() throws Exception {
        fs = fileSystem();
    }

    protected void write(Operations ops, String path, String text) throws IOException {
        try (OutputStream out = ops.create(path, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    protected String read(String path) throws IOException {
        try (InputStream in = fs.open(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; 0 <= (n = in.read(buffer)); ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static String relative(String path) {
        return path.replaceFirst("^/", "").replaceFirst("/$", "");
    }

    protected static Set<String> paths(FileView[] views) {
        Set<String> paths = new TreeSet<>();
        for (FileView view : views) {
            paths.add(relative(view.getPath()) + (view.isDirectory() ? "/" : ""));
        }
        return paths;
    }

    @Test
    void lookUp() throws IOException {
        write(fs, "look/a.txt", "hello");
        FileView file = fs.stat("look/a.txt");
        assertEquals("look/a.txt", relative(file.getPath()));
        assertEquals(5, file.getLength());
        assertFalse(file.isDirectory());
        assertTrue(fs.stat("look").isDirectory());
        assertTrue(fs.exists(file.getPath()));
        assertNull(fs.stat("look/missing"));
        assertFalse(fs.exists("look/missing"));
    }

    @Test
    void list() throws IOException {
        write(fs, "list/a", "1");
        write(fs, "list/sub/b", "2");
        Set<String> expected = Set.of("list/a", "list/sub/");
        assertEquals(expected, paths(fs.ls("list")));
        assertEquals(Set.of("list/sub/b"), paths(fs.ls("list/sub/b")));
        for (FileView view : fs.ls("list")) {
            assertEquals(view.isDirectory(), fs.stat(view.getPath()).isDirectory());
        }
        List<FileView> seen = new ArrayList<>();
        fs.ls("list", view -> seen.add(view) ? Selector.CONTINUE : Selector.BREAK);
        assertEquals(expected, paths(seen.toArray(new FileView[0])));
        seen.clear();
        fs.ls("list", view -> seen.add(view) ? Selector.BREAK : Selector.CONTINUE);
        assertEquals(1, seen.size());
    }

    @Test
    void makeDirectories() throws IOException {
        assertTrue(fs.mkdirs("mk/x/y"));
        assertTrue(fs.stat("mk/x/y").isDirectory());
        assertTrue(fs.mkdirs("mk/x"));
        write(fs, "mk/f", "f");
        // the object stores' mkdirs doesn't check for a file in the way
        if (!(fs instanceof OssFileSystem)) {
            assertThrows(IOException.class, () -> fs.mkdirs("mk/f"));
        }
    }

    @Test
    void create() throws IOException {
        write(fs, "w/deep/a", "first");
        assertThrows(IOException.class, () -> fs.create("w/deep/a", false).close());
        try (OutputStream out = fs.create("w/deep/a", "text/plain", true)) {
            out.write("second".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("second", read("w/deep/a"));
        assertEquals(connects, disconnects);
    }

    @Test
    void open() throws IOException {
        write(fs, "r/a", "content");
        for (int i = 0; i < 3; i++) {
            assertEquals("content", read("r/a"));
        }
        assertEquals(connects, disconnects);
        assertNull(fs.open("r/missing"));
        assertThrows(IOException.class, () -> fs.open("r").close());
        assertEquals(connects, disconnects);
    }

    @Test
    void remove() throws IOException {
        write(fs, "rm/tree/a/b", "b");
        write(fs, "rm/f", "f");
        fs.mkdirs("rm/empty");
        fs.rm("rm/f", false);
        assertFalse(fs.exists("rm/f"));
        assertThrows(IOException.class, () -> fs.rm("rm/tree", false));
        assertEquals("b", read("rm/tree/a/b"));
        fs.rm("rm/empty", false);
        assertFalse(fs.exists("rm/empty"));
        fs.rm("rm/tree", true);
        assertFalse(fs.exists("rm/tree/a/b"));
        assertFalse(fs.exists("rm/tree"));
        fs.rm("rm/missing", false);
    }

    @Test
    void rename() throws IOException {
        write(fs, "ren/a", "moved");
        fs.rename("ren/a", "ren/b");
        assertEquals("moved", read("ren/b"));
        assertFalse(fs.exists("ren/a"));
        // the object stores' rename moves single objects only
        if (!(fs instanceof OssFileSystem)) {
            fs.rename("ren", "ren2");
            assertEquals("moved", read("ren2/b"));
            assertFalse(fs.exists("ren"));
        }
    }

    @Test
    void execute() throws IOException {
        int before = connects;
        int count = fs.execute(ops -> {
            write(ops, "batch.txt", "b");
            ops.mkdirs("batch");
            write(ops, "batch/c", "c");
            return ops.ls("batch").length + (ops.exists("batch.txt") ? 1 : 0);
        });
        assertEquals(2, count);
        assertEquals(fs instanceof SessionBasedFileSystem ? before + 1 : before, connects);
        assertEquals(connects, disconnects);
    }

    @Test
    void confinement() throws IOException {
        assertThrows(IllegalArgumentException.class, () -> fs.stat("../x"));
        assertThrows(IllegalArgumentException.class, () -> fs.create("a/../../x", true));
        assertThrows(IllegalArgumentException.class, () -> fs.open("../x"));
        write(fs, "jail/a", "a");
        assertEquals("a", read("/jail/../jail/a"));
        assertEquals(Set.of("jail/a"), paths(fs.ls("/jail")));
    }
}
