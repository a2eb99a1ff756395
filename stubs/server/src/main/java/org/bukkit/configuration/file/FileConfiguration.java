/*
 * Stand-in for Bukkit's FileConfiguration: nested maps read by dotted paths ("game.start-message").
 * getX(path) falls back to the defaults; getX(path, def) to def.
 */
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();
    protected FileConfiguration defaults;

    private Object find(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void put(String path, Object value) {
        Map<String, Object> node = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        node.put(keys[keys.length - 1], value);
    }

    public boolean isSet(String path) {
        return find(path) != null;
    }

    public String getString(String path) {
        Object value = find(path);
        if (value == null && defaults != null) {
            return defaults.getString(path);
        }
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = find(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        Object value = find(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = find(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /**
     * Accepts null here, which removes the defaults; Bukkit rejects null with an
     * IllegalArgumentException.
     */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.put(path, value);
    }
}
