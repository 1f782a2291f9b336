package dev.cynedor.marry.bukkit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * One stand-in server per test class (MarryCore is one per JVM), loading the plug-in from
 * plugin.yml on the test class path, driven by the README's console lines.
 */
abstract class PluginHarness {
    @TempDir
    static Path root;
    static StandInServer server;

    static void start() throws Exception {
        start(PluginHarness.class.getClassLoader());
    }

    static void start(ClassLoader loader) throws Exception {
        server = new StandInServer(root.toFile(), System.out);
        server.loadPlugin(loader);
        server.enablePlugins();
    }

    /**
     * Runs console lines; returns what they printed, colour codes removed.
     */
    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : runRaw(lines)) {
            out.add(line.replaceAll("\u00A7.", ""));
        }
        return out;
    }

    /**
     * Runs console lines; returns what they printed, as printed.
     */
    static List<String> runRaw(String... lines) {
        int mark = server.transcript().size();
        for (String line : lines) {
            server.line(line);
        }
        return printedSince(mark);
    }

    /**
     * What was printed after the transcript held mark lines, as printed.
     */
    static List<String> printedSince(int mark) {
        List<String> all = server.transcript();
        return all.subList(mark, all.size());
    }

    /**
     * A line the plug-in sent with its prefix.
     */
    static String mm(String who, String text) {
        return "[" + who + "] ❤ Marry ▸ " + text;
    }

    static void assertSaid(List<String> out, String... expected) {
        assertTrue(out.containsAll(Arrays.asList(expected)), () -> "expected " + Arrays.toString(expected)
                + " in:\n" + String.join("\n", out));
    }

    static boolean mentions(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    static void marry(String a, String b) {
        run("join " + a, "join " + b, a + " /marry " + b, b + " /marry accept");
    }

    static StandInPlayer player(String name) {
        return server.online(name);
    }

    static File file(String name) {
        return root.resolve("plugins/Marry/" + name).toFile();
    }

    /**
     * Edits config.yml as an admin would, then reloads.
     */
    static List<String> config(String path, Object value) throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file("config.yml"));
        yaml.set(path, value);
        yaml.save(file("config.yml"));
        return run("/marry reload");
    }
}
