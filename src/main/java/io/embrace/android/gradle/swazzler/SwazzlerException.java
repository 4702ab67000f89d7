/*
 * Unchecked plugin failure, so plugin code can throw it without declaring it.
 */
package io.embrace.android.gradle.swazzler;

/**
 * Failure of the swazzler plugin.
 */
public class SwazzlerException extends RuntimeException {

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }

}
