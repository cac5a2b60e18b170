/*
 * Checks the screens around the timer through Robolectric, each test starting from AppTestBase's
 * reset state. The launcher intent must resolve to MainActivity, and the settings screen's sound
 * switch must silence a later run. The help menu must pass the parent screen's number to
 * HelpActivity, and both Up and the running timer's notification must lead back through
 * MainActivity. Short phase times are saved per tab with saveTimes before launch, so runs end
 * within a few seconds of clock.
 */
package eu.raldavio.climbingtrainingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher, settings and help, Up and the notification's way back to the timer. */
public class OtherActivitiesTest extends AppTestBase {

    @Test
    public void theLauncherOpensTheTimerScreen() {
        // The package manager's launch intent must name MainActivity; launch() then reaches the
        // timer through that screen's button.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        launch();
        // The timer screen is expected to show three workout tabs in its action bar.
        assertEquals(3, activity.getSupportActionBar().getTabCount());
    }

    @Test
    public void soundsTurnedOffInTheSettingsAreSilentAtTheNextStart() {
        // Three seconds of work and two of rest on tab 1 keep the run inside the 5000 ms limit
        // below.
        saveTimes(1, 3, 2);
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The defaults are checked: keeping the screen on is on, vibration is off.
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_key_keepscreenon")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_key_vibrate")).isChecked());

        ListView list = settings.getListView();
        // populateItems lays out the preference rows so that one can be clicked by position; the
        // next assertion shows the row at position 1 turned pref_key_sounds off.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_sounds", true));

        // Skip cuts the ten-second preparation short, so rest comes within 5000 ms, and
        // AppTestBase's recorder must have caught no sound on the way.
        start();
        click(R.id.textViewSkip);
        advanceUntil(() -> text(R.id.textViewAction).equals("Rest"), 5000);
        assertEquals(0, sounds.size());
    }

    @Test
    public void helpShowsTheTimedWorkRestHelp() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The help menu tags its intent with 1, the number HelpActivity maps to the timed
        // work/rest help text.
        assertEquals(1, intent.getIntExtra("ParentActivity", 0));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(help.getString(R.string.help_timed_work_rest),
                ((TextView) help.findViewById(R.id.textViewHelp)).getText().toString());
    }

    @Test
    public void upGoesToTheLauncherAndTheNotificationBackToTheTimer() {
        saveTimes(1, 3, 2);
        launch();
        // android.R.id.home is the Up arrow, and it must start MainActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        start();
        NotificationManager manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The running timer posts notification id 3, and its content intent holds a back stack of
        // two intents, with the launcher first and the timer on top.
        Intent[] stack = shadowOf(shadowOf(manager).getNotification(3).contentIntent).getSavedIntents();
        assertEquals(2, stack.length);
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(TimedWorkRestActivity.class.getName(), stack[1].getComponent().getClassName());
    }
}
