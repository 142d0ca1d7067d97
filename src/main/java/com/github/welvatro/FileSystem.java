/*
 * Adds execute, which runs one Operation over these Operations and returns its result.
 */
package com.github.welvatro;

import com.github.welvatro.util.Operation;

import java.io.IOException;

public interface FileSystem extends Operations {

    <R> R execute(Operation<Operations, R> operation) throws IOException;

}
