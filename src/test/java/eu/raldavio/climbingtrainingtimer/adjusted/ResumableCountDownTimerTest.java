/*
 * Checks a 3000 ms countdown with 100 ms ticks by advancing Robolectric's main-looper clock with
 * idleFor and recording each callback. Second ticks and finish share one list so their order can
 * be asserted together.
 */
package eu.raldavio.climbingtrainingtimer.adjusted;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The countdown's own rules, on the main looper with Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
public class ResumableCountDownTimerTest {

    private final List<String> calls = new ArrayList<>();
    private final List<Long> ticks = new ArrayList<>();

    /**
     * JUnit creates a new test instance per method, so each test gets a fresh timer and empty
     * lists.
     */
    private ResumableCountDownTimer timer = new ResumableCountDownTimer(3000, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
            ticks.add(millisUntilFinished);
        }

        @Override
        public void onSecondsTick(int second) {
            calls.add(Integer.toString(second));
        }

        @Override
        public void onFinish() {
            calls.add("finish");
        }
    };

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ticksEveryIntervalAndOnceForEachElapsedSecondThenFinishes() {
        timer.start();
        idleFor(250);
        // The first tick arrives at start with the full 3000, then one every 100 ms, so 250 ms
        // yields three.
        assertEquals(Arrays.asList(3000L, 2900L, 2800L), ticks);
        idleFor(749);
        assertEquals(Arrays.asList(), calls);
        idleFor(1);
        // The first second tick fires exactly at 1000 ms elapsed and reports 2 whole seconds left;
        // at 999 ms nothing has fired.
        assertEquals(Arrays.asList("2"), calls);
        idleFor(5000);
        assertEquals(Arrays.asList("2", "1", "0", "finish"), calls);
        assertEquals(0, timer.getMillisLeft());
        // Ticks run from 3000 down to 100 in steps of 100, which is 30; no tick reports 0.
        assertEquals(30, ticks.size());
    }

    @Test
    public void pauseHoldsTheTimeLeftAndResumeGoesOnFromIt() {
        timer.start();
        idleFor(1500);
        timer.pause();
        idleFor(10000);
        assertEquals(1500, timer.getMillisLeft());
        assertEquals(Arrays.asList("2"), calls);

        timer.resume();
        idleFor(499);
        assertEquals(Arrays.asList("2"), calls);
        idleFor(1);
        // Resuming from 1500 reaches the 1000 boundary after 500 ms, so "1" appears only then.
        assertEquals(Arrays.asList("2", "1"), calls);
        idleFor(1000);
        assertEquals(Arrays.asList("2", "1", "0", "finish"), calls);
    }

    @Test
    public void cancelEndsEveryCallbackAndResumeDoesNotRestartIt() {
        timer.start();
        idleFor(1500);
        timer.cancel();
        // This count, taken at cancel, must not grow even after resume.
        int tickCount = ticks.size();
        timer.resume();
        idleFor(5000);
        assertEquals(Arrays.asList("2"), calls);
        assertEquals(tickCount, ticks.size());
    }
}
