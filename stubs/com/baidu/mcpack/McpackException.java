/*
 * STAND-IN: the maker's mcpack library can't be had; this is a small replacement written for
 * this project (see README, "stubs/").
 */
package com.baidu.mcpack;

/**
 * Thrown when a tree can't be encoded or bytes are not a well-formed mcpack body.
 */
public class McpackException extends Exception {
    private static final long serialVersionUID = 1L;

    public McpackException(String message) {
        super(message);
    }

    public McpackException(Throwable cause) {
        super(cause);
    }
}
