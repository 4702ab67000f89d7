/*
 * Reads a resource from the plugin's class path as UTF-8 text.
 */
package io.embrace.android.gradle.swazzler.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @param path Absolute path of a resource on the plugin's class path.
     * @return Text of the resource.
     */
    public static String readFileFromResources(String path) throws IOException {

        // The path is resolved against the class loader's root when it starts with "/", and
        // otherwise against this class's package.
        final InputStream in = FileUtils.class.getResourceAsStream(path);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // Lines are joined with "\n", so "\r\n" endings become "\n" and a final line break is
            // dropped.
            return reader.lines().collect(Collectors.joining("\n"));
        }

    }

}
