/*
 * Exercises the timer screen's action bar tabs and the ViewPager pages behind them, the edit and
 * undo menu items, the hint toast, the full-screen timer dialog and activity recreation. Tabs are
 * numbered from 1 in the per-tab preferences that saveTimes writes and in
 * TimedWorkRestActivity.currentTab. The pager and the action bar count from 0. openEditDialog and
 * picker reach the edit dialog's number pickers.
 */
package eu.raldavio.climbingtrainingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The timer screen's tabs and pages, editing, reset, full screen, hint and recreation. */
public class TimedWorkRestActivityTest extends AppTestBase {

    @Test
    public void tabsShowSavedOrDefaultTimesAndFollowThePager() {
        // Tab 2 gets 90 s of work and 45 s of rest, while tabs 1 and 3 keep their defaults.
        saveTimes(2, 90, 45);
        launch();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(3, actionBar.getTabCount());
        assertEquals("Workout 3", actionBar.getTabAt(2).getText());

        // 90 s shows as 1:30 and 45 s as 0:45; the other two pairs are the defaults of tabs 1 and
        // 3.
        String[] expected = {"20:00 3:00", "1:30 0:45", "5:00 3:00"};
        for (int tab = 0; tab < 3; tab++) {
            actionBar.selectTab(actionBar.getTabAt(tab));
            settle();
            assertEquals(tab, TimedWorkRestActivity.mViewPager.getCurrentItem());
            assertEquals(expected[tab], text(R.id.tvWork) + " " + text(R.id.tvRest));
            // Each page starts at the 10 s preparation whatever its times.
            assertEquals("0:10", text(R.id.tvTimer));
        }
        // Moving the pager back must update the action bar's selection, and currentTab becomes 1,
        // one above the pager's 0-based index.
        TimedWorkRestActivity.mViewPager.setCurrentItem(0);
        settle();
        assertEquals(0, actionBar.getSelectedNavigationIndex());
        assertEquals(1, TimedWorkRestActivity.currentTab);
    }

