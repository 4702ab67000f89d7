/*
 * Checked exception that carries the underlying cause of a dependency setup failure.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

/**
 * Failure to set up dependency management.
 */
public class DependencyException extends Exception {

    public DependencyException(String message, Throwable cause) {
        super(message, cause);
    }

}
