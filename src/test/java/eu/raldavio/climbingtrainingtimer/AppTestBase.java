package eu.raldavio.climbingtrainingtimer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app from its launcher with the timer's static state reset, records the sounds that
 * play by their raw resource name, and drives Robolectric's clock while the timer's own threads
 * catch up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    final Context context = RuntimeEnvironment.getApplication();
    final List<String> sounds = Collections.synchronizedList(new ArrayList<String>());
    ActivityController<TimedWorkRestActivity> controller;
    TimedWorkRestActivity activity;

    @Before
    public void resetTimerAndSounds() {
        TimedWorkRestActivity.mTimedTimer = null;
        TimedWorkRestActivity.currentTab = -1;
        TimedWorkRestActivity.currentTabToRestore = -1;
        TimedWorkRestActivity.mPaginEnabled = true;

        /** Robolectric names the data source of MediaPlayer.create(context, id) by the resource's uri */
        final Map<DataSource, String> names = new HashMap<>();
        for (String name : new String[] {"minutesbeeps", "ping", "pingalmost1", "pingalmost2s", "pingalmost3s"}) {
            int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            names.put(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id), name);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(50, 0);
            info.scheduleEventAtOffset(1, (mp, shadow) -> sounds.add(names.get(dataSource)));
            return info;
        });
    }

    @After
    public void stopRunningTimer() {
        if (TimedWorkRestActivity.mPaginEnabled || activity == null) return;
        View stop = page().findViewById(R.id.textViewStop);
        if (stop.getVisibility() == View.VISIBLE) stop.performClick();
        settle();
    }

    void saveTimes(int tab, int secondsWork, int secondsRest) {
        context.getSharedPreferences("custom timed work rest timer " + tab, 0).edit()
                .putInt("secondsWork", secondsWork).putInt("secondsRest", secondsRest).commit();
    }

    /** Opens the launcher and the timer screen through the launcher's button */
    TimedWorkRestActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonTimedWorkRest).performClick();
        controller = Robolectric.buildActivity(TimedWorkRestActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        return activity = controller.get();
    }

    /** The page of the selected tab */
    View page() {
        return TimedWorkRestActivity.mViewPager.findViewWithTag(TimedWorkRestActivity.currentTab);
    }

    String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    void click(int id) {
        page().findViewById(id).performClick();
        settle();
    }

    /**
     * Runs what the UI thread was handed and lets the timer's threads run what is due, until the UI
     * thread has nothing left: a frame drawn on the UI thread moves Robolectric's clock, which can
     * make another tick due.
     */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 2; i++) {
                try {
                    Thread.sleep(2);
                    /** A message posted now runs after every message that is due on the timer's looper */
                    Object bigTimer = bigTimer();
                    Handler handler = bigTimer == null ? null : ReflectionHelpers.getField(bigTimer, "handlerTimer");
                    CountDownLatch done = new CountDownLatch(1);
                    if (handler != null && handler.post(done::countDown)) done.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The current timer's BigTimer, which holds its threads, looper and sounds; null without a timer */
    Object bigTimer() {
        return TimedWorkRestActivity.mTimedTimer == null ? null
                : ReflectionHelpers.getField(TimedWorkRestActivity.mTimedTimer, "mBigTimer");
    }

    void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Advances the clock until the condition holds, at most maxMillis; fails after that */
    void advanceUntil(BooleanSupplier condition, long maxMillis) {
        for (long passed = 0; !condition.getAsBoolean(); passed += 100) {
            assertTrue("not within " + maxMillis + " ms", passed < maxMillis);
            advance(100);
        }
    }

    /** Presses Start and waits, without moving the clock, until the preparation counts */
    void start() {
        click(R.id.textViewStart);
        for (int i = 0; i < 400 && !text(R.id.tvTimer).equals("0:10"); i++) settle();
        for (int i = 0; i < 400 && !text(R.id.textViewAction).equals("Prepare"); i++) settle();
    }
}
