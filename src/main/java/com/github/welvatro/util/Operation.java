/*
 * A single IO step that takes an input and returns a result.
 */
package com.github.welvatro.util;

import java.io.IOException;

/**
 * 对IO操作一般的抽象。
 */
public interface Operation<T, R> {
    
    public R execute(T t) throws IOException;
}
