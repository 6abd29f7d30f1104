package com.telrador.memoria;

/**
 * Runs on every server tick and keeps when the last 100 ticks ran, to give the ticks per second.
 */
public class Lag implements Runnable
{
    private static final long[] TICKS = new long[100];
    private static int count = 0;

    /**
     * Ticks per second over the last 100 ticks; 20, the rate a server aims at, until that many
     * have run.
     */
    public static double getTPS()
    {
        if (count < TICKS.length)
            return 20;
        // The newest stamp sits at count - 1 and the oldest kept at count, so elapsed spans 99
        // gaps; 4.95 s gives 20 TPS.
        long elapsed = TICKS[(count - 1) % TICKS.length] - TICKS[count % TICKS.length];
        return (TICKS.length - 1) * 1000000000.0 / elapsed;
    }

    public void run()
    {
        TICKS[count % TICKS.length] = System.nanoTime();
        count++;
    }
}