    @Test
    public void editSetsShowsAndSavesTheTabsTimes() {
        launch();
        ActionBar actionBar = activity.getSupportActionBar();
        // Tab index 1 is currentTab 2, whose preferences are read and written below.
        actionBar.selectTab(actionBar.getTabAt(1));
        settle();

        AlertDialog dialog = openEditDialog();
        // With nothing saved, the pickers hold tab 2's default of 5 min of work and 3 min of rest.
        assertEquals(5, picker(dialog, R.id.numberPickerWorkMin).getValue());
        assertEquals(3, picker(dialog, R.id.numberPickerRestMin).getValue());
        picker(dialog, R.id.numberPickerWorkMin).setValue(0);
        // Cancel keeps the shown time even though a picker was changed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("5:00", text(R.id.tvWork));

        dialog = openEditDialog();
        // 1 min 5 s and 0 min 40 s must be saved as 65 and 40 seconds in tab 2's preferences only,
        // leaving tab 1's untouched.
        picker(dialog, R.id.numberPickerWorkMin).setValue(1);
        picker(dialog, R.id.numberPickerWorkSec).setValue(5);
        picker(dialog, R.id.numberPickerRestMin).setValue(0);
        picker(dialog, R.id.numberPickerRestSec).setValue(40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("1:05 0:40", text(R.id.tvWork) + " " + text(R.id.tvRest));
        assertEquals(65, context.getSharedPreferences("custom timed work rest timer 2", 0).getInt("secondsWork", 0));
        assertFalse(context.getSharedPreferences("custom timed work rest timer 1", 0).contains("secondsWork"));

        // After recreation the selected tab is still 2, and its times come back from the saved
        // preferences.
        activity = controller.recreate().get();
        settle();
        assertEquals(2, TimedWorkRestActivity.currentTab);
        assertEquals("1:05 0:40", text(R.id.tvWork) + " " + text(R.id.tvRest));
    }

    @Test
    public void undoClearsTheTabsTimesAndShowsTheDefaults() {
        saveTimes(1, 3, 2);
        saveTimes(3, 4, 2);
        launch();
        // Tab 1 is shown first, with its saved 3 s of work.
        assertEquals("0:03", text(R.id.tvWork));

        // Undo must clear only the shown tab's saved times and recreate the activity, so the old
        // one is destroyed and page() finds the new page showing the defaults.
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        settle();
        assertFalse(context.getSharedPreferences("custom timed work rest timer 1", 0).contains("secondsWork"));
        assertTrue(context.getSharedPreferences("custom timed work rest timer 3", 0).contains("secondsWork"));
        assertTrue(activity.isDestroyed());
        assertEquals("20:00 3:00", text(R.id.tvWork) + " " + text(R.id.tvRest));
    }

    @Test
    public void undoWhilePausedStopsTheTimer() {
        saveTimes(1, 3, 2);
        launch();
        // Undo while paused must stop the timer: the notification is removed, paging is back on,
        // and the page shows Stopped with the 10 s preparation time.
        start();
        click(R.id.textViewPause);
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        settle();
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        assertEquals("Stopped 0:10", text(R.id.textViewAction) + " " + text(R.id.tvTimer));
        assertTrue(TimedWorkRestActivity.mPaginEnabled);
    }

    @Test
    public void hintOnlyWhileStopped() {
        saveTimes(1, 3, 2);
        launch();
        // Each of the three fields gives the same hint toast while the timer is stopped.
        for (int id : new int[] {R.id.tvWork, R.id.tvRest, R.id.textViewExerciseNo}) {
            ShadowToast.reset();
            click(id);
            assertEquals("Click the pencil icon to edit the timer", ShadowToast.getTextOfLatestToast());
        }
        start();
        ShadowToast.reset();
        // Once running, the same tap shows no toast.
        click(R.id.tvWork);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullscreenTimerShowsTheRunningTimerUntilTapped() {
        saveTimes(1, 3, 2);
        launch();
        start();
        advance(2000);
        // Tapping the page's timer while running adds a DialogFragment tagged dialog that shows
        // the action and the timer full screen.
        click(R.id.tvTimer);
        DialogFragment fullscreen = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        View view = fullscreen.getView();
        assertEquals("Prepare", ((TextView) view.findViewById(R.id.textViewAction)).getText().toString());

        // While the dialog is shown, the page's timer stays at the value it had, and only the
        // dialog's view counts down, to 0:05 here.
        String pageTimer = text(R.id.tvTimer);
        advanceUntil(() -> ((TextView) view.findViewById(R.id.tvTimer)).getText().toString().equals("0:05"), 8000);
        assertEquals(pageTimer, text(R.id.tvTimer));

        // Tapping the full-screen timer removes the dialog, and the page's countdown goes on into
        // work.
        view.findViewById(R.id.tvTimer).performClick();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        advanceUntil(() -> text(R.id.textViewAction).equals("Work") && text(R.id.tvTimer).equals("0:03"), 8000);
    }

    @Test
    public void recreationWhileRunningKeepsTheTimerOnItsTab() {
        // Times are saved for tab 2, which is selected below as index 1.
        saveTimes(2, 3, 2);
        launch();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(1));
        settle();
        start();
        advance(1000);

        // Recreating mid-run must keep the action bar hidden and the running tab selected, and the
        // countdown must go on into work with Stop still visible.
        activity = controller.recreate().get();
        settle();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(2, TimedWorkRestActivity.currentTab);
        assertEquals(1, TimedWorkRestActivity.mViewPager.getCurrentItem());
        advanceUntil(() -> text(R.id.textViewAction).equals("Work") && text(R.id.tvTimer).equals("0:02"), 12000);
        assertEquals(View.VISIBLE, page().findViewById(R.id.textViewStop).getVisibility());
    }

    /**
     * Edit is a menu item, and its dialog is taken as the latest one Robolectric recorded.
     */
    private AlertDialog openEditDialog() {
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static NumberPicker picker(AlertDialog dialog, int id) {
        return (NumberPicker) dialog.findViewById(id);
    }
}
