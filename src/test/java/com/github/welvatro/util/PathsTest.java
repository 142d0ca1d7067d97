package com.github.welvatro.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PathsTest {

    @Test
    void absolutePathsStayUnderTheRoot() {
        assertEquals("/data/a/b", Paths.toAbsolutePath("/data", "a/./b"));
        assertEquals("/data/a", Paths.toAbsolutePath("/data", "/a"));
        assertEquals("/data", Paths.toAbsolutePath("/data", "/"));
        assertEquals("/data", Paths.toAbsolutePath("/data", ".."));
        assertEquals("/data/etc", Paths.toAbsolutePath("/data", "/data/../etc"));
        assertEquals("/data/data2/x", Paths.toAbsolutePath("/data", "/data2/x"));
        assertEquals("sub/a", Paths.toAbsolutePath("sub", "/a"));
        assertEquals("/a/b", Paths.toAbsolutePath(null, "a/b"));
    }

    @Test
    void pathsUnderTheRootAreKept() {
        assertEquals("/data/x/y", Paths.toAbsolutePath("/data", "/data/x/y"));
        assertEquals("/data/x", Paths.toAbsolutePath("/data/", "/data/x"));
    }

    @Test
    void climbingAboveTheStartIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> Paths.toAbsolutePath("/data", "../x"));
        assertThrows(IllegalArgumentException.class, () -> Paths.toAbsolutePath("/data", "a/../../x"));
        assertThrows(IllegalArgumentException.class, () -> Paths.toAbsolutePath(null, "../x"));
    }

    @Test
    void relativePaths() {
        assertEquals("a/b", Paths.toRelativePath("/data", "/data/a/b"));
        assertEquals("/", Paths.toRelativePath("/data", "/data"));
        assertEquals("a/b", Paths.toRelativePath("/a/b", "/"));
        assertEquals("/x", Paths.toRelativePath(null, "/x"));
        assertEquals("data/x", Paths.toRelativePath("/data", Paths.toAbsolutePath("/data", "data/x")));
    }
}
