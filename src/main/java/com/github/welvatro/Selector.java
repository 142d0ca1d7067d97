/*
 * Callback for ls: returning CONTINUE or BREAK decides whether listing goes on.
 */
package com.github.welvatro;

public interface Selector {
    int CONTINUE = 0;

    int BREAK = 1;

    int select(FileView file);
}
