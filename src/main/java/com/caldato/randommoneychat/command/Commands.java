/*
 * Handles /randommoneychat (alias /rmc). The only sub-command, reload, re-reads config.yml, the
 * language files and the config values; it needs rmc.admin. Tab completion offers reload.
 */
package com.caldato.randommoneychat.command;

import com.caldato.randommoneychat.RandomMoneyChat;
import com.caldato.randommoneychat.config.LanguageManager;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Serves as both executor and tab completer, and keeps the plugin to reach its language and config
 * managers and its reloadConfig on every call.
 */
public class Commands implements CommandExecutor, TabCompleter {
    private final RandomMoneyChat plugin;

    public Commands(RandomMoneyChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        LanguageManager languageManager = plugin.getLanguageManager();
        // The permission is checked before the arguments, so a sender without rmc.admin gets the
        // no-permission message even for a wrong sub-command.
        if (!sender.hasPermission("rmc.admin")) {
            sender.sendMessage(languageManager.getMessage("command.no-permission"));
            return true;
        }
        // Anything but exactly one argument equal to reload in any case, such as no argument or
        // "reload x", prints usage; every path returns true, so Bukkit never adds the command's
        // own usage text.
        if (args.length != 1 || !"reload".equalsIgnoreCase(args[0])) {
            sender.sendMessage(languageManager.getMessage("command.usage"));
            return true;
        }
        // reloadConfig must come first so that the language and the values read next come from the
        // new config.yml.
        plugin.reloadConfig();
        languageManager.loadLanguage();
        plugin.getConfigManager().loadConfig();
        // The message is fetched after loadLanguage, so it is in the newly chosen language.
        sender.sendMessage(languageManager.getMessage("command.reload-success"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The typed text is lower-cased before the prefix test, so "" and "REL" both offer reload;
        // any other case gives an empty list rather than null, which in Bukkit would fall back to
        // player names.
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
            return Collections.singletonList("reload");
        }
        return Collections.emptyList();
    }
}
