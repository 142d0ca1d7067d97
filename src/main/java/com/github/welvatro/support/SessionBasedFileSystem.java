/*
 * Runs each file system call inside a session: it takes one from connect, passes it to the
 * matching abstract method, and releases it with disconnect in a finally block. Calls that return
 * a stream keep the session until the caller closes that stream, and release it at once if no
 * stream results. execute instead binds one SessionOperations to a single session, so several
 * steps can share it, and disconnects after the operation ends. Subclasses supply connect,
 * disconnect and the per-session primitives.
 */
package com.github.welvatro.support;

import com.github.welvatro.FileSystem;
import com.github.welvatro.FileView;
import com.github.welvatro.Operations;
import com.github.welvatro.Selector;
import com.github.welvatro.util.MonitorInputStream;
import com.github.welvatro.util.Operation;
import com.github.welvatro.util.Throwables;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 一个支持连接（或会话）的、抽象的文件系统基类。
 * <p>
 * 默认的基类实现中，所有需要操作FS的方法均会先获取一个会话，完成工作后再释放会话，
 * 实现了自动获取与释放会话的功能。工作在文件流上的操作，则在流关闭后，才自动释放会话。
 * 
 * @param <S> 会话类
 */
public abstract class SessionBasedFileSystem<S> implements FileSystem {
    
    public SessionBasedFileSystem() {
    }

    @Override
    public boolean exists(String path) throws IOException {
        // Each call opens and releases its own session through stat, and a null FileView counts as
        // a missing path.
        return null != stat(path);
    }

    @Override
    public FileView stat(String path) throws IOException {
        // connect sits outside the try, so a failed connect never reaches disconnect with no
        // session to release.
        S session = connect();
        try {
            return stat(session, path);
        } finally {
            disconnect(session);
        }
    }

    @Override
    public FileView[] ls(String path) throws IOException {
        S session = connect();
        try {
            return ls(session, path);
        } finally {
            disconnect(session);
        }
    }
    
    @Override
    public void ls(String path, Selector selector) throws IOException {
        S session = connect();
        try {
            ls(session, path, selector);
        } finally {
            disconnect(session);
        }
    }

    @Override
    public boolean mkdirs(String path) throws IOException {
        S session = connect();
        try {
            return mkdirs(session, path);
        } finally {
            disconnect(session);
        }
    }

    @Override
    public void rm(final String path, final boolean recursion) throws IOException {
        S session = connect();
        try {
            rm(session, path, recursion);
        } finally {
            disconnect(session);
        }
    }

    @Override
    public void rename(final String src, final String dst) throws IOException {
        S session = connect();
        try {
            rename(session, src, dst);
        } finally {
            disconnect(session);
        }
    }

    @Override
    public InputStream open(String path) throws IOException {
        // The session must outlive this method, so it cannot be released in a finally block as in
        // stat.
        S session = connect();
        try {
            InputStream in = open(session, path);
            // A missing file gives null, and no stream is left to release the session later.
            if (null == in) {
                disconnect(session);
                return null;
            }
            // The wrapper releases the session from its onClosed hook, so the session stays open
            // until the caller closes the stream.
            return new MonitorInputStream(in) {
                @Override
                protected void onClosed() throws IOException {
                    disconnect(session);
                }
            };
        } catch(Throwable ex) {
            // Any failure, including an unchecked one from open or from building the wrapper,
            // releases the session before the error is passed on.
            disconnect(session);
            // The rethrow call does not return normally; the return only satisfies the
            // compiler.
            return Throwables.rethrowIOException(ex);
        }
    }

    @Override
    public OutputStream create(String path, boolean override) throws IOException {
        // Passes a null MIME type and leaves the type to the write implementation.
        return create(path, null, override);
    }

