/*
 * Stand-in for the user-directory client's failure: the directory cannot be reached or
 * refuses the account.
 */
package com.hp.udlast.user;

public class ConnectionFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectionFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
