package com.google.firebase.ml.common;

/**
 * Stand-in for Firebase ML's exception (Firebase ML Vision is not served): a recogniser that could
 * not run.
 */
public class FirebaseMLException extends Exception {

    /**
     * Takes a cause, but unlike Firebase ML's exception it carries no status code for getCode.
     */
    public FirebaseMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
