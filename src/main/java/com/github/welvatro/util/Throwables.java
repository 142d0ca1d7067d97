package com.github.welvatro.util;

import java.io.IOException;

/**
 * 异常工具类。
 */
public abstract class Throwables {

    private Throwables() {
    }

    /**
     * 重新抛出异常，从不正常返回：IOException、非法参数与Error原样抛出，其余（如OSS SDK的运行时异常）包装为IOException。
     */
    public static <T> T rethrowIOException(Throwable ex) throws IOException {
        if (ex instanceof IOException) {
            throw (IOException) ex;
        }
        if (ex instanceof IllegalArgumentException) {
            throw (IllegalArgumentException) ex;
        }
        if (ex instanceof Error) {
            throw (Error) ex;
        }
        throw new IOException(ex);
    }
}
