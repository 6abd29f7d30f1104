// Stand-in for the Bukkit API: the plugins that the server loaded.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

public class PluginManager
{
    private final List<Plugin> plugins = new ArrayList<>();

    public void addPlugin(Plugin plugin)
    {
        plugins.add(plugin);
    }

    public Plugin[] getPlugins()
    {
        return plugins.toArray(new Plugin[0]);
    }
}
