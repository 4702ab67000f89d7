/*
 * Loads a small YAML tree and checks that ConfigStore.get returns a nested value and throws for
 * paths that do not exist.
 */
package io.embrace.android.gradle.swazzler.config;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ConfigStoreTest {

    @Test
    public void missingKeyIsConfigStoreException() throws Exception {

        final ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource("embrace:\n  libraries:\n    core:\n      group: g\n"));

        // Four keys descend through three maps to the plain string "g".
        assertEquals("g", configStore.get("embrace", "libraries", "core", "group"));
        // "volley" is absent under libraries. "id" asks for a key below the string "g", which is
        // not a map.
        for (String[] keys : new String[][]{{"embrace", "libraries", "volley"}, {"embrace", "libraries", "core", "group", "id"}}) {
            try {
                configStore.get(keys);
                fail(String.join(".", keys));
            } catch (ConfigStoreException expected) {
                // A key that is absent, or one below a plain value, is not there.
            }
        }

    }

}
