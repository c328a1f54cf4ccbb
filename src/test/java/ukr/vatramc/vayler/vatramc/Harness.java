/*
 * Test harness: starts the stand-in server in-process on a temporary folder and loads the plug-in
 * from the built classes by its plugin.yml and config.yml, as the stand-in server loads a jar.
 * Ticks are driven by hand on the test thread, which stands for the main thread. portal() also
 * starts the portal replacement on a free port and points config.yml at it.
 */
package ukr.vatramc.vayler.vatramc;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Portal;

final class Harness implements AutoCloseable {
    static final String TOKEN = "test-token";

    final File dir;
    final File data;
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    private final Logger pluginLog = Logger.getLogger("VatraMC");
    Server server;
    Portal portal;
    private int portalPort;

    Harness(File dir) throws IOException {
        this.dir = dir;
        this.data = new File(dir, "plugins/VatraMC");
        config("apiUrl", "http://127.0.0.1:1");
        pluginLog.addHandler(logHandler);
    }

    /** Starts the portal replacement (again, on the same port and state file once it ran). */
    Harness portal() throws IOException {
        portal = new Portal(portalPort, TOKEN, new File(dir, "portal.json").toPath());
        portal.start();
        portalPort = portal.getPort();
        return config("pluginToken", TOKEN, "apiUrl", "http://127.0.0.1:" + portalPort);
    }

    /** Sets keys of the plug-in's config.yml, starting from the shipped one. */
    Harness config(Object... keysAndValues) throws IOException {
        File file = new File(data, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("target/classes/config.yml"));
        for (int i = 0; i < keysAndValues.length; i += 2) config.set((String) keysAndValues[i], keysAndValues[i + 1]);
        config.save(file);
        return this;
    }

    Harness start(String... without) {
        server = new Server(dir);
        server.start(Set.of(without), List.of(new File("target/classes")));
        return this;
    }

    void restart() {
        server.stop();
        start();
    }

    VatraMC plugin() {
        return JavaPlugin.getPlugin(VatraMC.class);
    }

    Player join(String name) {
        server.runLine("join " + name);
        return server.getPlayerExact(name);
    }

    /** Joins a player whose site account the portal links at this join, and waits for the welcome. */
    Player joinLinked(String name, int minutes) {
        portal.command("account " + name + " " + minutes + " 0");
        Player player = join(name);
        await(() -> got(player.received, "VatraMC ====="));
        return player;
    }

    void run(String line) {
        server.runLine(line);
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Ticks, letting async work finish, until the condition holds; fails after 20 s. */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            server.tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ticks for about the given real time, so that pending async replies come in. */
    void settle(int millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    static boolean got(List<String> received, String text) {
        return received.stream().anyMatch(line -> line.contains(text));
    }

    static long count(List<String> received, String text) {
        return received.stream().filter(line -> line.contains(text)).count();
    }

    boolean done(Player player, String achievementId) {
        return plugin().getProgressManager().isCompleted(player, achievementId);
    }

    /** Progress as saved in progress.yml. */
    int progress(Player player, String achievementId) {
        plugin().getProgressManager().saveAll();
        return yaml("progress.yml").getInt(player.getUniqueId() + "." + achievementId + ".progress", 0);
    }

    YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(new File(data, name));
    }

    boolean unlocked(String nick, String achievementName) {
        Portal.Account account = portal.account(nick);
        synchronized (portal) {
            return account != null && account.achievements.contains(achievementName);
        }
    }

    @Override
    public void close() {
        if (server != null) server.stop();
        if (portal != null) portal.stop();
        pluginLog.removeHandler(logHandler);
    }
}
