/*
 * Checks how the plugin judges chat answers: each test writes config lines, opens a round through
 * round(), reads the announced answer from the broadcast and types it back with chat, then checks
 * balances and printed lines. Rewards, case sensitivity, hiding of the winning line, multiplier
 * permissions, fines, participant limits, a concurrent second answer and a missing economy are
 * each set up by config lines, permissions or money given before the answers. Balances are read
 * from the server's own economy, except in the concurrency test, which registers its own.
 */
package com.caldato.randommoneychat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.MemoryEconomy;

/** Answers, rewards, fines and the rules around them. */
class AnswerTest {
    /**
     * JUnit gives each test a fresh empty folder, so files written by one test are never seen by
     * another; tests that need two servers use subfolders of it.
     */
    @TempDir
    Path plugins;

    /** Starts with these config lines and opens a round one second later with the players joined. */
    private ServerFixture round(Path folder, String... config) throws Exception {
        // StartServerDelay: 1 goes first and the caller's lines follow, so ("MinReward: 10",
        // "MaxReward: 20") becomes three lines.
        String[] lines = new String[config.length + 1];
        lines[0] = "StartServerDelay: 1";
        System.arraycopy(config, 0, lines, 1, config.length);
        ServerFixture fixture = ServerFixture.start(folder, lines);
        // Both players join before the one-second delay (20 ticks) runs out, so the round opens
        // with them online.
        fixture.run("join Alice", "join Bob");
        fixture.seconds(1);
        return fixture;
    }

    @Test
    void correctAnswerIsHiddenAndPaysWithinTheRewardRange() throws Exception {
        ServerFixture fixture = round(plugins, "MinReward: 10", "MaxReward: 20");
        String answer = fixture.answer();
        // A near miss, the answer plus one letter, must neither pay Bob nor be hidden from chat.
        fixture.chat("Bob", answer + "x");
        fixture.chat("Alice", answer);

        // Alice starts at 0, so her balance is the whole reward; the message checks use only its
        // integer part, so they match however the plugin prints decimals.
        double won = fixture.balance("Alice");
        assertTrue(won >= 10 && won <= 20, "won " + won);
        assertTrue(fixture.printed("[to Alice] [RandomMoneyChat] You won " + (int) won));
        assertTrue(fixture.printed("Alice answered first and won " + (int) won));
        assertTrue(fixture.printed("<Bob> " + answer + "x"));
        // The winning line is hidden by default, so it never reaches chat.
        assertFalse(fixture.printed("<Alice> " + answer));
        assertEquals(0.0, fixture.balance("Bob"));
    }

