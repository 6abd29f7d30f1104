// Stand-in for the Bukkit API: the running server, as plugins reach it.
package org.bukkit;

import java.util.List;

import org.bukkit.plugin.PluginManager;

public final class Bukkit
{
    /**
     * Replaced by each new Server, whereas Bukkit's setServer refuses a second one.
     */
    static Server server;

    public static List<World> getWorlds()
    {
        return server.getWorlds();
    }

    public static PluginManager getPluginManager()
    {
        return server.getPluginManager();
    }
}
