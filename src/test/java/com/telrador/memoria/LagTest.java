/*
 * Ticks Lag a hundred times, about 2 ms apart, and checks that getTPS then measures those gaps.
 */
package com.telrador.memoria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LagTest
{
    @Test
    void tpsFromTicksSpacedInTime() throws Exception
    {
        Lag lag = new Lag();
        // Lag's counter is static and shared with other tests, but a hundred runs still overwrite
        // every slot.
        for (int tick = 0; tick < 100; tick++)
        {
            lag.run();
            Thread.sleep(2);
        }
        double tps = Lag.getTPS();
        // 99 gaps of at least 2 ms each
        assertTrue(tps > 1 && tps <= 500, "TPS " + tps);
    }
}