    /**
     * Flips the case of every letter and leaves other characters as they are, for example a1B
     * becomes A1b.
     */
    private static String swapCase(String text) {
        return text.chars().map(c -> Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c))
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    }

    @Test
    void caseSensitivityAndShieldingFollowTheConfig() throws Exception {
        // Each fixture needs its own folder, since each has its own data folder; a fixed reward of
        // 5 makes the balances exact.
        ServerFixture strict = round(plugins.resolve("strict"), "MinReward: 5", "MaxReward: 5",
                "ShieldCorrectMessage: false");
        // Case sensitivity is on by default, so the case-swapped answer must not pay.
        strict.chat("Bob", swapCase(strict.answer()));
        assertEquals(0.0, strict.balance("Bob"));
        strict.chat("Alice", strict.answer());
        // With ShieldCorrectMessage: false the correct line still reaches chat.
        assertTrue(strict.printed("<Alice> " + strict.answer()));
        assertEquals(5.0, strict.balance("Alice"));

        ServerFixture loose = round(plugins.resolve("loose"), "CaseSensitive: false", "MinReward: 5",
                "MaxReward: 5");
        String swapped = swapCase(loose.answer());
        loose.chat("Alice", swapped);
        // Here the swapped answer wins and, with hiding at its default, is kept out of chat.
        assertFalse(loose.printed("<Alice> " + swapped));
        assertEquals(5.0, loose.balance("Alice"));
    }

    @Test
    void theLargestMultiplierPermissionRaisesTheRewardOnlyWhenEnabled() throws Exception {
        ServerFixture fixture = round(plugins.resolve("on"), "MinReward: 100", "MaxReward: 100");
        // Of the three permissions, 1.5 and 2 are valid and x is not; the largest valid one, 2,
        // turns 100 into 200 with a bonus of 100, and the invalid one only logs a warning.
        fixture.run("perm Alice rmc.multiple.1.5", "perm Alice rmc.multiple.2", "perm Alice rmc.multiple.x");
        fixture.chat("Alice", fixture.answer());
        assertEquals(200.0, fixture.balance("Alice"));
        assertTrue(fixture.printed("[to Alice] [RandomMoneyChat] You won 200 (100 x 2.0, bonus 100)"));
        assertTrue(fixture.printed("[WARNING] 玩家 Alice 拥有无效的倍数权限: rmc.multiple.x"));

        // With EnableMultiplier: false the same permission is ignored and the base 100 is paid.
        ServerFixture off = round(plugins.resolve("off"), "MinReward: 100", "MaxReward: 100",
                "EnableMultiplier: false");
        off.run("perm Alice rmc.multiple.2");
        off.chat("Alice", off.answer());
        assertEquals(100.0, off.balance("Alice"));
    }

    @Test
    void aFineIsCappedAtTheBalanceAndImmunityTurnsItIntoAReward() throws Exception {
        // PenaltyProbability: 100 fines every answer that is not immune, and MaxParticipants: 2
        // leaves a slot for Bob after Alice.
        ServerFixture fixture = round(plugins, "MinReward: 100", "MaxReward: 100", "PenaltyProbability: 100",
                "MaxParticipants: 2");
        fixture.run("money Alice 30.5", "perm Bob rmc.penalty.immune");
        String answer = fixture.answer();
        fixture.chat("Alice", answer);
        fixture.chat("Bob", answer);

        // The fine is capped at Alice's 30.5 and taken as 30, which leaves her 0.5; Bob holds the
        // immunity permission and is paid the reward instead.
        assertEquals(0.5, fixture.balance("Alice"));
        assertTrue(fixture.printed("Alice answered but was fined 30!"));
        assertTrue(fixture.printed("[to Alice] [RandomMoneyChat] Bad luck, you were fined 30"));
        assertEquals(100.0, fixture.balance("Bob"));
    }

    @Test
    void participantsAreCountedOnceAndTheLastSlotEndsTheRound() throws Exception {
        ServerFixture fixture = round(plugins, "MaxParticipants: 2", "MinReward: 1", "MaxReward: 1",
                "MinimumBalance: 50", "ShowNextGameHint: true", "MinIntervalTime: 5", "MaxIntervalTime: 5");
        fixture.run("join Carol", "money Alice 50", "money Bob 10", "money Carol 50");
        String answer = fixture.answer();

        fixture.chat("Bob", answer);
        // Bob's 10 is below MinimumBalance: 50, so he is turned away, keeps his money and takes no
        // slot, as the count after Alice shows.
        assertTrue(fixture.printed("[to Bob] [RandomMoneyChat] You need at least 50 to take part"));
        assertEquals(10.0, fixture.balance("Bob"));

        fixture.chat("Alice", answer);
        // Alice fills one of the two slots, so one is left.
        assertTrue(fixture.printed("1 more players can still win!"));
        fixture.chat("Alice", answer);
        assertTrue(fixture.printed("[to Alice] [RandomMoneyChat] You have already answered this round"));
        // A repeated answer is refused and pays nothing more: 50 plus the reward of 1 is 51.
        assertEquals(51.0, fixture.balance("Alice"));

        // Carol joined after the round opened and can still take the last slot, which ends the
        // round and schedules the next one with the fixed 5-second interval.
        fixture.chat("Carol", answer);
        assertTrue(fixture.printed("Next round in 5 seconds"));
        fixture.chat("Alice", answer);
        // After the round has ended the answer pays nothing and passes to chat as an ordinary
        // line.
        assertEquals(51.0, fixture.balance("Alice"));
        assertTrue(fixture.printed("<Alice> " + answer));
    }

    @Test
    void aSecondAnswerOnAnotherThreadDoesNotPassTheLastSlot() throws Exception {
        ServerFixture fixture = round(plugins, "MinReward: 1", "MaxReward: 1");
        CompletableFuture<Void> alicePaying = new CompletableFuture<>();
        CompletableFuture<Void> release = new CompletableFuture<>();
        // Deposits to Alice signal that her payment has started and then block until release
        // completes, which holds her check in the middle of paying.
        MemoryEconomy economy = new MemoryEconomy() {
            @Override
            public EconomyResponse depositPlayer(Player player, double amount) {
                if (player.getName().equals("Alice")) {
                    alicePaying.complete(null);
                    release.join();
                }
                return super.depositPlayer(player, amount);
            }
        };
        // The balances below are read from this object, so they pass only if the payments went
        // through the economy registered here after start.
        fixture.server.getServicesManager().register(Economy.class, economy);
        String answer = fixture.answer();
        // Only queues Alice's line; her check runs when the thread below ticks.
        fixture.run("chat Alice " + answer);
        // Alice's check holds the only slot and waits in the payment while Bob's runs.
        Thread alice = new Thread(() -> fixture.server.tick(1));
        alice.start();
        try {
            // Waits at most 5 seconds for Alice's payment to start, so a hang fails with a timeout
            // instead of blocking forever.
            alicePaying.get(5, TimeUnit.SECONDS);
            // Bob's check runs on this thread while Alice is still inside depositPlayer and must
            // find the slot already taken.
            fixture.chat("Bob", answer);
        } finally {
            // Completing release in finally lets Alice's thread finish even if the wait fails, and
            // join makes her tick end before the balances are read.
            release.complete(null);
            alice.join();
        }

        assertEquals(1.0, economy.getBalance("Alice"));
        assertEquals(0.0, economy.getBalance("Bob"));
    }

    @Test
    void withoutAnEconomyTheWinnerAndTheConsoleAreTold() throws Exception {
        // Built with the economy off, and given its own config.yml before loading because start()
        // always turns the economy on.
        ServerFixture fixture = new ServerFixture(plugins, false);
        fixture.write("config.yml", "ConfigVersion: '1.0'\nStartServerDelay: 1\nMinimumBalance: 10");
        fixture.load(getClass().getClassLoader()).run("join Alice");
        fixture.seconds(1);
        fixture.chat("Alice", fixture.answer());

        assertTrue(fixture.printed("[WARNING] No economy plugin is loaded through Vault"));
        assertTrue(fixture.printed("[ERROR] No economy plugin is loaded through Vault"));
        assertTrue(fixture.printed("[to Alice] [RandomMoneyChat] The economy is not available"));
    }
}