    @Override
    public OutputStream create(final String path, String mime, boolean override) throws IOException {
        S session = connect();
        try {
            // close runs super.close first and disconnects in finally, so the session is released
            // even when flushing or closing the underlying stream throws.
            final DataOutputStream out = new DataOutputStream(write(session, path, mime, override)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        disconnect(session);
                    }
                }                
            };
            return out;
        } catch (Throwable ex) {
            // If write throws, no stream exists whose close could release the session, so it is
            // released here.
            disconnect(session);
            return Throwables.rethrowIOException(ex);
        }
    }
    
    @Override
    public <R> R execute(final Operation<Operations, R> operation) throws IOException {
        S session = connect();
        // One session backs every call the operation makes. Streams obtained through these
        // operations do not release it on close, and execute releases it once the operation
        // returns or throws.
        SessionOperations operations = new SessionOperations(session);
        try {
            return operation.execute(operations);
        } finally {
            disconnect(session);
        }        
    }

    /**
     * 取得文件系统操作的会话对象。
     */
    protected abstract S connect() throws IOException;

    /**
     * 释放文件系统会话。
     */
    protected abstract void disconnect(final S session);

    /**
     * Both exists methods read a null result as a missing path.
     */
    protected abstract FileView stat(S session, String path) throws IOException;

    /**
     * 列出指定路径下的所有文件或目录。
     *
     * @param path 父路径。
     * @return 指定路径下的文件或目录。
     * @throws IOException
     */
    protected abstract FileView[] ls(S session, String path)
            throws IOException;
    
    /**
     * 列出指定路径下的所有文件或目录。
     *
     * @param path 父路径。
     * @param selector 元素选择器。
     * @throws IOException
     */
    protected abstract void ls(S session, String path, Selector selector) throws IOException;

    /**
     * 创建目录。
     *
     * @param path 要创建的目录路径。
     * 
     * @return 是否成功创建路径。
     * 
     * @throws IOException
     */
    protected abstract boolean mkdirs(S session, String path) throws IOException;

    /**
     * The recursion flag arrives unchanged from the public rm.
     */
    protected abstract void rm(S session, String path, boolean recursion) throws IOException;
    
    protected abstract void rename(S session, final String src, final String dst) throws IOException;

    /**
     * 读取路径下的数据。
     *
     * @param path 文件路径。
     */
    protected abstract InputStream open(S session, String path)
            throws IOException;

    /**
     * 写入一个路径下的文件中。
     * 
     * @param path 文件路径。
     * @param mime 文件的MIME。
     * @param override 目标路径下相同的文件是否可被重写。
     * 
     * @throws IOException
     */
    protected abstract OutputStream write(S session, String path, String mime, boolean override) throws IOException;
    
    //~ Nested Types ==================================================================================================

    protected class SessionOperations implements Operations {
        /**
         * Lives for one execute call, and execute, not this class, disconnects it.
         */
        private final S session;
        
        protected SessionOperations(S session) {
            this.session = session;
        }

        @Override
        public boolean exists(String path) throws IOException {
            // Resolves to this class's stat, so the check reuses the shared session instead of
            // opening a new one.
            return null != stat(path);
        }

        @Override
        public FileView stat(String path) throws IOException {
            return SessionBasedFileSystem.this.stat(session, path);
        }        
        
        @Override
        public FileView[] ls(String path) throws IOException {
            return SessionBasedFileSystem.this.ls(session, path);
        }
        
        @Override
        public void ls(String path, Selector selector) throws IOException {
            SessionBasedFileSystem.this.ls(session, path, selector);
        }
        
        @Override
        public boolean mkdirs(String path) throws IOException {
            return SessionBasedFileSystem.this.mkdirs(session, path);
        }
        
        @Override
        public void rm(String path, boolean recursion) throws IOException {
            SessionBasedFileSystem.this.rm(session, path, recursion);
        }

        @Override
        public void rename(final String src, final String dst) throws IOException {
            SessionBasedFileSystem.this.rename(session, src, dst);
        }
        
        @Override
        public InputStream open(String path) throws IOException {
            // Returned unwrapped, so closing it leaves the session open for the rest of the
            // operation.
            return SessionBasedFileSystem.this.open(session, path);
        }

        @Override
        public OutputStream create(String path, boolean override) throws IOException {
            // The unqualified call resolves to the inner create, so this write also uses the
            // shared session.
            return create(path, null, override);
        }

        @Override
        public OutputStream create(String path, String mime, boolean override) throws IOException {
            // Calls write directly because the outer create would connect a separate session.
            return SessionBasedFileSystem.this.write(session, path, mime, override);
        }        
    }
}
