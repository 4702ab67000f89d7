/*
 * Holds configuration as nested maps under string keys and reads single values by a path of keys.
 * Sources are loaded into the top level, and get walks one map per key, failing with a checked
 * exception on the first step that does not exist.
 */
package io.embrace.android.gradle.swazzler.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Nested configuration values, read by their path of keys.
 */
public class ConfigStore {

    /* Top level values. */
    final Map<String, Object> values = new HashMap<>();

    /**
     * Loads the values of a source, replacing top level values of the same key.
     *
     * @param source Config source.
     */
    public void load(YamlConfigStoreSource source) {
        // Only top level keys are replaced, not merged: a second source with an "embrace" key
        // replaces the whole earlier "embrace" map.
        this.values.putAll(source.values);
    }

    /**
     * @param keys Path of keys through the nested maps.
     * @return Value at the path.
     * @throws ConfigStoreException When a key on the path is not there.
     */
    public Object get(String... keys) throws ConfigStoreException {

        // With no keys, the loop does not run and the root map itself is returned.
        Object value = this.values;

        for (String key : keys) {
            // containsKey, rather than a null check, lets a key that is present with a null value
            // return null. A value that is not a map, such as the string at "core.group", ends the
            // walk with this exception.
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(key)) {
                throw new ConfigStoreException("Config key not found: " + String.join(".", keys));
            }
            value = ((Map<?, ?>) value).get(key);
        }

        return value;

    }

}
