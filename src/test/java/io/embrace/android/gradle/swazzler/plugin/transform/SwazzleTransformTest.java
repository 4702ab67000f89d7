/*
 * Rewrites a small compiled class with two listed calls and loads the result. It then runs the
 * class to show that the listed calls reach the hooks while the unlisted call does not.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SwazzleTransformTest {

    /* Calls a listed instance method, a listed static method and an unlisted one. */
    public static class Caller {
        public static String call(StringBuilder builder) {
            // Unchanged, this returns "ba" + "ff" + "1".
            return builder.reverse().toString() + Integer.toHexString(255) + String.valueOf(1);
        }
    }

    public static class Hooks {
        public static StringBuilder reverse(StringBuilder builder) {
            // Appends instead of reversing, so a redirected call is visible in the result.
            return builder.append('!');
        }

        public static String toHexString(int value) {
            return "#" + value;
        }
    }

    /* Defines a class from the given bytes, ahead of its parent. */
    static class Loader extends ClassLoader {
        Loader() {
            super(SwazzleTransformTest.class.getClassLoader());
        }

        Class<?> define(byte[] classFile) {
            // Passing a null name lets defineClass take the name from the class bytes. References
            // to Hooks resolve through the parent loader.
            return defineClass(null, classFile, 0, classFile.length);
        }
    }

    @Test
    public void listedCallsBecomeHookStaticCalls() throws Exception {

        // The hook owner must use the internal name with slashes, matching the owner names ASM
        // reports.
        final String hooks = Hooks.class.getName().replace('.', '/');
        final ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource("embrace:\n  swazzle:\n"
                + "    java/lang/StringBuilder.reverse: " + hooks + ".reverse\n"
                + "    java/lang/Integer.toHexString: " + hooks + ".toHexString\n"));

        // Reads Caller's compiled bytes from the test class path, next to this class.
        final byte[] classFile = Files.readAllBytes(Paths.get(Caller.class.getResource("SwazzleTransformTest$Caller.class").toURI()));
        final byte[] swazzled = new SwazzleTransform(configStore, null).swazzle(classFile);
        final Class<?> caller = new Loader().define(swazzled);

        // "ab" goes through the reverse hook and becomes "ab!". 255 goes through the toHexString
        // hook and becomes "#255". String.valueOf(1) is not listed and stays "1", giving
        // "ab!#2551".
        assertEquals("ab!#2551", caller.getMethod("call", StringBuilder.class).invoke(null, new StringBuilder("ab")));

    }

}
