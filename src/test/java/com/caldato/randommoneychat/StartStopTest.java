/*
 * Checks the plugin's life cycle: a first start with no data folder extracts the config and both
 * language files and prints its startup lines, a start with the YukiNoaAPI classes unreachable
 * reports the missing library and leaves the plugin disabled, and a stop during an open round
 * cancels both its countdown and the next round.
 */
package com.caldato.randommoneychat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, start without YukiNoaAPI, stop. */
class StartStopTest {
    @TempDir
    Path plugins;

    @Test
    void firstStartExtractsFilesAndPrintsStartupLines() throws Exception {
        // No config is written first, so every file checked below comes from the plugin itself.
        ServerFixture fixture = new ServerFixture(plugins, true).load(getClass().getClassLoader());

        assertTrue(Files.isRegularFile(fixture.dataFolder.resolve("config.yml")));
        assertTrue(Files.isRegularFile(fixture.dataFolder.resolve("lang/en_us.yml")));
        assertTrue(Files.isRegularFile(fixture.dataFolder.resolve("lang/zh_cn.yml")));
        assertTrue(fixture.printed("Language loaded: en_us"));
        assertTrue(fixture.printed("Plugin enabled"));
        assertTrue(fixture.printed("Display mode: Normal"));
        assertTrue(fixture.printed("Reward range: 50 - 500"));
        // The bStats folder lies in the plugins folder, beside the data folder.
        assertTrue(Files.isRegularFile(plugins.resolve("bStats/config.yml")));
        assertTrue(fixture.plugin.isEnabled());
    }

    @Test
    void withoutYukiNoaApiThePluginSaysSoAndDisablesItself() throws Exception {
        // Every class under pers.tany. is reported missing, so the plugin must see the library as
        // absent.
        ClassLoader withoutLibrary = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("pers.tany.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        ServerFixture fixture = new ServerFixture(plugins, true).load(withoutLibrary);

        assertTrue(fixture.printed("YukiNoaAPI 3.6.0 or later is required"));
        assertFalse(fixture.printed("Plugin enabled"));
        assertFalse(fixture.plugin.isEnabled());
    }

    @Test
    void stopCancelsTheOpenRoundsCountdownAndThePendingRound() throws Exception {
        ServerFixture fixture = ServerFixture.start(plugins, "StartServerDelay: 1", "CountdownTime: 2",
                "MinIntervalTime: 1", "MaxIntervalTime: 1");
        fixture.run("join Alice");
        fixture.seconds(1);
        String answer = fixture.answer();

        fixture.run("stop");
        // Ten seconds passes both the 2-second countdown and the 1-second interval, so neither a
        // timeout nor a new round may follow the stop.
        fixture.seconds(10);

        assertTrue(fixture.printed("Plugin disabled"));
        assertFalse(fixture.printed("Nobody answered"));
        assertEquals(answer, fixture.answer());
        assertFalse(fixture.plugin.isEnabled());
    }
}
