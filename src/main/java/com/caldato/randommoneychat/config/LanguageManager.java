/*
 * Prepares and serves localized messages. loadLanguage first refreshes config.yml and the language
 * files in the data folder when the stored major version differs from the plugin's, and extracts
 * any language file still missing. It then picks the language from the config's Language key,
 * either as given or detected from the system locale. The chosen file is loaded with an English
 * fallback and then an empty one. The bundled English file is attached as defaults so keys absent
 * from the chosen file still resolve. The getMessage overloads look up keys and substitute {name}
 * placeholders.
 */
package com.caldato.randommoneychat.config;

import com.caldato.randommoneychat.RandomMoneyChat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
* 语言管理器
*/
public class LanguageManager {

  private final RandomMoneyChat plugin;
  private String currentLanguage;
  private FileConfiguration langConfig;
  private static final String DEFAULT_LANGUAGE = "en_us";
  /**
   * These are the files extracted from the jar. Language values are not limited to this list: any
   * file present in lang/ can be loaded.
   */
  private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en_us", "zh_cn");

  public LanguageManager(RandomMoneyChat plugin) {
    this.plugin = plugin;
  }

  public void loadLanguage() {
    // Must run before plugin.getConfig() is read below, since it may create or overwrite the
    // config.yml that the Language key comes from.
    handleConfigVersion();
    ensureAllLanguageFiles();

    String configLang = plugin.getConfig().getString("Language", "en_us");

    if ("default".equalsIgnoreCase(configLang)) {
      currentLanguage = detectSystemLanguage();
      plugin.getServer().getConsoleSender().sendMessage(
        "§7[§6RandomMoneyChat§7] §7Auto-detected system language: §b" + currentLanguage);
    } else {
      // Lowercased so a value like ZH_CN matches the file zh_cn.yml.
      currentLanguage = configLang.toLowerCase();
    }

    YamlConfiguration targetLangConfig = IConfig.loadConfig(plugin, "lang", currentLanguage);

    // A two-step fallback: the requested file, then en_us. If both fail, an empty configuration
    // makes getMessage return missing-key markers instead of failing.
    if (targetLangConfig == null) {
      plugin.getServer().getConsoleSender().sendMessage(
        "§e[RandomMoneyChat] Failed to load language file '" + currentLanguage + "', using default");
      currentLanguage = DEFAULT_LANGUAGE;
      targetLangConfig = IConfig.loadConfig(plugin, "lang", DEFAULT_LANGUAGE);
    }

    if (targetLangConfig == null) {
      plugin.getServer().getConsoleSender().sendMessage(
        "§c[RandomMoneyChat] Failed to load language file, using empty config");
      langConfig = new YamlConfiguration();
      return;
    }

    langConfig = targetLangConfig;

    try {
      // The defaults come from the copy inside the jar, not the data folder, so edited or outdated
      // files on disk still resolve keys they lack.
      java.io.InputStream defStream = plugin.getResource("lang/en_us.yml");
      if (defStream != null) {
        FileConfiguration defConfig =
          YamlConfiguration.loadConfiguration(
            new java.io.InputStreamReader(defStream, StandardCharsets.UTF_8));
        langConfig.setDefaults(defConfig);
        defStream.close();
      }
    } catch (Exception e) {
      plugin.getServer().getConsoleSender().sendMessage(
        "§e[RandomMoneyChat] Failed to load default language fallback: " + e.getMessage());
    }

    Map<String, String> placeholders = new HashMap<>();
    placeholders.put("lang", currentLanguage);
    plugin.getServer().getConsoleSender().sendMessage(getMessage("config.language-loaded", placeholders));
  }

  private void ensureAllLanguageFiles() {
    IConfig.createDir(plugin, "lang");

    List<String> createdFiles = new ArrayList<>();
    List<String> skippedFiles = new ArrayList<>();

    for (String langCode : SUPPORTED_LANGUAGES) {
      String fileName = langCode + ".yml";
      java.io.File langFile = new java.io.File(plugin.getDataFolder(), "lang/" + fileName);

      // Existing files are left untouched here. A false result from createResource is reported as
      // the resource not being in the jar.
      if (!langFile.exists()) {
        boolean created = IConfig.createResource(plugin, "lang", fileName, false);
        if (created) {
          createdFiles.add(fileName);
        } else {
          skippedFiles.add(fileName);
        }
      }
    }

    if (!createdFiles.isEmpty()) {
      plugin.getServer().getConsoleSender().sendMessage(
        "§a[RandomMoneyChat] Created language files: §b" + String.join(", ", createdFiles));
    }

    if (!skippedFiles.isEmpty()) {
      plugin.getServer().getConsoleSender().sendMessage(
        "§e[RandomMoneyChat] Skipped (not in jar): §7" + String.join(", ", skippedFiles));
    }
  }

