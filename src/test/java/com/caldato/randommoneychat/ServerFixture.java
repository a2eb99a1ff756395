package com.caldato.randommoneychat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.JavaPlugin;

import stubserver.ConsoleServer;

/** Starts the built plug-in jar on the stand-in console server, as its README does. */
final class ServerFixture {
    private static final File JAR = new File(System.getProperty("plugin.jar"));

    final ConsoleServer server;
    final Path dataFolder;
    JavaPlugin plugin;

    ServerFixture(Path pluginsFolder, boolean economy) {
        server = new ConsoleServer(economy);
        dataFolder = pluginsFolder.resolve("RandomMoneyChat");
    }

    /** Writes config.yml with these lines (under the plug-in's major version) before starting. */
    static ServerFixture start(Path pluginsFolder, String... configLines) throws Exception {
        ServerFixture fixture = new ServerFixture(pluginsFolder, true);
        fixture.write("config.yml", "ConfigVersion: '1.0'\n" + String.join("\n", configLines));
        return fixture.load(ServerFixture.class.getClassLoader());
    }

    ServerFixture load(ClassLoader parent) throws Exception {
        plugin = server.load(JAR, dataFolder.getParent().toFile(), parent);
        return this;
    }

    void write(String file, String text) throws IOException {
        Files.createDirectories(dataFolder.resolve(file).getParent());
        Files.writeString(dataFolder.resolve(file), text);
    }

    ServerFixture run(String... lines) throws InterruptedException {
        for (String line : lines) {
            server.handle(line);
        }
        return this;
    }

    void seconds(int seconds) {
        server.tick(seconds * 20);
    }

    /** Sends a chat line and lets the answer check, which runs on the next tick, run. */
    void chat(String player, String text) throws InterruptedException {
        run("chat " + player + " " + text);
        server.tick(1);
    }

    double balance(String player) throws InterruptedException {
        run("money " + player);
        String last = output().get(output().size() - 1);
        return Double.parseDouble(last.substring(last.lastIndexOf(' ') + 1));
    }

    List<String> output() {
        return server.output;
    }

    boolean printed(String text) {
        return output().stream().anyMatch(line -> line.contains(text));
    }

    /** The text after the last broadcast matching the pattern's first group, or null. */
    String last(String regex) {
        String found = null;
        for (String line : List.copyOf(output())) {
            Matcher matcher = Pattern.compile(regex).matcher(line);
            if (matcher.find()) {
                found = matcher.group(1);
            }
        }
        return found;
    }

    String answer() {
        return last("type (\\S+) wins money");
    }
}
