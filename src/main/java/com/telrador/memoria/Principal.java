/*
 * Measures server load for a Bukkit plugin, both on a timer and on request. On enable it makes
 * sure a statistics file exists in the plugin's data folder and schedules two synchronous
 * repeating tasks: a Lag instance that runs every tick, and an hourly job that counts players,
 * item-like entities and mobs across all worlds. The hourly job appends those counts, together
 * with TPS, memory and plugin count, to the file. The /memoria command sends the same figures to
 * the sender in chat: it refreshes the static memory fields and calls checkEntity, which repeats
 * the entity count and colours each value by fixed thresholds. TPS in both paths is read from
 * Lag.getTPS().
 */
package com.telrador.memoria;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Creature;
import org.bukkit.entity.EnderSignal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class Principal extends JavaPlugin
{
    public Principal plugin;
    /**
     * Set once in onEnable and then read by the hourly task, which opens it in append mode on
     * every run.
     */
    public File file;
    public static FileConfiguration configFile;

    public void onEnable()
    {
        System.out.print("[Memoria] Iniciando - Autor: autorexemplo!");
        file = new File(getDataFolder(), "estatisticas.yml");
        // mkdir creates only the data folder itself, not any missing parent above it. If creation
        // fails, only a message is printed: enabling continues and the hourly task is still
        // scheduled.
        if(file.exists() == false)
        {
            try
            {
                file.getParentFile().mkdir();
                file.createNewFile();
            }
            catch(Exception e)
            {
                System.out.println("Nao pode criar estatisticas.yml");
            }
        }

        // 20 ticks per second, so the statistics are appended once per hour
        final int sec = 3600;
        // A sync task runs on the main server thread, so reading every world's entity list here
        // happens between ticks. The first run and each period are 72000 ticks (20 * 3600).
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
        {
            public void run()
            {

                // The counts restart at zero on each run, so each block in the file describes one
                // moment rather than a running total.
                int playersonline = 0, mobs = 0, itens = 0;
                for (int worlds = 0; worlds < Bukkit.getWorlds().size(); worlds++)
                {
                    for (Entity e : Bukkit.getWorlds().get(worlds).getEntities())
                    {
                        if (e instanceof Player)
                            playersonline++;
                        if (e instanceof EnderSignal)
                            itens++;
                        if (e instanceof Item)
                            itens++;
                        if (e instanceof FallingBlock)
                            itens++;
                        if (e instanceof Boat)
                            itens++;
                        if (e instanceof Minecart)
                            itens++;
                        if (e instanceof ExperienceOrb)
                            itens++;
                        // Arrow, Snowball and Fireball are left out here because each has its own
                        // check below. Without this exclusion those three would be counted twice
                        // as items.
                        if (e instanceof Projectile && !(e instanceof Arrow || e instanceof Snowball || e instanceof Fireball))
                            itens++;
                        if (e instanceof TNTPrimed)
                            itens++;
                        if (e instanceof Arrow)
                            itens++;
                        if (e instanceof Snowball)
                            itens++;
                        if (e instanceof Fireball)
                            itens++;
                        if (e instanceof Monster)
                            mobs++;
                        if (e instanceof Animals)
                            mobs++;
                        // Creatures that are neither Monster nor Animals are still counted as
                        // mobs, but only once, through this check.
                        if (e instanceof Creature && !(e instanceof Monster || e instanceof Animals))
                            mobs++;
                    }
                }

                try
                {
                    Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
                    // The pattern gives month/day/year with a 24-hour clock and a trailing space,
                    // for example "[03/07/2024 14:05:09] ".
                    String data = new SimpleDateFormat("[MM/dd/yyyy HH:mm:ss] ").format(Calendar.getInstance().getTime());
                    // Integer division by 1048576 (1024 * 1024) gives whole megabytes before the
                    // value becomes a double, e.g. 1610612736 bytes used becomes 1536.0.
                    double MemoriaUsada = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576;
                    // Runtime.maxMemory() returns Long.MAX_VALUE when the JVM has no limit, so the
                    // logged maximum can be very large.
                    double MemoriaMaxima = Runtime.getRuntime().maxMemory() / 1048576;
                    double tps = Lag.getTPS();
                    // The true flag makes FileWriter append, so each hour adds a new block below
                    // the earlier ones instead of overwriting them. If opening the file throws,
                    // control goes straight to the catch and nothing is written.
                    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
                    out.println("");
                    out.println("Data: " + data);
                    out.println("TPS: " + tps);
                    out.println("Memoria Maxima: " + MemoriaMaxima);
                    out.println("Memoria Usada: " + MemoriaUsada);
                    out.println("Itens no chao: " + itens);
                    out.println("Players online: " + playersonline);
                    out.println("Mobs Vivos: " + mobs);
                    out.println("Numero de plugins: " + plugins.length);
                    out.println("");
                    out.println("");
                    out.close();
                    // PrintWriter never throws on write. checkError() after close() reports any
                    // failure during the writes or the close, and throwing here sends that case to
                    // the same error message as a failed open.
                    if (out.checkError())
                        throw new IOException();
                    System.out.println("[Memoria] Estatisticas salvas com sucesso");
                }
                catch (IOException e)
                {
                    System.out.println("[Memoria] Erro ao salvar o estatisticas.yml");
                }
            }

        }, 20 * sec, 20 * sec);
        // Lag is started with no delay and a period of one tick, so Lag.getTPS() is backed by a
        // task that runs on every server tick.
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new Lag(), 0, 1);
    }

    public void onDisable()
    {
        System.out.print("[Memoria] Finalizando - Autor: autorexemplo");
    }

    /**
     * Memory and TPS as of the last /memoria, which sets them again.
     */
    public static double MemoriaUsada = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576;
    /**
     * Like MemoriaUsada, this is computed when the class loads and is recomputed in whole
     * megabytes by onCommand.
     */
    public static double MemoriaMaxima = Runtime.getRuntime().maxMemory() / 1048576;
    public static double tps = Lag.getTPS();
    public static String data = new SimpleDateFormat("[MM/dd/yyyy HH:mm:ss] ").format(Calendar.getInstance().getTime());

    /**
     * Counts entities with the same rules as the hourly task, then sends five chat lines to the
     * sender. It also overwrites the static tps field, so the value stays in place after the call
     * returns.
     */
    public static void checkEntity(CommandSender sender)
    {
        tps = Lag.getTPS();
        int playersonline = 0, mobs = 0, itens = 0;
        for (int worlds = 0; worlds < Bukkit.getWorlds().size(); worlds++)
        {
            for (Entity e : Bukkit.getWorlds().get(worlds).getEntities())
            {
                if (e instanceof Player)
                    playersonline++;
                if (e instanceof EnderSignal)
                    itens++;
                if (e instanceof Item)
                    itens++;
                if (e instanceof FallingBlock)
                    itens++;
                if (e instanceof Boat)
                    itens++;
                if (e instanceof Minecart)
                    itens++;
                if (e instanceof ExperienceOrb)
                    itens++;
                if (e instanceof Projectile && !(e instanceof Arrow || e instanceof Snowball || e instanceof Fireball))
                    itens++;
                if (e instanceof TNTPrimed)
                    itens++;
                if (e instanceof Arrow)
                    itens++;
                if (e instanceof Snowball)
                    itens++;
                if (e instanceof Fireball)
                    itens++;
                if (e instanceof Monster)
                    mobs++;
                if (e instanceof Animals)
                    mobs++;
                if (e instanceof Creature && !(e instanceof Monster || e instanceof Animals))
                    mobs++;
            }
        }

        ChatColor colortps;
        // For TPS a higher value is better. For example, 16.5 fails the check for 18 but passes
        // the one for 15, so it is shown in yellow.
        if (tps >= 18)
            colortps = ChatColor.GREEN;
        else if (tps >= 15)
            colortps = ChatColor.YELLOW;
        else
            colortps = ChatColor.RED;

        ChatColor colormobs;
        // For the counts below, higher values are worse, so the order is reversed: with 1200 mobs,
        // the check for 2000 fails and the one for 1000 passes, giving yellow.
        if (mobs >= 2000)
            colormobs = ChatColor.RED;
        else if (mobs >= 1000)
            colormobs = ChatColor.YELLOW;
        else
            colormobs = ChatColor.GREEN;

        ChatColor coloritens;
        if (itens >= 1500)
            coloritens = ChatColor.RED;
        else if (itens >= 1000)
            coloritens = ChatColor.YELLOW;
        else
            coloritens = ChatColor.GREEN;

        ChatColor colorplayers;
        if (playersonline >= 350)
            colorplayers = ChatColor.RED;
        else if (playersonline >= 200)
            colorplayers = ChatColor.YELLOW;
        else
            colorplayers = ChatColor.GREEN;

        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        ChatColor colorplugins;
        if (plugins.length >= 70)
            colorplugins = ChatColor.RED;
        else if (plugins.length >= 40)
            colorplugins = ChatColor.YELLOW;
        else
            colorplugins = ChatColor.GREEN;

        // "§e" is the raw section-sign colour code for yellow, the same as ChatColor.YELLOW used
        // on the lines below.
        sender.sendMessage(ChatColor.RED + "[Memoria]§e Itens no chao: " + coloritens + itens);
        sender.sendMessage(ChatColor.RED + "[Memoria]§e Mobs vivos: " + colormobs + mobs);
        sender.sendMessage(ChatColor.RED + "[Memoria]§e Players Online: " + colorplayers + playersonline);
        sender.sendMessage(ChatColor.RED + "[Memoria] " + ChatColor.YELLOW + "TPS: " + colortps + tps);
        sender.sendMessage(ChatColor.RED + "[Memoria] " + ChatColor.YELLOW + "Numero de Plugins: " + colorplugins + plugins.length);
    }


    /**
     * Returning true in every case means Bukkit never shows the command's usage text, even when
     * the label does not match and nothing is sent.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
    {
        // commandLabel is the alias the player actually typed, so only the exact word "memoria",
        // in any letter case, produces output.
        if (commandLabel.equalsIgnoreCase("memoria"))
        {
            // Division happens on long values before the result becomes a double, so memory is
            // reported in whole megabytes.
            MemoriaUsada = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576;
            MemoriaMaxima = Runtime.getRuntime().maxMemory() / 1048576;
            sender.sendMessage(ChatColor.RED + "[Memoria] " + ChatColor.YELLOW + "Memoria Utilizada (MB): " + MemoriaUsada);
            sender.sendMessage(ChatColor.RED + "[Memoria] " + ChatColor.YELLOW + "Memoria Maxima (MB): " + MemoriaMaxima);
            checkEntity(sender);
        }
        return true;
    }
}
