/*
 * Checks when scheduled tasks run: timer tasks against a next-run time, interval tasks against a
 * count of calls, and TaskProvider against its name registry. The anonymous subclasses record each
 * call in runs, T for a run and - for a call that was not yet due, so a test compares the whole
 * sequence as one string.
 */
package com.renretra.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renretra.TestSupport;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The timer and interval bases of tasks, and the task provider. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by the timer and interval subclasses; a test clears it with setLength(0) between
     * cases.
     */
    private final StringBuilder runs = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private BaseTimerTask timer(String name) {
        return new BaseTimerTask(context, name) {
            @Override
            protected void onTime() {
                runs.append('T');
                // Moves the next-run time forward, so the following execute is not due.
                nextTime();
            }

            @Override
            protected void onNotYet() {
                runs.append('-');
            }
        };
    }

    private BaseIntervalTask interval(String name) {
        return new BaseIntervalTask(context, name) {
            @Override
            public void doTask() {
                runs.append('T');
            }

            @Override
            public void onNotYet() {
                runs.append('-');
            }
        };
    }

    @Test
    public void timerRunsWhenDueThenWaits() {
        // Due at once on the first execute, then an hour away: the first call runs, the second
        // waits.
        BaseTimerTask task = timer("sync").schedule(1, Calendar.HOUR);
        task.execute();
        task.execute();

        assertEquals("T-", runs.toString());
        // The task name comes back upper-cased: sync becomes SYNC.
        assertEquals("SYNC", task.getTaskName());
    }

    @Test
    public void nextTimePerUnit() {
        // Each Calendar unit with its length in seconds; after schedule(2, unit) nextTime must
        // land twice that many seconds later, e.g. HOUR gives 7200000 ms, within a second for the
        // time the loop takes.
        int[][] units = {{Calendar.DATE, 86400}, {Calendar.HOUR, 3600}, {Calendar.MINUTE, 60}, {Calendar.SECOND, 1}};
        for (int[] unit : units) {
            BaseTimerTask task = timer("unit" + unit[0]).schedule(2, unit[0]);
            long before = System.currentTimeMillis();
            task.nextTime();
            long delta = task.getNextTime().getTime() - before;
            assertTrue(unit[0] + ": " + delta, Math.abs(delta - 2000L * unit[1]) < 1000);
        }
        // A unit outside these four, such as YEAR, makes nextTime throw.
        assertThrows(RuntimeException.class, () -> timer("bad").schedule(1, Calendar.YEAR).nextTime());
    }

    @Test
    public void intervalRunsFirstThenEveryNth() {
        BaseIntervalTask unset = interval("unset");
        unset.execute();
        // doEvery(0) also counts as no interval.
        unset.doEvery(0).execute();
        assertEquals("without an interval every run is due", "TT", runs.toString());

        runs.setLength(0);
        // With doFirst and every 3, six calls run on calls 1, 3 and 6.
        BaseIntervalTask task = interval("push").doFirst().doEvery(3);
        for (int i = 0; i < 6; i++) task.execute();
        assertEquals("T-T--T", runs.toString());

        runs.setLength(0);
        // Every 2 without doFirst: call 1 waits, call 2 runs.
        BaseIntervalTask later = interval("later").doEvery(2);
        later.execute();
        later.execute();
        assertEquals("without doFirst the first run waits its turn", "-T", runs.toString());
    }

    @Test
    public void providerRefusesAnUnknownTask() {
        TaskProvider provider = TaskProvider.get();
        // An unknown name throws a NullPointerException whose message ends with that name.
        NullPointerException refused = assertThrows(NullPointerException.class,
                () -> provider.createTask(context, "nope"));
        assertTrue(refused.getMessage().endsWith("nope"));

        // the task names are hidden strings, blank here: every task is registered under one name, the last wins
        assertTrue(provider.createTask(context, TaskProvider.IDENTITY_TASK_KEY) instanceof TopicSyncTask);
    }
}
