// Stand-in for Paper's API: a configuration read from a YAML file.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class FileConfiguration implements ConfigurationSection {
    private final Map<?, ?> root;

    /**
     * Wraps a ready nested map; Bukkit's FileConfiguration is abstract and loads YAML.
     */
    public FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    @Override
    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }
}
