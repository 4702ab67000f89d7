/*
 * Parses YAML text with SnakeYAML into maps that ConfigStore loads and walks.
 */
package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Config store values parsed from YAML text.
 */
public class YamlConfigStoreSource {

    /* Parsed values. */
    final Map<String, Object> values;

    /**
     * @param yaml YAML text whose top level is a map.
     */
    public YamlConfigStoreSource(String yaml) {
        // Nested YAML mappings come back as maps, and these are what ConfigStore.get steps
        // through.
        this.values = new Yaml().load(yaml);
    }

}
