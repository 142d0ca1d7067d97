/*
 * Declares path-based file operations, each able to throw IOException: lookups (exists, stat, ls),
 * directory creation, reading and writing streams, removal and rename. The second ls passes each
 * entry to a Selector instead of returning an array.
 */
package com.github.welvatro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Operations {

    boolean exists(String path) throws IOException;

    FileView stat(String path) throws IOException;

    FileView[] ls(String path) throws IOException;

    void ls(String path, Selector selector) throws IOException;

    boolean mkdirs(String path) throws IOException;

    InputStream open(String path) throws IOException;
    
    OutputStream create(String path, boolean overwrite) throws IOException;

    OutputStream create(String path, String mime, boolean overwrite) throws IOException;

    void rm(String path, boolean recurse) throws IOException;

    void rename(String src, String dst) throws IOException;

}
