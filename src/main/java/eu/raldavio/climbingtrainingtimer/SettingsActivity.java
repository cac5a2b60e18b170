package eu.raldavio.climbingtrainingtimer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings stored in the default shared preferences. The timer reads them at its start and
 * resume (FitnessTimer.readSharedPreferences).
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection deprecation
        addPreferencesFromResource(R.xml.preferences);
    }
}
