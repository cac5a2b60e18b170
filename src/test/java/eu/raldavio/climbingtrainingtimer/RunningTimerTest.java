/*
 * Drives whole workouts on the first tab by pressing the page's controls and moving Robolectric's
 * clock with AppTestBase's advance and advanceUntil. It then checks the page texts, colors,
 * notification, sounds and vibration the timer shows. Each test saves short work and rest times
 * before launch so the phases end within seconds, and start() leaves the timer at the ten-second
 * preparation. The private helpers at the end read the selected page and the notification with id
 * 3 that the timer posts while running or paused.
 */
package eu.raldavio.climbingtrainingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A running workout, from the timer screen's Start control. */
public class RunningTimerTest extends AppTestBase {

    @Test
    public void startRunsPreparationWorkRestAndWorkWithSounds() {
        // Vibration is off by default, so it is turned on before the activity reads its settings
        // at start.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_vibrate", true).commit();
        saveTimes(1, 21, 2);
        launch();
        start();
        // Starting vibrates once, for 100 ms.
        assertEquals(100, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(Color.parseColor("#FF8C00"), actionColor());
        // While running, the action bar hides, paging between tabs is off and the window keeps the
        // screen on.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertFalse(TimedWorkRestActivity.mPaginEnabled);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("Playing", notificationText());
        assertControls(View.INVISIBLE, View.VISIBLE);

        // The 10 s preparation must hand over to 21 s of work within 11000 ms.
        advanceUntil(() -> isAt("Work", "0:21"), 11000);
        // The total 0:10 is the preparation just passed, and the exercise number stays 0 until the
        // first work ends.
        assertEquals("0:10 0", text(R.id.tvTimerTotal) + " " + text(R.id.textViewExerciseNo));
        assertEquals(Color.parseColor("#32CD32"), actionColor());
        // The preparation's closing seconds give exactly these recorded sounds in this order,
        // ending with ping as work begins.
        assertEquals(Arrays.asList("pingalmost2s", "pingalmost2s", "pingalmost1", "ping"), sounds);

        // 0:31 is the 10 s preparation plus 21 s of work, and the number went to 1 when that work
        // ended.
        advanceUntil(() -> isAt("Rest", "0:02"), 22000);
        assertEquals("0:31 1", text(R.id.tvTimerTotal) + " " + text(R.id.textViewExerciseNo));
        advanceUntil(() -> isAt("Work", "0:21"), 3000);
        // The rest adds its 2 s, so 31 + 2 = 33, and the number stays 1 into the next work.
        assertEquals("0:33 1", text(R.id.tvTimerTotal) + " " + text(R.id.textViewExerciseNo));
        // The whole list is compared, so an extra, missing or reordered sound during the 21 s work
        // or the 2 s rest fails the test.
        assertEquals(Arrays.asList("pingalmost2s", "pingalmost2s", "pingalmost1", "ping",
                "minutesbeeps", "pingalmost3s", "pingalmost2s", "pingalmost2s", "pingalmost1", "minutesbeeps", "ping",
                "pingalmost1", "ping"), sounds);
    }

    @Test
    public void pauseHoldsTheCountdownAndResumeGoesOn() {
        saveTimes(1, 3, 2);
        launch();
        start();
        // After 3000 ms the preparation is still counting, so the pause lands inside it.
        advance(3000);
        click(R.id.textViewPause);
        assertEquals("RESUME", text(R.id.textViewPause));
        assertEquals("Paused", notificationText());
        assertTrue(activity.getSupportActionBar().isShowing());
        String held = text(R.id.tvTimer);

        // Editing is refused while paused: only the toast shows, and no dialog fragment is added.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        assertEquals("The timer should be stopped first", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        // 5000 ms of clock must leave both the held time and the phase unchanged.
        advance(5000);
        assertEquals(held, text(R.id.tvTimer));
        assertEquals("Prepare", text(R.id.textViewAction));

        // Resume goes on from the held time: 3 s before the pause plus 5 s after it make 8 s,
        // short of the 10 s preparation, so Prepare still shows.
        click(R.id.textViewPause);
        assertEquals("PAUSE", text(R.id.textViewPause));
        assertEquals("Playing", notificationText());
        advance(5000);
        assertEquals("Prepare", text(R.id.textViewAction));
        advanceUntil(() -> isAt("Work", "0:03"), 5000);

        click(R.id.textViewPause);
        /** The next phase's countdown is made on the timer's looper after the Skip's pause */
        Handler timerLooper = ReflectionHelpers.getField(bigTimer(), "handlerTimer");
        Semaphore skipped = new Semaphore(0);
        // The posted task blocks the timer's looper until the release, so the Skip click is
        // handled on the UI thread first and whatever it queues on that looper runs afterwards.
        timerLooper.post(skipped::acquireUninterruptibly);
        page().findViewById(R.id.textViewSkip).performClick();
        skipped.release();
        // 3000 ms would finish the 2 s rest if it counted, so still seeing Rest 0:02 shows that
        // the new phase started paused.
        advance(3000);
        assertTrue("the next phase waits for Resume", isAt("Rest", "0:02"));
    }

    @Test
    public void skipEndsThePhaseAndASkippedRestIsFollowedByAPreparation() {
        // A 20 s rest is long enough that reaching Prepare within 500 ms can only come from Skip.
        saveTimes(1, 3, 20);
        launch();
        start();
        click(R.id.textViewSkip);
        advanceUntil(() -> isAt("Work", "0:03"), 500);
        advanceUntil(() -> isAt("Rest", "0:20"), 4000);
        // A skipped rest must be followed by a fresh 10 s preparation, not by work.
        click(R.id.textViewSkip);
        advanceUntil(() -> isAt("Prepare", "0:10"), 500);
        advanceUntil(() -> isAt("Work", "0:03"), 11000);
        // The skipped preparation and rest add nothing to the total: the 3 s work and the second
        // 10 s preparation make 0:13.
        assertEquals("0:13 1", text(R.id.tvTimerTotal) + " " + text(R.id.textViewExerciseNo));
    }

    @Test
    public void stopEndsTheCountdownAndBringsBackTheStoppedScreen() {
        saveTimes(1, 3, 2);
        launch();
        start();
        advance(2000);
        Object bigTimer = bigTimer();
        // The thread t2 is taken from the BigTimer before Stop, so that it can still be checked
        // after the timer has stopped.
        Thread phases = ReflectionHelpers.getField(bigTimer, "t2");
        click(R.id.textViewStop);
        assertEquals("Stopped 0:00", text(R.id.textViewAction) + " " + text(R.id.tvTimer));
        assertControls(View.VISIBLE, View.INVISIBLE);
        assertNull(notification());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getSupportActionBar().getNavigationMode());
        assertTrue(TimedWorkRestActivity.mPaginEnabled);
        // 12000 ms exceed a full preparation, so any countdown still running would change the
        // text.
        advance(12000);
        assertEquals("Stopped 0:00", text(R.id.textViewAction) + " " + text(R.id.tvTimer));
        assertFalse("the phase thread ends", phases.isAlive());

        // The BigTimer kept from before Stop is read after the new start, and each of its players
        // must be in the END state, which MediaPlayer enters on release.
        start();
        for (String player : new String[] {"mp_minute", "mp_0s", "mp_1s", "mp_2s", "mp_3s"}) {
            MediaPlayer sound = ReflectionHelpers.getField(bigTimer, player);
            assertEquals("a new start releases " + player, ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        }
    }

    @Test
    public void theTrialEndsAtTheSecondWorkUnlessPurchased() {
        // One second each of work and rest let the run reach a second work within 5000 ms after
        // the skip.
        saveTimes(1, 1, 1);
        launch();
        start();
        click(R.id.textViewSkip);
        // Without a purchase, the timer stops itself, shows the trial dialog and leaves no
        // notification.
        advanceUntil(() -> text(R.id.textViewAction).equals("Stopped"), 5000);
        assertEquals(activity.getString(R.string.abort_trial),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(notification());
        assertEquals(View.VISIBLE, page().findViewById(R.id.textViewStart).getVisibility());

        // The paid flag in the purchase preferences lifts the limit, and exercise number 2 during
        // rest shows that the second work ran to its end.
        context.getSharedPreferences("purchase", 0).edit().putBoolean("paid", true).commit();
        start();
        click(R.id.textViewSkip);
        advanceUntil(() -> isAt("Rest", "0:01") && text(R.id.textViewExerciseNo).equals("2"), 5000);
    }

    @Test
    public void aRingingCallPausesTheTimer() {
        saveTimes(1, 3, 2);
        launch();
        start();
        // Robolectric's telephony shadow reports a ringing call, and settle runs whatever that
        // change posts to the UI thread and the timer's looper.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        settle();
        assertEquals("RESUME", text(R.id.textViewPause));
        assertEquals("Paused", notificationText());
    }

    private boolean isAt(String action, String timer) {
        return text(R.id.textViewAction).equals(action) && text(R.id.tvTimer).equals(timer);
    }

    private int actionColor() {
        return ((TextView) page().findViewById(R.id.textViewAction)).getCurrentTextColor();
    }

    /**
     * start is the expected visibility of the Start control; others is the one expected for Pause,
     * Skip and Stop.
     */
    private void assertControls(int start, int others) {
        assertEquals(start, page().findViewById(R.id.textViewStart).getVisibility());
        for (int id : new int[] {R.id.textViewPause, R.id.textViewSkip, R.id.textViewStop}) {
            assertEquals(others, page().findViewById(id).getVisibility());
        }
    }

    /**
     * Returns null when no notification with id 3 is posted, as after Stop or the end of the
     * trial.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
