// Stand-in for the Bukkit API: runs each task on the ticks it is due.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler
{
    private final List<Runnable> tasks = new ArrayList<>();
    // For each task, the tick it is next due and its period.
    private final List<long[]> times = new ArrayList<>();
    private long currentTick = 0;

    /**
     * The plugin is ignored; Bukkit rejects a null or disabled one.
     */
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period)
    {
        tasks.add(task);
        times.add(new long[] { currentTick + delay, period });
        return tasks.size();
    }

    public void tick()
    {
        currentTick++;
        for (int i = 0; i < tasks.size(); i++)
        {
            long[] time = times.get(i);
            if (time[0] <= currentTick)
            {
                time[0] += time[1];
                tasks.get(i).run();
            }
        }
    }
}
