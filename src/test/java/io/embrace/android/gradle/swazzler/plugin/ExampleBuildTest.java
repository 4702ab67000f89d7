/*
 * Runs a real Gradle build of the example app and checks two things: the plugin's libraries appear
 * in the dependency report, and the transformed MainActivity class calls the OkHttp3 hook in place
 * of the builder's own build method.
 */
package io.embrace.android.gradle.swazzler.plugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Builds the example app through Gradle, with the plugin jar applied by id. Needs the stand-in SDK
 * that stubs/setup.sh lays.
 */
public class ExampleBuildTest {

    /**
     * Merges stderr into stdout, and reads all output before waitFor so a full pipe cannot block
     * the process. A nonzero exit fails the test with the output as its message.
     */
    static String run(String... command) throws Exception {
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().collect(Collectors.joining("\n"));
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void exampleBuildAddsLibrariesAndSwazzlesBuildCall() throws Exception {

        // --no-daemon keeps each run in a fresh Gradle process. The dependencies task prints the
        // compile configuration, so added libraries show up in the output.
        final String build = run("gradle", "--no-daemon", "-p", "example", "clean", "assembleDebug",
                "dependencies", "--configuration", "compile");

        assertTrue(build, build.contains(":transformClassesWithSwazzleForDebug"));
        assertTrue(build, build.contains(SwazzlerPluginTest.CORE));
        assertTrue(build, build.contains(SwazzlerPluginTest.OKHTTP3));

        final Path mainActivity;
        // The folder is the transform's debug output, named after the transform's "swazzle" name.
        try (Stream<Path> files = Files.walk(Paths.get("example/build/intermediates/transforms/swazzle/debug"))) {
            mainActivity = files.filter(file -> file.endsWith("MainActivity.class")).findFirst().get();
        }
        final String code = run("javap", "-c", mainActivity.toString());

        // (?s) lets .* span the lines of javap output. The descriptor shows the builder passed as
        // the hook's first argument.
        assertTrue(code, code.matches("(?s).*invokestatic +#\\d+ +// Method io/embrace/android/okhttp3/OkHttp3Hooks\\.build"
                + ":\\(Lokhttp3/OkHttpClient\\$Builder;\\)Lokhttp3/OkHttpClient;.*"));
        // Any Builder.build reference left in the disassembly would mean a call was not replaced.
        assertFalse(code, code.contains("okhttp3/OkHttpClient$Builder.build"));

    }

}
