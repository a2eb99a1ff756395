/*
 * Bootstraps the plugin. It first checks that the external scheduler library is on the classpath
 * and disables itself if it is not. Otherwise it loads the language settings, then the config,
 * creates the game manager, registers the command and the chat listener, schedules the first game
 * and prints startup info to the console. The single instance is exposed statically so other
 * classes can reach the managers. The console helpers prefix warnings and errors with localized
 * text once the language manager exists.
 */
package com.caldato.randommoneychat;

import org.bstats.bukkit.Metrics;
import com.caldato.randommoneychat.command.Commands;
import com.caldato.randommoneychat.config.ConfigManager;
import com.caldato.randommoneychat.config.LanguageManager;
import com.caldato.randommoneychat.game.GameManager;
import com.caldato.randommoneychat.listener.ChatListener;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
* 随机金钱聊天插件主类
*/
public class RandomMoneyChat extends JavaPlugin {

  private static RandomMoneyChat instance;
  private ConfigManager configManager;
  private LanguageManager languageManager;
  private GameManager gameManager;
  private Metrics metrics;
  private static final int BSTATS_PLUGIN_ID = 28969;

  /**
  * 检查依赖的关键类是否存在
  * <p>
  * 用于避免在没有 YukiNoaAPI 的情况下加载依赖它的类
  *
  * @return 如果依赖可用返回 true，否则返回 false
  */
  private static boolean hasScheduler() {
    try {
      // Only resolves the class by name. A ClassNotFoundException means the library is absent, and
      // this is detected before any class that links against the library is loaded.
      Class.forName("pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  @Override
  public void onEnable() {
    instance = this;

    // Without the library the plugin still tries to print a localized notice, but LanguageManager
    // itself calls into the library. Any Throwable, including linkage errors, therefore falls back
    // to a fixed bilingual log line before the plugin disables itself.
    if (!hasScheduler()) {
      try {
        languageManager = new LanguageManager(this);
        languageManager.loadLanguage();
        sendMessage(languageManager.getMessage("plugin.require-yukinoaapi"));
      } catch (Throwable e) {
        languageManager = null;
        getLogger().severe("需要 YukiNoaAPI 3.6.0 及以上版本。YukiNoaAPI 3.6.0 or later is required.");
      }
      getServer().getPluginManager().disablePlugin(this);
      return;
    }

    // Language must load before ConfigManager, because config loading reports errors and warnings
    // through getLanguageManager(). Loading the language also extracts config.yml when needed.
    languageManager = new LanguageManager(this);
    languageManager.loadLanguage();
    configManager = new ConfigManager(this);
    configManager.loadConfig();

    gameManager = new GameManager(this);

    Commands commands = new Commands(this);
    getCommand("randommoneychat").setExecutor(commands);
    getCommand("randommoneychat").setTabCompleter(commands);

    getServer().getPluginManager().registerEvents(new ChatListener(), this);

    // The first game is scheduled only after the command and the listener are registered.
    gameManager.scheduleFirstGame();

    sendMessage(languageManager.getMessage("plugin.enabled"));
    java.util.Map<String, String> placeholders = new java.util.HashMap<>();
    placeholders.put("mode", languageManager.getDisplayModeName(configManager.getDisplayMode()));
    sendMessage(languageManager.getMessage("plugin.current-mode", placeholders));

    java.util.Map<String, String> configPlaceholders = new java.util.HashMap<>();
    configPlaceholders.put("min", String.valueOf(configManager.getMinReward()));
    configPlaceholders.put("max", String.valueOf(configManager.getMaxReward()));
    sendMessage(languageManager.getMessage("plugin.reward-range", configPlaceholders));

    metrics = new Metrics(this, BSTATS_PLUGIN_ID);
  }

  @Override
  public void onDisable() {
    // Each manager is null-checked because the early return in onEnable leaves the game manager
    // and metrics unset, and leaves the language manager null if its loading threw.
    if (gameManager != null) {
      gameManager.shutdown();
    }
    if (metrics != null) {
      metrics.shutdown();
    }
    if (languageManager != null) {
      sendMessage(languageManager.getMessage("plugin.disabled"));
    }
  }

  public void sendMessage(String message) {
    Bukkit.getConsoleSender().sendMessage(message);
  }

  public void sendWarning(String message) {
    // Falls back to a fixed yellow prefix when called without a language manager, for example on
    // the failed-dependency path.
    if (languageManager != null) {
      String prefix = languageManager.getMessage("console.warning-prefix");
      Bukkit.getConsoleSender().sendMessage(prefix + message);
    } else {
      Bukkit.getConsoleSender().sendMessage("§e[WARNING] " + message);
    }
  }

  public void sendError(String message) {
    if (languageManager != null) {
      String prefix = languageManager.getMessage("console.error-prefix");
      Bukkit.getConsoleSender().sendMessage(prefix + message);
    } else {
      Bukkit.getConsoleSender().sendMessage("§c[ERROR] " + message);
    }
  }

  public static RandomMoneyChat getInstance() {
    return instance;
  }

  public ConfigManager getConfigManager() {
    return configManager;
  }

  public LanguageManager getLanguageManager() {
    return languageManager;
  }

  public GameManager getGameManager() {
    return gameManager;
  }

  public Metrics getMetrics() {
    return metrics;
  }
}
