/* Stand-in for Bukkit's YamlConfiguration, read and written with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Throws on unreadable or malformed YAML, and on YAML whose top is not a map. */
    public void load(Reader reader) {
        Object data = new Yaml().load(reader);
        if (data != null && !(data instanceof Map)) {
            throw new IllegalArgumentException("Top level is not a map");
        }
        root = data == null ? new LinkedHashMap<>() : stringKeys((Map<?, ?>) data);
    }

    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            result.put(String.valueOf(entry.getKey()), value instanceof Map ? stringKeys((Map<?, ?>) value) : value);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> from, Map<String, Object> into) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object own = into.get(entry.getKey());
            if (own == null) {
                into.put(entry.getKey(), entry.getValue());
            } else if (own instanceof Map && entry.getValue() instanceof Map) {
                copyMissing((Map<String, Object>) entry.getValue(), (Map<String, Object>) own);
            }
        }
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults && defaults != null) {
            copyMissing(defaults.root, root);
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n")) {
                text.append("# ").append(line).append('\n');
            }
        }
        text.append(new Yaml(dumper).dump(root));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    /** A missing or broken file gives an empty configuration, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | RuntimeException e) {
            config.root = new LinkedHashMap<>();
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (RuntimeException e) {
            config.root = new LinkedHashMap<>();
        }
        return config;
    }
}
