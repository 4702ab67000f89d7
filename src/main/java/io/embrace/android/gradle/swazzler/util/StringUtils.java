/*
 * String checks that treat null as a valid input.
 */
package io.embrace.android.gradle.swazzler.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @param value String to check.
     * @return Value is null, empty or whitespace only.
     */
    public static boolean isBlank(String value) {
        // The null check short-circuits before trim. trim strips characters up to the space, so "
        // \t" counts as blank.
        return value == null || value.trim().isEmpty();
    }

}
