/*
 * Checks the plugin's console command and its hourly statistics by sending console lines to the
 * Server class and reading both what is printed to standard output and what lands in the
 * statistics file. Each test gets a fresh empty plugins folder and a new server, built in start;
 * its constructor enables the plugin. Standard output is swapped for a buffer before that server
 * is built, so even the startup message is captured, and the real output is put back after each
 * test.
 */
package com.telrador.memoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Principal on the stand-in server, as its start loads it, with a temporary plugins folder.
 */
class PrincipalTest
{
    /**
     * Keeps the real standard output so restore can put it back; otherwise later tests and JUnit
     * would print into this buffer.
     */
    private final PrintStream console = System.out;
    /**
     * The server's console sender prints with System.out.println, so command replies end up here
     * too.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    @TempDir
    File plugins;
    Server server;
    File statistics;

    @BeforeEach
    void start() throws Exception
    {
        // Must come before the server is built, since building it enables the plugin, which prints
        // at once; autoflush makes each println reach the buffer straight away.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        server = new Server(plugins);
        // The server gives the plugin the folder plugins/<name from plugin.yml>, so this path
        // assumes that name is Memoria.
        statistics = new File(plugins, "Memoria/estatisticas.yml");
    }

    @AfterEach
    void restore()
    {
        System.setOut(console);
    }

    /**
     * Runs the console lines and gives what they printed.
     */
    String run(String... lines) throws Exception
    {
        // Clearing first means the result holds only what these lines printed, not the startup
        // message or earlier commands.
        out.reset();
        for (String line : lines)
            server.dispatch(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * One item and one player in the first world, a mob and a player in a second.
     */
    void populate() throws Exception
    {
        run("summon Item", "summon Player");
        // No console line adds worlds, so the second world is added to the server's list directly;
        // the expected count of 2 players then shows that every world is read.
        World second = new World();
        second.getEntities().add(new Creature() {});
        second.getEntities().add(new Player() {});
        server.getWorlds().add(second);
    }

    @Test
    void startsAndStops() throws Exception
    {
        // Nothing else has printed since start swapped the output, so the startup message must
        // come first.
        assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("[Memoria] Iniciando"));
        // The file exists right after enable, yet the hourly test expects it to be empty until the
        // first write.
        assertTrue(statistics.isFile());
        out.reset();
        // dispatch calls onDisable and returns false for stop, so the stop message is the only
        // thing printed after the reset.
        assertFalse(server.dispatch("stop"));
        assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("[Memoria] Finalizando"));
    }

    @Test
    void memoriaCountsEveryWorld() throws Exception
    {
        populate();
        String reply = run("MEMORIA");
        assertTrue(reply.contains("Memoria Utilizada (MB): "));
        assertTrue(reply.contains("Memoria Maxima (MB): "));
        // ChatColor prints as '§' plus its code, so each count must follow its colour marker
        // directly: here 1 item, 1 mob, 2 players across both worlds and the plugin itself.
        assertTrue(reply.contains("Itens no chao: " + ChatColor.GREEN + 1));
        assertTrue(reply.contains("Mobs vivos: " + ChatColor.GREEN + 1));
        assertTrue(reply.contains("Players Online: " + ChatColor.GREEN + 2));
        assertTrue(reply.contains("TPS: "));
        assertTrue(reply.contains("Numero de Plugins: " + ChatColor.GREEN + 1));
    }

    @Test
    void hourlyStatisticsAppendOneBlock() throws Exception
    {
        populate();
        // 71999 ticks is one short of 20 ticks a second times 3600 seconds, so nothing is written
        // yet.
        run("tick sprint 71999");
        assertEquals(0, statistics.length());
        // The 72000th tick triggers the write, which also prints the success message.
        assertTrue(run("tick sprint 1").contains("[Memoria] Estatisticas salvas com sucesso"));
        String written = Files.readString(statistics.toPath());
        // Splitting on "Data: " gives one more piece than there are matches, so subtracting one
        // counts the blocks: exactly one per hour.
        assertEquals(1, written.split("Data: ").length - 1);
        assertTrue(written.contains("Itens no chao: 1\n"));
        assertTrue(written.contains("Players online: 2\n"));
        assertTrue(written.contains("Mobs Vivos: 1\n"));
        assertTrue(written.contains("Numero de plugins: 1\n"));
    }

    @Test
    void eachEntityCountsOnce() throws Exception
    {
        // The arrow is expected among items on the ground. Monster and Animals both extend
        // Creature, and each is expected to count once as a mob, so the total is 2.
        String reply = run("summon Arrow", "summon Monster", "summon Animals", "memoria");
        assertTrue(reply.contains("Itens no chao: " + ChatColor.GREEN + 1));
        assertTrue(reply.contains("Mobs vivos: " + ChatColor.GREEN + 2));
        // A whole hour in one burst writes the same counts that the reply showed.
        run("tick sprint 72000");
        String written = Files.readString(statistics.toPath());
        assertTrue(written.contains("Itens no chao: 1\n"));
        assertTrue(written.contains("Mobs Vivos: 2\n"));
    }

    @Test
    void memoriaShowsTheTpsOfTheMoment() throws Exception
    {
        // After 200 ticks getTPS has moved off its starting 20 and varies with timing, so the
        // expected value is read live instead of fixed.
        run("tick sprint 200");
        // The receiver is evaluated before the argument, so getTPS is read right after the reply,
        // with no tick in between.
        assertTrue(run("memoria").contains("TPS: " + ChatColor.GREEN + Lag.getTPS()));
    }

    @Test
    void colourBandsTurnAtTheirEdges() throws Exception
    {
        List<Entity> entities = server.getWorlds().get(0).getEntities();
        // nCopies repeats one instance, which is enough here because only the number of list
        // entries is counted.
        entities.addAll(Collections.nCopies(1000, new Item() {}));
        entities.addAll(Collections.nCopies(1000, new Creature() {}));
        entities.addAll(Collections.nCopies(200, new Player() {}));
        String reply = run("memoria");
        // These totals of 1000, 1000 and 200 are expected in yellow; after the additions below,
        // 1500, 2000 and 350 are expected in red. Values between these are not checked.
        assertTrue(reply.contains("Itens no chao: " + ChatColor.YELLOW + 1000));
        assertTrue(reply.contains("Mobs vivos: " + ChatColor.YELLOW + 1000));
        assertTrue(reply.contains("Players Online: " + ChatColor.YELLOW + 200));
        entities.addAll(Collections.nCopies(500, new Item() {}));
        entities.addAll(Collections.nCopies(1000, new Creature() {}));
        entities.addAll(Collections.nCopies(150, new Player() {}));
        reply = run("memoria");
        assertTrue(reply.contains("Itens no chao: " + ChatColor.RED + 1500));
        assertTrue(reply.contains("Mobs vivos: " + ChatColor.RED + 2000));
        assertTrue(reply.contains("Players Online: " + ChatColor.RED + 350));
    }

    @Test
    void failedWriteReportsTheErrorOnly() throws Exception
    {
        // The folder can be deleted only because it is empty once the file is gone; without it the
        // hourly write fails.
        statistics.delete();
        statistics.getParentFile().delete();
        String printed = run("tick sprint 72000");
        assertTrue(printed.contains("[Memoria] Erro ao salvar o estatisticas.yml"));
        // A failed write must print the error and leave out the success message.
        assertFalse(printed.contains("sucesso"));
    }
}
