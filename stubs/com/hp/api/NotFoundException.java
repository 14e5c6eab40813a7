/*
 * Stand-in for the controller platform's "not found" failure.
 */
package com.hp.api;

public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
