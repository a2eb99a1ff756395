/* Stand-in for YukiNoaAPI's IConfig: YAML files under a plug-in's data folder. */
package pers.tany.yukinoaapi.interfacepart.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public interface IConfig {
    private static File file(JavaPlugin plugin, String dir, String fileName) {
        return new File(dir.isEmpty() ? plugin.getDataFolder() : new File(plugin.getDataFolder(), dir), fileName);
    }

    /** Reads dir/name.yml; null when the file is missing or not valid YAML. */
    static YamlConfiguration loadConfig(JavaPlugin plugin, String dir, String name) {
        File file = file(plugin, dir, name + ".yml");
        if (!file.isFile()) {
            return null;
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
            return config;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static void saveConfig(JavaPlugin plugin, YamlConfiguration config, String dir, String name) {
        try {
            config.save(file(plugin, dir, name + ".yml"));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save " + name + ".yml: " + e);
        }
    }

    static void createDir(JavaPlugin plugin, String dir) {
        file(plugin, dir, "").mkdirs();
    }

    /** Copies dir/fileName out of the plug-in jar; true when it wrote the file. */
    static boolean createResource(JavaPlugin plugin, String dir, String fileName, boolean replace) {
        File file = file(plugin, dir, fileName);
        if (file.exists() && !replace) {
            return false;
        }
        try (InputStream in = plugin.getResource(dir.isEmpty() ? fileName : dir + "/" + fileName)) {
            if (in == null) {
                return false;
            }
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write " + fileName + ": " + e);
            return false;
        }
    }
}
