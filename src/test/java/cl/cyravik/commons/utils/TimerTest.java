/*
 * Checks the per-thread tag stopwatch: reads with no timer or an unknown tag, frozen stopped
 * intervals, tag order in toString, and isolation between threads.
 */
package cl.cyravik.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TimerTest {

    @After
    public void clear() {
        // Timer state belongs to the test thread, so it is cleared after each test to keep one
        // test's tags out of the next.
        Timer.clear();
    }

    @Test
    public void unknownThreadGivesZeroAndUnknownTagMinusOne() {
        assertEquals(0, Timer.get("a"));
        assertEquals(0, Timer.stop("a"));
        Timer.start("a");
        // With a timer present an unknown tag reads -1, while with no timer at all a read gives 0;
        // stop gives 0 in both cases.
        assertEquals(-1, Timer.get("b"));
        assertEquals(0, Timer.stop("b"));
    }

    @Test
    public void stoppedIntervalIsFrozenAndTagsKeepTheirFirstPosition() throws Exception {
        Timer.start("a");
        Timer.start("b");
        Thread.sleep(20);
        long a = Timer.stop("a");
        assertTrue(a >= 20);
        Thread.sleep(20);
        assertEquals(a, Timer.get("a"));
        assertTrue(Timer.get("b") >= 40);
        // Restarting a keeps its original first place, so toString still lists a before b.
        Timer.start("a");
        assertTrue(Timer.getTimer().toString(), Timer.getTimer().toString().matches("a: \\d+ ms, b: \\d+ ms"));
    }

    @Test
    public void timersBelongToTheirThread() throws Exception {
        Timer.start("a");
        Timer[] other = new Timer[1];
        Thread t = new Thread(() -> other[0] = Timer.getTimer());
        t.start();
        t.join();
        assertNull(other[0]);
        assertNotNull(Timer.getTimer());
        Timer.clear();
        assertNull(Timer.getTimer());
    }
}
