/*
 * Checked exception, so every caller of ConfigStore.get must handle or declare a missing key.
 */
package io.embrace.android.gradle.swazzler.config;

/**
 * A config store value that could not be read.
 */
public class ConfigStoreException extends Exception {

    public ConfigStoreException(String message) {
        super(message);
    }

}
