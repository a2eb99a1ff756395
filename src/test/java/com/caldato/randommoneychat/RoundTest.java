/*
 * Checks when rounds open and close: the start delay counted in ticks, a retry after the interval
 * when too few players are online, every non-default display mode, and a timeout that ends an
 * unanswered round before the next one opens. Each test starts a server through ServerFixture,
 * advances time with seconds or single ticks, and reads the announced answer from the broadcast.
 */
package com.caldato.randommoneychat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rounds, their display modes, and the timeout. */
class RoundTest {
    @TempDir
    Path plugins;

    @Test
    void roundStartsAfterTheStartDelayWithAPlainAnswer() throws Exception {
        ServerFixture fixture = ServerFixture.start(plugins, "StartServerDelay: 2", "MinStringLength: 5",
                "MaxStringLength: 7");
        fixture.run("join Alice");
        // StartServerDelay: 2 is 40 ticks, so after 39 ticks no round is open and the 40th tick
        // opens one.
        fixture.server.tick(39);
        assertNull(fixture.answer());

        fixture.server.tick(1);
        assertTrue(fixture.answer().matches("[A-Za-z0-9]{5,7}"), fixture.answer());
    }

    @Test
    void tooFewPlayersSchedulesTheNextTryWithTheHint() throws Exception {
        // One player is below MinPlayerCount: 2, so the round is skipped and retried after the
        // fixed 3 seconds; once Bob has joined, that retry opens a round.
        ServerFixture fixture = ServerFixture.start(plugins, "StartServerDelay: 1", "MinPlayerCount: 2",
                "MinIntervalTime: 3", "MaxIntervalTime: 3", "ShowNextGameHint: true");
        fixture.run("join Alice");
        fixture.seconds(1);
        assertTrue(fixture.printed("Next round in 3 seconds"));
        assertNull(fixture.answer());

        fixture.run("join Bob");
        fixture.seconds(3);
        assertNotNull(fixture.answer());
    }

    @Test
    void eachDisplayModeShowsAnAnswerThatCanBeTypedBack() throws Exception {
        // Each row gives a mode, the pattern where that mode shows the answer, and a digit string
        // in which a character's index is its digit value.
        String[][] modes = {
            {"2", "type (\\S+) wins money", "零壹贰叁肆伍陆柒捌玖"},
            {"3", "type (\\S+) wins money", "０１２３４５６７８９"},
            {"4", "\\(hover: (\\S+)\\)", "0123456789"},
        };
        for (String[] mode : modes) {
            // A 40-character answer almost surely contains digits, so the conversion below is
            // exercised.
            ServerFixture fixture = ServerFixture.start(plugins.resolve(mode[0]), "StartServerDelay: 1",
                    "DisplayMode: " + mode[0], "MinStringLength: 40", "MaxStringLength: 40", "MinReward: 5",
                    "MaxReward: 5");
            fixture.run("join Alice");
            fixture.seconds(1);
            String shown = fixture.last(mode[1]);
            // Modes 2 and 3 must show no plain digits; mode 4 shows plain digits in its hover
            // text.
            assertFalse(!mode[0].equals("4") && shown.matches(".*[0-9].*"), shown);

            StringBuilder typed = new StringBuilder();
            // Maps each shown character back to a plain digit by its index, for example a
            // full-width ５ sits at index 5 and becomes 5; letters pass unchanged.
            shown.codePoints().forEach(c -> typed.append(mode[2].indexOf(c) >= 0 ? (char) ('0' + mode[2].indexOf(c)) : (char) c));
            fixture.chat("Alice", typed.toString());
            assertEquals(5.0, fixture.balance("Alice"), "mode " + mode[0]);
        }
    }

    @Test
    void unansweredRoundTimesOutAndTheNextRoundFollows() throws Exception {
        // CountdownTime: 3 is 60 ticks after the round opens; the 2-second interval follows the
        // timeout.
        ServerFixture fixture = ServerFixture.start(plugins, "StartServerDelay: 1", "CountdownTime: 3",
                "MinIntervalTime: 2", "MaxIntervalTime: 2");
        fixture.run("join Alice");
        fixture.seconds(1);
        String first = fixture.answer();
        fixture.server.tick(59);
        assertFalse(fixture.printed("Nobody answered"));

        fixture.server.tick(1);
        assertTrue(fixture.printed("Nobody answered within 3 seconds, the round is over"));
        // Once the round has timed out, its answer no longer pays.
        fixture.chat("Alice", first);
        assertEquals(0.0, fixture.balance("Alice"));

        fixture.seconds(2);
        // A new round opens after the interval with a new answer.
        assertNotEquals(first, fixture.answer());
    }
}
