/*
 * Reads config.yml through the library's IConfig loader into typed fields, with a default for each
 * missing key. It then corrects a few inconsistent values before anything reads them through the
 * getters. loadConfig must run after the plugin's language manager exists, because failures and
 * corrections are reported as localized console messages.
 */
package com.caldato.randommoneychat.config;

import com.caldato.randommoneychat.RandomMoneyChat;

import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
* 配置管理器
*/
public class ConfigManager {

  private final RandomMoneyChat plugin;
  /**
   * Kept so saveConfig can write it back. The fields below are copies read once in loadConfig.
   */
  private YamlConfiguration config;

  private int minPlayerCount;
  private int minIntervalTime;
  private int maxIntervalTime;
  private int startServerDelay;
  private int minReward;
  private int maxReward;
  private int minStringLength;
  private int maxStringLength;
  private DisplayMode displayMode;
  private boolean caseSensitive;
  private boolean showNextGameHint;
  private boolean shieldCorrectMessage;
  private int countdownTime;
  private int penaltyProbability;
  private int totalProbability;
  private int minimumBalance;
  private int maxParticipants;
  private boolean enableMultiplier;

  public ConfigManager(RandomMoneyChat plugin) {
    this.plugin = plugin;
  }

  public void loadConfig() {
    config = IConfig.loadConfig(plugin, "", "config");
    // On a failed load an empty configuration is used, so every getInt and getBoolean below
    // returns its default.
    if (config == null) {
      plugin.sendError(plugin.getLanguageManager().getMessage("error.config-load-failed"));
      config = new YamlConfiguration();
    }

    minPlayerCount = config.getInt("MinPlayerCount", 1);
    minIntervalTime = config.getInt("MinIntervalTime", 60);
    maxIntervalTime = config.getInt("MaxIntervalTime", 180);
    startServerDelay = config.getInt("StartServerDelay", 60);
    minReward = config.getInt("MinReward", 50);
    maxReward = config.getInt("MaxReward", 500);
    minStringLength = config.getInt("MinStringLength", 8);
    maxStringLength = config.getInt("MaxStringLength", 24);

    // Stored as an integer in YAML and mapped to the enum. An unknown value becomes null here and
    // is replaced in validateConfig.
    int displayModeValue = config.getInt("DisplayMode", 1);
    displayMode = DisplayMode.fromValue(displayModeValue);

    caseSensitive = config.getBoolean("CaseSensitive", true);
    showNextGameHint = config.getBoolean("ShowNextGameHint", false);
    shieldCorrectMessage = config.getBoolean("ShieldCorrectMessage", true);
    countdownTime = config.getInt("CountdownTime", 0);
    penaltyProbability = config.getInt("PenaltyProbability", 0);
    totalProbability = config.getInt("TotalProbability", 100);
    minimumBalance = config.getInt("MinimumBalance", 0);
    maxParticipants = config.getInt("MaxParticipants", 1);
    enableMultiplier = config.getBoolean("EnableMultiplier", true);

    validateConfig();
  }

  private void validateConfig() {
    // The checks run in this order so the max-interval check compares against an already corrected
    // minimum. For example, MinIntervalTime 0 and MaxIntervalTime 30: the minimum first becomes
    // 60, then 30 < 60 raises the maximum to 60.
    if (minIntervalTime < 1) {
      plugin.sendWarning(plugin.getLanguageManager().getMessage("config.interval-too-small"));
      minIntervalTime = 60;
    }

    if (maxIntervalTime < minIntervalTime) {
      plugin.sendWarning(plugin.getLanguageManager().getMessage("config.max-interval-invalid"));
      maxIntervalTime = minIntervalTime;
    }

    // A reversed range collapses to the minimum: min 8 and max 5 give a fixed length of 8.
    if (maxStringLength < minStringLength) {
      plugin.sendWarning(plugin.getLanguageManager().getMessage("config.max-length-invalid"));
      maxStringLength = minStringLength;
    }

    if (displayMode == null) {
      plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-display-mode"));
      displayMode = DisplayMode.NORMAL;
    }
  }

  /**
   * Writes the YAML object as it was loaded. Corrections made in validateConfig exist only in the
   * fields and are not written into it.
   */
  public void saveConfig() {
    if (config != null) {
      IConfig.saveConfig(plugin, config, "", "config");
    }
  }

  public int getMinPlayerCount() { return minPlayerCount; }
  public int getMinIntervalTime() { return minIntervalTime; }
  public int getMaxIntervalTime() { return maxIntervalTime; }
  public int getStartServerDelay() { return startServerDelay; }
  public int getMinReward() { return minReward; }
  public int getMaxReward() { return maxReward; }
  public int getMinStringLength() { return minStringLength; }
  public int getMaxStringLength() { return maxStringLength; }
  public DisplayMode getDisplayMode() { return displayMode; }
  public boolean isCaseSensitive() { return caseSensitive; }
  public boolean isShowNextGameHint() { return showNextGameHint; }
  public boolean isShieldCorrectMessage() { return shieldCorrectMessage; }
  public int getCountdownTime() { return countdownTime; }
  public int getPenaltyProbability() { return penaltyProbability; }
  public int getTotalProbability() { return totalProbability; }
  public int getMinimumBalance() { return minimumBalance; }
  public int getMaxParticipants() { return maxParticipants; }
  public boolean isEnableMultiplier() { return enableMultiplier; }

  /**
   * The numeric codes match the DisplayMode key in config.yml, from 1 to 4.
   */
  public enum DisplayMode {
    NORMAL(1),
    CHINESE_NUMBER(2),
    FULLWIDTH_NUMBER(3),
    HOVER_DISPLAY(4);

    private final int value;

    DisplayMode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * A linear search over the constants. It returns null rather than throwing for an unmatched
     * code such as 0 or 5, so callers must handle null.
     */
    public static DisplayMode fromValue(int value) {
      for (DisplayMode mode : values()) {
        if (mode.value == value) {
          return mode;
        }
      }
      return null;
    }
  }
}
