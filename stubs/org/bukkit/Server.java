/*
 * Stand-in for a Minecraft server that runs Bukkit plugins: it loads the plugin that plugin.yml
 * names, ticks 20 times a second and takes console lines: the plugin's commands, `summon <Type>`,
 * `tick sprint <n>` and `stop`.
 */
package org.bukkit;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server
{
    private final List<World> worlds = new ArrayList<>(List.of(new World()));
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = message -> System.out.println(message);
    private final Map<String, Object> commands;
    private final JavaPlugin plugin;

    @SuppressWarnings("unchecked")
    public Server(File pluginsFolder) throws Exception
    {
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        commands = (Map<String, Object>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")));
        pluginManager.addPlugin(plugin);
        // Only onEnable is called here; Bukkit calls a plugin's onLoad before onEnable.
        plugin.onEnable();
    }

    public List<World> getWorlds()
    {
        return worlds;
    }

    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    public BukkitScheduler getScheduler()
    {
        return scheduler;
    }

    /**
     * Runs one console line; false once the server has stopped.
     */
    public boolean dispatch(String line) throws Exception
    {
        String[] words = line.trim().split(" +");
        // Only command names listed under commands in plugin.yml match here, and their aliases are
        // ignored; Bukkit registers those aliases as well.
        if (commands.containsKey(words[0].toLowerCase()))
            plugin.onCommand(console, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
        else if (words.length == 2 && words[0].equals("summon"))
            worlds.get(0).getEntities().add((Entity) Proxy.newProxyInstance(Entity.class.getClassLoader(),
                new Class<?>[] { Class.forName("org.bukkit.entity." + words[1]) }, (proxy, method, args) -> null));
        else if (words.length == 3 && words[0].equals("tick") && words[1].equals("sprint"))
            for (int ticks = Integer.parseInt(words[2]); ticks > 0; ticks--)
                scheduler.tick();
        else if (words[0].equals("stop"))
        {
            plugin.onDisable();
            return false;
        }
        else
            System.out.println("Unknown command");
        return true;
    }

    public static void main(String[] args) throws Exception
    {
        File plugins = new File("plugins");
        plugins.mkdirs();
        Server server = new Server(plugins);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() ->
        {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine())
                lines.add(in.nextLine());
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true)
        {
            server.scheduler.tick();
            long next = System.nanoTime() + 50000000L;
            for (String line; (line = lines.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; )
                if (!server.dispatch(line))
                    return;
        }
    }
}