  private String detectSystemLanguage() {
    Locale systemLocale = Locale.getDefault();
    String language = systemLocale.getLanguage().toLowerCase();
    String country = systemLocale.getCountry().toLowerCase();

    // Tries the exact locale first, then fixed variants. For a zh_TW locale it looks for zh_tw,
    // zh_zh, zh_cn, zh_us and zh_gb in turn and returns the first file that exists, otherwise
    // en_us. An empty country gives a code like en_, which simply finds no file.
    String langCode = language + "_" + country;

    java.io.File langFile = new java.io.File(plugin.getDataFolder(), "lang/" + langCode + ".yml");
    if (langFile.exists()) {
      return langCode;
    }

    String[] commonVariants = {
      language + "_" + language,
      language + "_cn",
      language + "_us",
      language + "_gb"
    };

    for (String variant : commonVariants) {
      java.io.File variantFile = new java.io.File(plugin.getDataFolder(), "lang/" + variant + ".yml");
      if (variantFile.exists()) {
        return variant;
      }
    }

    return DEFAULT_LANGUAGE;
  }

  private void handleConfigVersion() {
    String pluginVersion = plugin.getDescription().getVersion();
    java.io.File configFile = new java.io.File(plugin.getDataFolder(), "config.yml");

    boolean forceOverwrite = false;
    boolean configExisted = configFile.exists();

    if (configExisted) {
      YamlConfiguration existingConfig = YamlConfiguration.loadConfiguration(configFile);
      // A missing ConfigVersion key gives an empty string, which extractMajorVersion maps to -1.
      // That differs from any non-negative plugin major, so it forces an overwrite.
      String configVersion = existingConfig.getString("ConfigVersion", "");

      int pluginMajor = extractMajorVersion(pluginVersion);
      int configMajor = extractMajorVersion(configVersion);

      // Only the part before the first dot matters. Config 1.4 and plugin 1.9 keep the files,
      // while 1.4 against 2.0 overwrites config.yml and every supported language file.
      if (pluginMajor != configMajor) {
        forceOverwrite = true;
        plugin.getServer().getConsoleSender().sendMessage(
          "§e[RandomMoneyChat] Major version changed (" + configVersion + " → " + pluginVersion + "), overwriting config files");
      }
    } else {
      // With no config.yml yet, forcing also rewrites the language files from the jar.
      forceOverwrite = true;
    }

    IConfig.createResource(plugin, "", "config.yml", forceOverwrite);

    if (forceOverwrite) {
      IConfig.createDir(plugin, "lang");
      for (String langCode : SUPPORTED_LANGUAGES) {
        IConfig.createResource(plugin, "lang", langCode + ".yml", true);
      }
      if (configExisted) {
        plugin.getServer().getConsoleSender().sendMessage(
          "§a[RandomMoneyChat] Config files updated to new version");
      }
    }
  }

  private int extractMajorVersion(String version) {
    if (version == null || version.isEmpty()) {
      return -1;
    }
    try {
      String[] parts = version.split("\\.");
      // Guards strings made only of dots, for which split returns an empty array. Text such as
      // v2.0 fails parseInt and also yields -1.
      if (parts.length > 0) {
        return Integer.parseInt(parts[0].trim());
      }
    } catch (NumberFormatException e) {
      plugin.getServer().getConsoleSender().sendMessage(
        "§e[RandomMoneyChat] Unable to parse version: " + version);
    }
    return -1;
  }

  public String getMessage(String path) {
    if (langConfig == null) {
      return "§c[Language Error] " + path;
    }

    String message = langConfig.getString(path);
    // A missing key is logged and returned as a visible marker, so callers of this overload never
    // receive null.
    if (message == null) {
      plugin.getServer().getConsoleSender().sendMessage(
        "§e[RandomMoneyChat] Missing message: §7" + path);
      return "§c[Missing: " + path + "]";
    }

    return message;
  }

  public String getMessage(String path, Map<String, String> placeholders) {
    String message = getMessage(path);

    if (placeholders != null) {
      for (Map.Entry<String, String> entry : placeholders.entrySet()) {
        // Plain text replacement of {key}: min=50 turns "From {min}" into "From 50". Keys absent
        // from the message have no effect.
        message = message.replace("{" + entry.getKey() + "}", entry.getValue());
      }
    }

    return message;
  }

  public String getMessage(String path, String key, String value) {
    Map<String, String> placeholders = new HashMap<>();
    placeholders.put(key, value);
    return getMessage(path, placeholders);
  }

  public String getCurrentLanguage() {
    return currentLanguage;
  }

  public FileConfiguration getConfig() {
    return langConfig;
  }

  public String getDisplayModeName(ConfigManager.DisplayMode mode) {
    // A null or unmatched mode gets the normal-mode name, matching ConfigManager's fallback to
    // NORMAL.
    if (mode == null) {
      return getMessage("display-mode.normal");
    }

    switch (mode) {
      case NORMAL:
        return getMessage("display-mode.normal");
      case CHINESE_NUMBER:
        return getMessage("display-mode.chinese-number");
      case FULLWIDTH_NUMBER:
        return getMessage("display-mode.fullwidth-number");
      case HOVER_DISPLAY:
        return getMessage("display-mode.hover-display");
      default:
        return getMessage("display-mode.normal");
    }
  }
}
