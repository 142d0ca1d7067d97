package com.github.welvatro.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 监视关闭的输入流：被包装的流关闭之后，调用一次{@link #onClosed()}。
 */
public class MonitorInputStream extends FilterInputStream {

    private boolean closed;

    public MonitorInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            super.close();
        } finally {
            onClosed();
        }
    }

    /**
     * 流关闭后调用，只调用一次。
     */
    protected void onClosed() throws IOException {
    }
}
