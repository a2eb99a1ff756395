/*
 * Checks startup reading of config values, the warnings and replacements for bad ones, the choice
 * of language with English filling keys a language file lacks, the overwrite of files when the
 * stored major version is older, and the reload command's permission, usage, tab completion and
 * effect. Each test builds its servers through ServerFixture, either with start() or by writing
 * files before load(), and reads the console and chat output it prints.
 */
package com.caldato.randommoneychat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config values and their corrections, languages, and the command. */
class ConfigLanguageCommandTest {
    @TempDir
    Path plugins;

    @Test
    void configValuesAreReadAndBadOnesCorrectedWithWarnings() throws Exception {
        // Without StartServerDelay no round is opened, and only startup output is checked.
        ServerFixture read = ServerFixture.start(plugins.resolve("read"), "MinReward: 7", "MaxReward: 9",
                "DisplayMode: 3");
        assertTrue(read.printed("Reward range: 7 - 9"));
        assertTrue(read.printed("Display mode: Full-width digits"));
        assertFalse(read.printed("[WARNING]"));

        // Every line here is bad: MinIntervalTime 0 becomes 60, MaxIntervalTime 30 is then below
        // 60 and follows it, MaxStringLength 3 is below 6 and becomes 6, and DisplayMode 9 falls
        // back to 1.
        ServerFixture bad = ServerFixture.start(plugins.resolve("bad"), "StartServerDelay: 1", "DisplayMode: 9",
                "MinIntervalTime: 0", "MaxIntervalTime: 30", "MinStringLength: 6", "MaxStringLength: 3",
                "ShowNextGameHint: true");
        assertTrue(bad.printed("[WARNING] MinIntervalTime must be at least 1, using 60"));
        assertTrue(bad.printed("[WARNING] MaxIntervalTime is below MinIntervalTime, using MinIntervalTime"));
        assertTrue(bad.printed("[WARNING] MaxStringLength is below MinStringLength, using MinStringLength"));
        assertTrue(bad.printed("[WARNING] Unknown DisplayMode, using 1 (normal)"));
        assertTrue(bad.printed("Display mode: Normal"));

        bad.run("join Alice");
        bad.seconds(1);
        // Exactly 6 characters shows that the maximum was raised to the minimum rather than the
        // minimum lowered to 3.
        assertTrue(bad.answer().matches("[A-Za-z0-9]{6}"), bad.answer());
        bad.chat("Alice", bad.answer());
        // Sixty seconds shows both interval corrections at work.
        assertTrue(bad.printed("Next round in 60 seconds"));
    }

    @Test
    void theChosenLanguageLoadsWithEnglishForMissingKeys() throws Exception {
        // Files are written before load because start() writes only config.yml; Language: ZH_CN in
        // upper case still selects zh_cn.
        ServerFixture chinese = new ServerFixture(plugins.resolve("zh"), true);
        chinese.write("config.yml", "ConfigVersion: '1.0'\nLanguage: ZH_CN");
        // The language file defines a single key, so every other line, including the two English
        // ones below, comes from the English fallback.
        chinese.write("lang/zh_cn.yml", "plugin:\n  enabled: '插件已启用（本地）'\n");
        chinese.load(getClass().getClassLoader());
        assertTrue(chinese.printed("插件已启用（本地）"));
        assertTrue(chinese.printed("Reward range: 50 - 500"));
        assertTrue(chinese.printed("Language loaded: zh_cn"));

        // An unknown language name falls back to en_us with a warning.
        ServerFixture unknown = ServerFixture.start(plugins.resolve("xx"), "Language: xx_yy");
        assertTrue(unknown.printed("Failed to load language file 'xx_yy', using default"));
        assertTrue(unknown.printed("Language loaded: en_us"));

        // The default locale is shared by the whole JVM, so it is restored in finally for the
        // tests that follow.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            // Language: default takes the language from the JVM locale; SIMPLIFIED_CHINESE is
            // zh_CN, which becomes zh_cn, and the bundled file answers in Chinese.
            ServerFixture detected = ServerFixture.start(plugins.resolve("default"), "Language: default");
            assertTrue(detected.printed("Auto-detected system language: zh_cn"));
            assertTrue(detected.printed("已加载语言：zh_cn"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void anOlderMajorVersionOverwritesConfigAndLanguageFiles() throws Exception {
        ServerFixture fixture = new ServerFixture(plugins, true);
        // Version 0.9 is below the plugin's major version, so this file and the English language
        // file written next are replaced by the bundled ones, which brings back en_us and the
        // default reward range.
        fixture.write("config.yml", "ConfigVersion: '0.9'\nLanguage: zh_cn\nMinReward: 1");
        fixture.write("lang/en_us.yml", "plugin:\n  enabled: 'stale text'\n");
        fixture.load(getClass().getClassLoader());

        assertTrue(fixture.printed("Major version changed (0.9 → 1.0.0), overwriting config files"));
        assertTrue(Files.readString(fixture.dataFolder.resolve("config.yml")).contains("ConfigVersion: '1.0.0'"));
        assertTrue(fixture.printed("Language loaded: en_us"));
        assertTrue(fixture.printed("Reward range: 50 - 500"));
        assertFalse(Files.readString(fixture.dataFolder.resolve("lang/en_us.yml")).contains("stale text"));
    }

    @Test
    void reloadNeedsAdminAndRereadsConfigAndLanguage() throws Exception {
        // A two-second start delay keeps the first round from opening during the command checks.
        ServerFixture fixture = ServerFixture.start(plugins, "StartServerDelay: 2");
        // Bob is not op, so his reload is refused.
        fixture.run("join Alice", "join Bob", "op Alice", "cmd Bob rmc reload");
        assertTrue(fixture.printed("[to Bob] [RandomMoneyChat] You do not have permission"));

        fixture.run("cmd Alice randommoneychat", "cmd Alice rmc help");
        // No argument and an unknown argument must each print usage, for exactly two lines.
        assertEquals(2, fixture.output().stream().filter(line -> line.equals("[to Alice] [RandomMoneyChat] Usage: /rmc reload")).count());

        // The trailing space gives an empty argument, which matches reload, while "x" matches
        // nothing and leaves an empty completion line last.
        fixture.run("tab console rmc ", "tab console rmc x");
        assertTrue(fixture.printed("[tab] reload"));
        assertEquals("[tab] ", fixture.output().get(fixture.output().size() - 1));

        fixture.write("config.yml", "ConfigVersion: '1.0'\nLanguage: zh_cn\nMinReward: 3\nMaxReward: 3");
        // The console sender has every permission, so this reload goes through and switches the
        // text to Chinese.
        fixture.run("cmd console rmc reload");
        assertTrue(fixture.printed("配置已重新加载"));
        fixture.seconds(2);
        // The answer is read from the Chinese announcement, since answer() matches only the
        // English one; a paid balance of 3 shows the new reward range took effect.
        fixture.chat("Alice", fixture.last("第一个输入 (\\S+) 的玩家"));
        assertEquals(3.0, fixture.balance("Alice"));
    }
}
