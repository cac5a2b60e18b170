/*
 * Runs a repeating work/rest interval timer on tabbed pages. Each page holds its own work and rest
 * durations, saved in a per-tab preference file and editable through a number-picker dialog. Tabs
 * and pager are kept in step, and the selected tab (the 1-based currentTab) decides which page,
 * file and timer binding each action uses. Start builds a static FitnessTimer bound to that page;
 * its BigTimer runs countdowns on a Looper thread while a second thread sequences preparation,
 * rest and work segments, waiting on a lock that each segment's finish or a skip releases. Timer
 * threads reach the screen only through runOnUiThread, and static fields hold the timer, tab,
 * pager, action bar and window so that pages rebuilt after recreation rebind the running timer to
 * their new views.
 */
package com.pelvoto.rockprodigytimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import eu.raldavio.climbingtrainingtimer.HelpActivity;
import eu.raldavio.climbingtrainingtimer.MainActivity;
import eu.raldavio.climbingtrainingtimer.R;
import eu.raldavio.climbingtrainingtimer.SettingsActivity;
import eu.raldavio.climbingtrainingtimer.adjusted.ResumableCountDownTimer;

/**
 * Hosts the tabbed pages and the shared timer, and acts as its own tab listener so that picking a
 * tab moves the pager and records the 1-based currentTab that the timer, dialogs and preference
 * files are keyed on.
 */
public class TimedWorkRestActivity extends AppCompatActivity implements ActionBar.TabListener {

    /**
     * Preparation countdown length. Every page's tvTimer shows it at creation, and findSeconds
     * parses it into 10 seconds for each prep segment.
     */
    public static final String PREPTIME = "0:10";
    /**
     * Static so a running timer outlives activity recreation, where onCreate and the page
     * fragments rebind it to the new views instead of starting over. Null until Start or the edit
     * menu creates one, and set back to null by the undo menu.
     */
    static FitnessTimer mTimedTimer;
    /**
     * 1-based index of the selected tab (position + 1), or -1 before any selection. It equals the
     * Integer tag set on each page view and picks the preference file number.
     */
    static int currentTab = -1;
    /**
     * Copy of currentTab taken at the top of onCreate, before adding tabs reselects the first one
     * and overwrites currentTab.
     */
    static int currentTabToRestore = -1;
    /**
     * Set to false while the timer runs (in updateControlButtons). The pager's touch listener then
     * consumes touches, and onCreate keeps the tabs hidden.
     */
    static boolean mPaginEnabled = true;
    /**
     * Static so that static nested classes and the timer can find page views by tag; it is
     * reassigned on each onCreate.
     */
    static ViewPager mViewPager;
    static ActionBar actionBar;
    /**
     * Static copies of the latest activity's action bar and window. updateControlButtons uses
     * them, and it can run for a timer created by an earlier instance of the activity.
     */
    static ActionBar storedActionBar;
    static Window storedWindow;
    SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timedworkrest);

        // Saved before the tabs are added below, because adding the first tab selects it and
        // onTabSelected then resets currentTab to 1.
        if (currentTab != -1) {
            currentTabToRestore = currentTab;
        }

        actionBar = getSupportActionBar();
        Log.i("onCreate", actionBar.toString());
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Tab and swipe linking is only wired up while no run is in progress; during a run,
        // updateControlButtons installs a no-op page listener instead.
        if (mPaginEnabled) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Keeps the selected tab in step with swipes. updateControlButtons swaps this for a
            // no-op listener while running and puts an equivalent one back on stop.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    actionBar.setSelectedNavigationItem(position);
                }
            });
        }

        // One tab per entry of the sections string array, in the same order as the pager pages, so
        // tab position equals page position.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }

        // Refreshed on every creation so the static timer's UI updates reach this activity's bar
        // and window rather than those of a destroyed instance.
        storedActionBar = actionBar;
        storedWindow = getWindow();
        Log.i("onCreate Window ", storedWindow.toString());

        // Returns true, consuming the touch, only while mPaginEnabled is false, that is while a
        // timer is running.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return !mPaginEnabled;
            }
        });

        // Recreated during a run: the timer's tab is reselected with tabs briefly enabled,
        // converting back to 0-based, and then standard mode hides the tabs again. Example:
        // running on the second tab gives currentTabToRestore 2 and selects index 1.
        if (!mPaginEnabled) {
            if (currentTabToRestore != -1) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                actionBar.setSelectedNavigationItem(currentTabToRestore - 1);
                Log.i("onCreate restore tab to", Integer.toString(currentTabToRestore - 1));
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }

            // Restores the running look: the action bar is hidden when the status is 1 (running),
            // and the screen is kept on if that setting was read as true.
            if (mTimedTimer != null) {
                if (mTimedTimer.timerStatus == 1) actionBar.hide();
                if (mTimedTimer.prefKeyScreenOn) {
                    storedWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        // Volume keys then adjust the music stream, which is the stream the MediaPlayer cues play
        // on by default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_timed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch ( id ) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_help:
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("ParentActivity",1);
                startActivity(intent);
                return true;
            // Editing is allowed only with no timer or a stopped one (status 0); otherwise a toast
            // asks to stop first.
            case R.id.action_edit:
                boolean showDialog = false;
                if (mTimedTimer == null) showDialog = true;
                if (mTimedTimer != null) {
                    if (mTimedTimer.timerStatus == 0) showDialog = true;
                }
                if (showDialog) {
                    Log.i("onClick", "value pressed: " + Boolean.toString(showDialog));
                    // Any existing fragment tagged "dialog" is removed in the same transaction so
                    // only one picker is shown, and the transaction goes on the back stack so Back
                    // closes the dialog.
                    DialogFragment newFragment = new NumberPickerDialog();
                    Bundle args = new Bundle();
                    newFragment.setArguments(args);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    newFragment.show(ft, "dialog");

                    //to update mTimedTimer
                    if (mTimedTimer != null) mTimedTimer.mBigTimer.releaseSounds();
                    // The fresh timer binds to the current tab's views, and the dialog's Set
                    // button calls its findTimerSettings to load the edited values. The replaced
                    // timer's MediaPlayers are released just before, since nothing else frees
                    // them.
                    mTimedTimer = new FitnessTimer();
                } else {
                    Toast.makeText(getApplicationContext(), "The timer should be stopped first", Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_undo:
                // Deletes the current tab's saved work and rest values. commit writes
                // synchronously, so the pages rebuilt by recreate() below already read the
                // defaults.
                if (currentTab ==1) {
                    getSharedPreferences("custom timed work rest timer 1", MODE_PRIVATE).edit().clear().commit();
                }
                if (currentTab ==2) {
                    getSharedPreferences("custom timed work rest timer 2", MODE_PRIVATE).edit().clear().commit();
                }
                if (currentTab ==3) {
                    getSharedPreferences("custom timed work rest timer 3", MODE_PRIVATE).edit().clear().commit();
                }
                // Dropped so the recreated pages do not rebind to the old timer. A paused timer is
                // stopped first, since it still has its threads, phone listener and notification.
                if (mTimedTimer != null && mTimedTimer.timerStatus != 0) mTimedTimer.stop();
                if (mTimedTimer != null) mTimedTimer.mBigTimer.releaseSounds();
                mTimedTimer = null;
                // Rebuilds the activity so every page reloads its texts from preferences.
                this.recreate();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab position is 0-based, but currentTab is stored 1-based to match page tags and
        // preference file numbers; for example, the third tab gives 3.
        mViewPager.setCurrentItem(tab.getPosition());
        currentTab = tab.getPosition() + 1;
        Log.i("TEST onTabSelected currentTab", Integer.toString(currentTab));
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * After the pages are rebuilt, the running static timer still points at the old page's views.
     * This finds the new view tagged with timerTab, rebinds all six text views, and then repaints
     * buttons, phase label, countdown and totals. It is called from
     * PlaceholderFragment.onViewCreated for the timer's own page.
     */
    private static void updateCurrentViewIDs() {
        Log.i("updateCurrentViewIDs", "View re-initialised");
        View mView = mViewPager.findViewWithTag(mTimedTimer.timerTab);
        mTimedTimer.mView = mView;
        mTimedTimer.tvTimer = (TextView) mView.findViewById(R.id.tvTimer);
        mTimedTimer.tvTimerTotal = (TextView) mView.findViewById(R.id.tvTimerTotal);
        mTimedTimer.tvWork = (TextView) mView.findViewById(R.id.tvWork);
        mTimedTimer.tvRest = (TextView) mView.findViewById(R.id.tvRest);
        mTimedTimer.tvExerciseNo = (TextView) mView.findViewById(R.id.textViewExerciseNo);
        mTimedTimer.tvAction = (TextView) mView.findViewById(R.id.textViewAction);

        mTimedTimer.updateControlButtons();
        mTimedTimer.updateTvAction();
        long millisLeft = 0;
        // millisLeft stays 0 when no countdown has been created yet.
        if (mTimedTimer.mBigTimer.mResumableCountDownTimer != null) {
            millisLeft = mTimedTimer.mBigTimer.mResumableCountDownTimer.getMillisLeft();
        }
        mTimedTimer.updateScreen(millisLeft);
        mTimedTimer.onActivityResume();
    }

    /**
     * Receives clicks from the page views, routed by view id to the shared timer.
     */
    public void onClick(View v) throws InterruptedException {
        switch (v.getId()) {
            // Tapping the countdown opens a full-screen copy of it.
            case R.id.tvTimer:
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                DialogFragment newFragment = new FullscreenDialogFragment();
                newFragment.show(ft, "dialog");
                break;
            case R.id.textViewStart:
                Log.i("onClick called ", "Start pressed");
                // Start always builds a new timer for the current tab. A running or paused one is
                // stopped first, ending its threads, call listener and notification, and any
                // previous one has its sounds released.
                if (mTimedTimer != null && mTimedTimer.timerStatus != 0) mTimedTimer.stop();
                if (mTimedTimer != null) mTimedTimer.mBigTimer.releaseSounds();
                mTimedTimer = new FitnessTimer();
                mTimedTimer.start();
                break;
            case R.id.textViewPause:
                Log.i("onClick called ", "Pause pressed");
                // The Pause button doubles as Resume: status 1 pauses, status 2 resumes, and
                // status 0 is ignored.
                switch (mTimedTimer.timerStatus) {
                    case 1:
                        mTimedTimer.pause();
                        break;
                    case 2:
                        mTimedTimer.resume();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.textViewSkip:
                Log.i("onClick called ", "Skip pressed");
                switch (mTimedTimer.timerStatus) {
                    case 1:
                        mTimedTimer.skip();
                        break;
                    // Skipping while paused ends the segment and then pauses again so the status
                    // stays 2; runTimer also pauses the next segment when it starts in that state.
                    case 2:
                        mTimedTimer.skip();
                        mTimedTimer.pause();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.textViewStop:
                Log.i("onClick called ", "Stop pressed");
                mTimedTimer.stop();
                break;
            case R.id.textViewExerciseNo:
            case R.id.tvWork:
            case R.id.tvRest:
                // Tapping a value while stopped, or with no timer, only shows a hint pointing to
                // the pencil menu; during a run nothing happens.
                boolean showMessage = false;
                if (mTimedTimer != null) {
                    if (mTimedTimer.timerStatus == 0) showMessage = true;
                }
                if (mTimedTimer == null) showMessage = true;
                if (showMessage) {
                    Toast.makeText(getApplicationContext(), "Click the pencil icon to edit the timer", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The duration is in milliseconds.
     */
    public void vibrate(int duration){
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    /**
     * Called from the sequencing thread through abortTrial, so the dialog is built on the UI
     * thread. It cannot be dismissed by Back, only by OK.
     */
    private void showAlert(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TimedWorkRestActivity.this);
                builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * One page of the pager. Its root view is tagged with its 1-based section number so the
     * activity, dialogs and timer can find it with findViewWithTag.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * The section number goes in the arguments bundle so it is kept when the framework
         * re-creates the fragment.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View result = inflater.inflate(R.layout.fragment_timedworkrest, container, false);
            // The tag is an autoboxed Integer, and findViewWithTag compares with equals, so
            // lookups with the int currentTab or timerTab match it.
            result.setTag(getArguments().getInt(ARG_SECTION_NUMBER));
            return result;
        }

        @Override
        public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            TextView tvTimer = (TextView) v.findViewById(R.id.tvTimer);
            TextView tvRest = (TextView) v.findViewById(R.id.tvRest);
            TextView tvWork = (TextView) v.findViewById(R.id.tvWork);
            TextView tvWorkLabel = (TextView) v.findViewById(R.id.tvWorkLabel);
            // Each section reads its own preference file. Tab 1 defaults to 20 min of work and
            // tabs 2 and 3 to 5 min, each with 3 min of rest.
            int position = getArguments().getInt(ARG_SECTION_NUMBER);
            SharedPreferences prefs = null;
            int work = 5 * 60;
            int preset1Seconds = 20 * 60;
            Log.i("TEST onViewCreated position", Integer.toString(position));

            switch (position) {
                case 1:
                    prefs = getActivity().getSharedPreferences("custom timed work rest timer 1", MODE_PRIVATE);
                    work = prefs.getInt("secondsWork", preset1Seconds);
                    break;
                case 2:
                    prefs = getActivity().getSharedPreferences("custom timed work rest timer 2", MODE_PRIVATE);
                    work = prefs.getInt("secondsWork", 5 * 60);
                    break;
                case 3:
                    prefs = getActivity().getSharedPreferences("custom timed work rest timer 3", MODE_PRIVATE);
                    work = prefs.getInt("secondsWork", 5 * 60);
                    break;
            }

            // Values are shown as m:ss, so 1200 s becomes 20:00. The timer later parses these
            // texts back rather than reading preferences.
            tvWork.setText(findTimeString(work));
            tvRest.setText(findTimeString(prefs.getInt("secondsRest", 3 * 60)));
            tvTimer.setText(PREPTIME);

            // If the static timer was started on this page, it is rebound to these fresh views.
            if (mTimedTimer != null) {
                if (mTimedTimer.timerTab == position) updateCurrentViewIDs();
            }
        }
    }

    /**
     * Non-static so it can read the activity's resources for the page count and titles.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are numbered from 1, so position 0 yields section 1.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // The page count and the titles come from the same string array, keeping tabs and
            // pages aligned.
            return getResources().getStringArray(R.array.timed_work_rest_sections).length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getStringArray(R.array.timed_work_rest_sections)[position];
        }
    }

    /**
     * Edits the current tab's work and rest durations with minute and second wheels, starting from
     * the values currently shown on that page.
     */
    public static class NumberPickerDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle mArgs = getArguments();
            int viewClicked = mArgs.getInt("viewClicked");

            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View v = inflater.inflate(R.layout.dialog_number_picker_timedworkrest, null);
            final NumberPicker npWorkMin = (NumberPicker) v.findViewById(R.id.numberPickerWorkMin);
            final NumberPicker npWorkSec = (NumberPicker) v.findViewById(R.id.numberPickerWorkSec);
            final NumberPicker npRestMin = (NumberPicker) v.findViewById(R.id.numberPickerRestMin);
            final NumberPicker npRestSec = (NumberPicker) v.findViewById(R.id.numberPickerRestSec);

            // Finds the open page by its Integer tag and reads the times shown there. For example,
            // "4:30" gives 270 s, which is split into 4 min and 30 s for the wheels.
            View container = mViewPager.findViewWithTag(currentTab);

            final TextView tvRest = (TextView) container.findViewById(R.id.tvRest);
            final TextView tvWork = (TextView) container.findViewById(R.id.tvWork);

            int pRest = findSeconds(tvRest.getText().toString());
            int pWork = findSeconds(tvWork.getText().toString());

            // Work minutes and all seconds wheels wrap from 59 back to 0; rest minutes run from 0
            // to 10 without wrapping.
            npWorkMin.setMinValue(0);
            npWorkMin.setMaxValue(59);
            npWorkMin.setWrapSelectorWheel(true);
            npWorkMin.setValue(pWork / 60);

            npWorkSec.setMinValue(0);
            npWorkSec.setMaxValue(59);
            npWorkSec.setWrapSelectorWheel(true);
            npWorkSec.setValue(pWork % 60);

            npRestMin.setMinValue(0);
            npRestMin.setMaxValue(10);
            npRestMin.setWrapSelectorWheel(false);
            npRestMin.setValue(pRest / 60);

            npRestSec.setMinValue(0);
            npRestSec.setMaxValue(59);
            npRestSec.setWrapSelectorWheel(true);
            npRestSec.setValue(pRest % 60);

            // Pads the seconds to two digits, so 5 shows as 05.
            NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%02d", value);
                }
            };

            npWorkSec.setFormatter(formatter);
            npRestSec.setFormatter(formatter);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(v)
                    .setTitle("Customize the workout")
                    // Add action buttons
                    .setPositiveButton(R.string.Set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Example: 4 min 30 s of work and 1 min 0 s of rest give 270 and 60
                            // seconds, shown as 4:30 and 1:00.
                            int setWork = npWorkMin.getValue() * 60 + npWorkSec.getValue();
                            int setRest = npRestMin.getValue() * 60 + npRestSec.getValue();

                            tvWork.setText(findTimeString(setWork));
                            tvRest.setText(findTimeString(setRest));

                            // Loads the new texts into the current timer's secondsWork and
                            // secondsRest.
                            mTimedTimer.findTimerSettings();

                            // The edited values are saved under the current tab's file. apply
                            // writes in the background, unlike the commit used by the undo menu.
                            SharedPreferences prefs = null;
                            if (currentTab == 1) {
                                prefs = getActivity().getSharedPreferences("custom timed work rest timer 1", MODE_PRIVATE);
                            }
                            if (currentTab == 2) {
                                prefs = getActivity().getSharedPreferences("custom timed work rest timer 2", MODE_PRIVATE);
                            }
                            if (currentTab == 3) {
                                prefs = getActivity().getSharedPreferences("custom timed work rest timer 3", MODE_PRIVATE);
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("secondsWork", setWork);
                            editor.putInt("secondsRest", setRest);
                            editor.apply();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing
                        }
                    });
            return builder.create();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Keep the soft keyboard hidden

            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        }
    }

    /**
     * Parses "s", "m:ss" or "h:mm:ss" into seconds: "0:10" gives 10 and "1:02:03" gives 3723. Four
     * or more parts give 0, and a non-numeric part, including an empty string, throws
     * NumberFormatException.
     */
    public static int findSeconds(String s) {
        int inSeconds = 0;
        String[] times = s.split(":");
        if (times.length == 1) {
            inSeconds = Integer.parseInt(times[0]);
        } else if (times.length == 2) {
            inSeconds = Integer.parseInt(times[0]) * 60 + Integer.parseInt(times[1]);
        } else if (times.length == 3) {
            inSeconds = Integer.parseInt(times[0]) * 60 * 60 + Integer.parseInt(times[1]) * 60 + Integer.parseInt(times[2]);
        }
        return inSeconds;
    }

    /**
     * Formats seconds as minutes and two-digit seconds with no hour field, so 125 gives 2:05 and
     * 3725 gives 62:05.
     */
    public static String findTimeString(int time) {
        int minutes = time / 60;
        int seconds = time % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * One timing run, bound to the page of the tab that was current at construction. It is
     * non-static, so it holds the activity that created it, and its UI helpers post to that
     * activity. Control state lives in timerStatus, and the phase of the current segment lives in
     * mBigTimer.mBigTimerStatus.
     */
    private class FitnessTimer {
        /**
         * The 1-based tab this timer belongs to, used to rebind to that page after recreation.
         */
        int timerTab;
        View mView;

        TextView tvTimer;
        TextView tvTimerTotal;
        TextView tvWork;
        TextView tvRest;
        TextView tvExerciseNo;
        TextView tvAction;

        BigTimer mBigTimer;

        /**
         * Loaded by findTimerSettings from the page's displayed text, not from preferences.
         */
        int secondsWork;
        int secondsRest;
        final int secondsPreparation;

        /**
         * Seconds counted across all segments, one per onSecondsTick.
         */
        int totalTime;
        /**
         * Counts work segments. It starts at 0, so the first cycle skips rest, and stop resets it
         * to 1.
         */
        int exerciseN;
        int timerStatus = 0; //0 - stopped,1 - running, 2 - paused
        /**
         * A fixed id, so each status update replaces the single notification and
         * removeNotification cancels it.
         */
        int notifyID;

        /**
         * Read from the "purchase" preference. When false, the run is stopped after the second
         * work segment (see the trace in startInThread).
         */
        boolean mPurchased = false;

        //sound and vibrate from prefs
        boolean prefKeySounds;
        boolean prefKeyVibrate;
        boolean prefKeyScreenOn;

        /**
         * Per-timer call listener: start registers it and stop unregisters it.
         */
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        CallStateListener callStateListener = new CallStateListener();

        /**
         * Binds to the page tagged with currentTab at this moment and snapshots its work and rest
         * text; the sound players are created along with mBigTimer.
         */
        private FitnessTimer() {
            Log.i("TimedTimer Constructor", "called");
            notifyID = 3;
            timerTab = currentTab;
            mView = mViewPager.findViewWithTag(timerTab);

            tvTimer = (TextView) mView.findViewById(R.id.tvTimer);
            tvTimerTotal = (TextView) mView.findViewById(R.id.tvTimerTotal);
            tvWork = (TextView) mView.findViewById(R.id.tvWork);
            tvRest = (TextView) mView.findViewById(R.id.tvRest);
            tvExerciseNo = (TextView) mView.findViewById(R.id.textViewExerciseNo);
            tvAction = (TextView) mView.findViewById(R.id.textViewAction);

            findTimerSettings();
            secondsPreparation = findSeconds(PREPTIME);
            mBigTimer = new BigTimer();
        }

        /**
         * Runs countdown segments in sequence on two threads. Thread t hosts a Looper whose
         * Handler creates and ticks each ResumableCountDownTimer. Thread t2 walks through prep,
         * rest and work, blocking on lock until each segment's onFinish or a skip wakes it.
         */
        public class BigTimer implements Runnable {
            private ResumableCountDownTimer mResumableCountDownTimer;
            public Handler handlerTimer;

            /**
             * Phase of the current segment. runTimer sets only 1, 2 or 4, and 5 is set when the
             * sequence ends.
             */
            public int mBigTimerStatus = 0; //0 - stopped, 1 - work, 2 - rest, 4 - prepare, 5 - done
            private boolean skipRep = false;
            /**
             * True means no extra preparation segment. A skip during rest clears it, so a prep
             * countdown runs before the next work segment, after which it is set again.
             */
            private boolean skipPrep = true;

            Thread t = new Thread(this);
            Thread t2;
            Thread t3;

            /**
             * lock carries segment-end signals from onFinish or skip to t2. lockLooper is held by
             * t for as long as its Looper runs.
             */
            final Object lock = new Object();
            final Object lockLooper = new Object();

            /**
             * Each BigTimer creates its own five players, and releaseSounds is what frees them
             * when the timer is replaced.
             */
            MediaPlayer mp_minute = MediaPlayer.create(TimedWorkRestActivity.this, R.raw.minutesbeeps);
            MediaPlayer mp_0s = MediaPlayer.create(TimedWorkRestActivity.this, R.raw.ping);
            MediaPlayer mp_1s = MediaPlayer.create(TimedWorkRestActivity.this, R.raw.pingalmost1);
            MediaPlayer mp_2s = MediaPlayer.create(TimedWorkRestActivity.this, R.raw.pingalmost2s);
            MediaPlayer mp_3s = MediaPlayer.create(TimedWorkRestActivity.this, R.raw.pingalmost3s);

            /**
             * Only thread t sets up the Looper; any other caller returns at once. Looper.loop
             * blocks here until stop quits the looper, and lockLooper stays held for that whole
             * time.
             */
            @Override
            public void run() {
                Thread thisThread = Thread.currentThread();
                Log.i("BigTimer run() Thread thisThread ID ", thisThread.toString());
                if (t != null) {
                    Log.i("BigTimer run() Thread t ID ", t.toString());
                }

                if (t == thisThread) {
                    Log.i("BigTimer run()", "thread == currentThread");
                    Looper.prepare();
                    handlerTimer = new Handler();
                    synchronized (lockLooper) {
                        Looper.loop();
                    }
                }
            }

            /**
             * Starts t and then polls every millisecond until t has published handlerTimer,
             * because runTimer posts to it. Only then is t2 started to sequence the segments, and
             * an interrupt during the wait returns without starting t2.
             */
            public synchronized void start() {
                Log.i("BigTimer start()", "called");
                Log.i("BigTimer start() Thread t ID: ", t.toString());
                t.start();
                while (handlerTimer == null) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }

                Log.i("BigTimer start() handlerTimer created", handlerTimer.toString());

                t2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startInThread();
                    }
                });
                t2.start();
            }

            /**
             * Pause and resume act on whichever countdown is current. A segment created later
             * while paused pauses itself in runTimer.
             */
            void pause() {
                mResumableCountDownTimer.pause();
            }

            void resume() {
                mResumableCountDownTimer.resume();
            }

            /**
             * t2 is interrupted, which ends its wait on lock, and cleared first so the
             * t2 != runnerThread checks in startInThread return instead of starting another segment.
             */
            void stop() {
                if (t2 != null) t2.interrupt();
                t3 = null;
                t2 = null;
                synchronized (mResumableCountDownTimer) {
                    mResumableCountDownTimer.cancel();
                }
                t = null;
                // Pending posts, such as a segment not yet created, are dropped before the looper
                // is quit, so thread t can leave its loop.
                handlerTimer.removeCallbacksAndMessages(null);
                handlerTimer.getLooper().quit();
                // Waits for t to leave Looper.loop, which holds lockLooper, so exerciseN is reset
                // to 1 only after the looper has stopped.
                synchronized (lockLooper) {
                    exerciseN = 1;
                }
                // Phase 0 makes updateTvAction show Stopped, and the countdown text becomes 0:00.
                mBigTimerStatus = 0;
                updateScreen(0);
                updateTvAction();
            }

            /**
             * After cancelling the countdown, skip wakes t2 itself with notifyAll to end its wait
             * for the current segment. For rest (2) it also clears skipPrep, so a prep countdown
             * comes before the next work; in phases 0 and 5 nothing happens.
             */
            void skip() {
                switch (mBigTimerStatus) {
                    case 1:
                        mResumableCountDownTimer.cancel();
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                        break;
                    case 2:
                        skipPrep = false;
                        mResumableCountDownTimer.cancel();
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                        break;
                    case 4:
                        mResumableCountDownTimer.cancel();
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                        break;
                }
            }

            /** Frees the sound players of a timer that is replaced or dropped */
            void releaseSounds() {
                mp_minute.release();
                mp_0s.release();
                mp_1s.release();
                mp_2s.release();
                mp_3s.release();
            }

            /**
             * Sequence run on t2: one prep segment, then cycles of rest, optional prep and work
             * until timerStatus is 0. An interrupt from stop returns at once, and each t2 !=
             * runnerThread check returns once stop has cleared t2.
             */
            private void startInThread() {
                Thread runnerThread = Thread.currentThread();
                if (t2 != runnerThread) return;

                runTimer(4);
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                Log.i("BigTimer on t2", "PREP timer finished");
                while (timerStatus != 0) {
                    if (t2 != runnerThread) return;

                    // The first cycle after start has exerciseN 0, so it goes straight from the
                    // opening prep to work; later cycles begin with rest.
                    if (exerciseN != 0 && !skipRep) {
                        runTimer(2);
                        synchronized (lock) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        Log.i("BigTimer on t2", "REST timer finished");
                    }

                    if (t2 != runnerThread) return;

                    if (!skipPrep) {
                        skipPrep = true;
                        runTimer(4);
                        synchronized (lock) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        Log.i("BigTimer on t2", "PREP timer finished");
                    }

                    if (t2 != runnerThread) return;

                    if (!skipRep) {
                        runTimer(1);
                        synchronized (lock) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        Log.i("BigTimer on t2", "WORK timer finished");
                    }
                    // Trace without purchase: the first work segment makes exerciseN 1 and the
                    // second makes it 2, so abortTrial stops the run after the second work
                    // segment.
                    exerciseN++;
                    if (!mPurchased && exerciseN > 1) {
                        abortTrial(1);
                    }

                    if (t2 != runnerThread) return;

                    if (!skipPrep) {
                        skipPrep = true;
                        runTimer(4);
                        synchronized (lock) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        Log.i("BigTimer on t2", "PREP timer finished");
                    }
                }
                // Reached when timerStatus reads 0 at the loop head; the page then shows Done and
                // 0:00.
                mBigTimerStatus = 5;
                updateTvAction();
                updateScreen(0);
                runOnUiThread(new Runnable() {
                    public void run() {
                        tvTimer.setText("0:00");
                    }
                });
            }

            /**
             * Picks the segment length from the phase (work, rest, or the 10 s prep), updates the
             * label, and then posts creation of the countdown to t's handler. Ticks and onFinish
             * therefore run on t's looper, every 100 ms, and reach the screen through
             * updateScreen.
             */
            private void runTimer(final int status) {
                int seconds = 0;
                mBigTimerStatus = status;
                switch (mBigTimerStatus) {
                    case 1:
                        updateTvAction();
                        seconds = secondsWork;
                        Log.i("BigTimer on t", "WORK timer started");
                        break;
                    case 2:
                        updateTvAction();
                        seconds = secondsRest;
                        Log.i("BigTimer on t", "REST timer started");
                        break;
                    case 4:
                        seconds = secondsPreparation;
                        updateTvAction();
                        Log.i("BigTimer on t", "PREP timer started");
                        break;
                }
                final int secondsToCount = seconds;
                handlerTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        mResumableCountDownTimer =
                                new ResumableCountDownTimer(secondsToCount * 1000, 100) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        updateScreen(millisUntilFinished);
                                    }

                                    @Override
                                    public void onSecondsTick(int secLeft) {
                                        // Adds one second to the total per call. With sounds on,
                                        // cues play at 15 s left (mp_3s), at 5 s and 2 s (mp_2s),
                                        // and at 1 s (mp_1s).
                                        totalTime++;
                                        switch (secLeft) {
                                            case 5:
                                            case 2:
                                                if (prefKeySounds) mp_2s.start();
                                                break;
                                            case 1:
                                                if (prefKeySounds) mp_1s.start();
                                                break;
                                            case 15:
                                                if (prefKeySounds) mp_3s.start();
                                                break;
                                            default:
                                                break;
                                        }
                                        if ((secLeft % 20 == 0) && (mBigTimerStatus == 1)) {
                                            // Beep every 20 seconds of work
                                            if (prefKeySounds) mp_minute.start();
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        // Ends the segment with the final sound and an optional
                                        // 500 ms vibration, then notify wakes t2, which is waiting
                                        // on lock before starting the next segment.
                                        if (prefKeySounds) mp_0s.start();
                                        if (prefKeyVibrate) vibrate(500);
                                        updateScreen(0);
                                        synchronized (lock) {
                                            lock.notify();
                                        }
                                    }
                                }.start();
                        // A segment that begins while the timer is paused (after a skip) waits for
                        // resume.
                        if (timerStatus == 2) {
                            mResumableCountDownTimer.pause();
                            updateScreen(secondsToCount * 1000);
                        }
                    }
                });
            }
        }

        /**
         * Pauses this timer when the phone starts ringing; other call states are ignored.
         */
        private class CallStateListener extends PhoneStateListener {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) pause();
            }
        }

        /**
         * Parses the page's displayed rest and work texts, so the values shown on the page drive
         * the run.
         */
        public void findTimerSettings() {
            secondsRest = findSeconds(tvRest.getText().toString());
            secondsWork = findSeconds(tvWork.getText().toString());
        }

        /**
         * Reads settings first so that vibration and screen-on follow the current preferences, and
         * sets status 1 before the BigTimer threads start so that startInThread's loop condition
         * holds. It then posts the Playing notification and starts listening for calls.
         */
        public void start() {
            Log.i("FitnessTimer start()", "called");
            readSharedPreferences();
            if (prefKeyVibrate) vibrate(100);
            timerStatus = 1;
            updateControlButtons();
            mBigTimer.start();
            setNotification("Playing");
            tm.listen(callStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        }

        /**
         * Status 2 also makes a segment that starts later pause itself (see runTimer).
         */
        public void pause() {
            if (prefKeyVibrate) vibrate(100);
            timerStatus = 2;
            updateControlButtons();
            mBigTimer.pause();
            setNotification("Paused");
        }

        /**
         * Preferences are re-read so settings changed while paused take effect.
         */
        public void resume() {
            if (prefKeyVibrate) vibrate(100);
            timerStatus = 1;
            updateControlButtons();
            readSharedPreferences();
            mBigTimer.resume();
            setNotification("Playing");
        }

        public void skip() {
            if (prefKeyVibrate) vibrate(50);
            mBigTimer.skip();
        }

        /**
         * Sets status 0 before stopping the BigTimer, so the sequence loop sees the stop, and then
         * drops the call listener and the notification.
         */
        public void stop() {
            if (prefKeyVibrate) vibrate(100);
            timerStatus = 0;
            updateControlButtons();
            mBigTimer.stop();
            tm.listen(callStateListener,PhoneStateListener.LISTEN_NONE);
            removeNotification();
        }

        /**
         * Defaults when unset: screen kept on, sounds on, vibration off, and not purchased.
         */
        private void readSharedPreferences() {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefKeyScreenOn = sharedPrefs.getBoolean("pref_key_keepscreenon",true);
            prefKeySounds = sharedPrefs.getBoolean("pref_key_sounds", true);
            prefKeyVibrate = sharedPrefs.getBoolean("pref_key_vibrate", false);
            mPurchased = getApplicationContext().getSharedPreferences("purchase", 0).getBoolean("paid", false);
        }

        /**
         * Tapping the notification reopens this activity with MainActivity beneath it in the back
         * stack. FLAG_UPDATE_CURRENT lets a later call refresh the same pending intent.
         */
        private void setNotification(String str) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.icon_512);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(TimedWorkRestActivity.this)
                            .setSmallIcon(R.drawable.icon_192_notif)
                            .setLargeIcon(icon)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(str);

            Intent resultIntent = new Intent(TimedWorkRestActivity.this, TimedWorkRestActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(TimedWorkRestActivity.this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notifyID,mBuilder.build());
        }

        private void removeNotification() {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(notifyID);
        }

        /**
         * Called from timer threads, so the text is set on the UI thread. Seconds round up unless
         * within 10 ms of a whole second: 4050 ms shows 0:05 and 4000 ms shows 0:04.
         */
        private void updateScreen(final long millisUntilFinished) {
            runOnUiThread(new Runnable() {
                public void run() {
                    tvTimer.setText(findTimeString((int) (millisUntilFinished / 1000.0 + 0.99)));
                    tvTimerTotal.setText(findTimeString(totalTime));
                    tvExerciseNo.setText(Integer.toString(exerciseN));
                }
            });
        }

        /**
         * Maps the segment phase to a label and a colour, chosen on the calling thread and applied
         * on the UI thread.
         */
        private void updateTvAction() {
            final int action = mBigTimer.mBigTimerStatus;
            String textStringUI = "";
            String colorStringUI = "#000000";
            switch (action) {
                case 0:
                    textStringUI = getResources().getString(R.string.Stopped);
                    colorStringUI = "#DC143C";
                    break;
                case 1:
                    textStringUI = getResources().getString(R.string.Work);
                    colorStringUI = "#32CD32";
                    break;
                case 2:
                    textStringUI = getResources().getString(R.string.Rest);
                    colorStringUI = "#FF8C00";
                    break;
                case 3:
                    textStringUI = getResources().getString(R.string.Break);
                    colorStringUI = "#FF8C00";
                    break;
                case 4:
                    textStringUI = getResources().getString(R.string.Prepare);
                    colorStringUI = "#FF8C00";
                    break;
                case 5:
                    textStringUI = getResources().getString(R.string.Done);
                    colorStringUI = "#ADFF2F";
                    break;
            }
            final String textString = textStringUI;
            final String colorString = colorStringUI;

            runOnUiThread(new Runnable() {
                public void run() {
                    tvAction.setText(textString);
                    tvAction.setTextColor(Color.parseColor(colorString));
                }
            });
        }

        /**
         * Applies the control state. Stopped shows Start only, restores swiping and brings the
         * tabs back. Running shows Skip, Pause and Stop, keeps the screen on if set, blocks
         * swiping and hides the bar. Paused relabels Pause as RESUME, shows the bar without tabs
         * and leaves swiping blocked.
         */
        public void updateControlButtons() {
            final int action = timerStatus;
            // The buttons are looked up in mView, so after recreation this relies on
            // updateCurrentViewIDs having rebound it.
            final TextView tvStart = (TextView) mView.findViewById(R.id.textViewStart);
            final TextView tvPause = (TextView) mView.findViewById(R.id.textViewPause);
            final TextView tvSkip = (TextView) mView.findViewById(R.id.textViewSkip);
            final TextView tvStop = (TextView) mView.findViewById(R.id.textViewStop);

            runOnUiThread(new Runnable() {
                public void run() {
                    switch (action) {
                        case 0:
                            if (prefKeyScreenOn) storedWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mPaginEnabled = true;
                            tvStart.setClickable(true);
                            tvStart.setVisibility(View.VISIBLE);
                            tvSkip.setClickable(false);
                            tvSkip.setVisibility(View.INVISIBLE);
                            tvPause.setClickable(false);
                            tvPause.setVisibility(View.INVISIBLE);
                            tvStop.setClickable(false);
                            tvStop.setVisibility(View.INVISIBLE);
                            storedActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                            storedActionBar.show();
                            // Restores a listener that keeps the tabs following swipes; during a
                            // run it is replaced by the no-op below.
                            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    actionBar.setSelectedNavigationItem(position);
                                }
                            });
                            break;
                        case 1:
                            if (prefKeyScreenOn) storedWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mPaginEnabled = false;
                            tvStart.setClickable(false);
                            tvStart.setVisibility(View.INVISIBLE);
                            tvSkip.setClickable(true);
                            tvSkip.setVisibility(View.VISIBLE);
                            tvPause.setClickable(true);
                            tvPause.setVisibility(View.VISIBLE);
                            tvStop.setClickable(true);
                            tvStop.setVisibility(View.VISIBLE);
                            tvPause.setText("PAUSE");
                            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                }
                            });
                            storedActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            storedActionBar.hide();
                            break;
                        case 2:
                            if (prefKeyScreenOn) storedWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            tvStart.setClickable(false);
                            tvStart.setVisibility(View.INVISIBLE);
                            tvSkip.setClickable(true);
                            tvSkip.setVisibility(View.VISIBLE);
                            tvPause.setClickable(true);
                            tvPause.setVisibility(View.VISIBLE);
                            tvStop.setClickable(true);
                            tvStop.setVisibility(View.VISIBLE);
                            tvPause.setText("RESUME");
                            storedActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            storedActionBar.show();
                            break;
                    }
                }
            });
        }

        /**
         * Shows the trial message (reason 1 or 2), waits 100 ms, and then stops the shared timer.
         * It is called on t2, where stop's interrupt and the cleared t2 make startInThread return
         * at its next check.
         */
        private void abortTrial(int reason) {
            switch (reason) {
                case 1:
                    showAlert(getString(R.string.abort_trial));
                    break;
                case 2:
                    showAlert(getString(R.string.notallowed_trial));
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mTimedTimer.stop();
        }

        /**
         * Repaints the total and the durations from the timer's fields onto freshly bound views.
         */
        private void onActivityResume() {
            runOnUiThread(new Runnable() {
                public void run() {
                    tvTimerTotal.setText(findTimeString(totalTime));
                    tvWork.setText(findTimeString(secondsWork));
                    tvRest.setText(findTimeString(secondsRest));
                }
            });
        }
    }

    /**
     * Full-screen view of the countdown. While it is shown, the timer's countdown, label and
     * exercise-count views point at this layout, and onDestroyView points them back; tapping the
     * big countdown dismisses it.
     */
    public static class FullscreenDialogFragment extends DialogFragment {
        /**
         * Holds the page views swapped out in onCreateView so that onDestroyView can restore them.
         */
        TextView[] oldTVs = new TextView[6];

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NORMAL, R.style.FULLSCREEN_DIALOG);
        }

        /**
         * Stretches the dialog window to fill the screen in both directions.
         */
        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            if (dialog != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setLayout(width, height);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fullscreen_fragment, container, false);
            // With no timer, the layout keeps its own default text and nothing is swapped.
            if (mTimedTimer != null) {
                oldTVs[0] = mTimedTimer.tvTimer;
                oldTVs[1] = mTimedTimer.tvAction;
                oldTVs[2] = mTimedTimer.tvExerciseNo;
                mTimedTimer.tvTimer = (TextView) v.findViewById(R.id.tvTimer);
                mTimedTimer.tvAction = (TextView) v.findViewById(R.id.textViewAction);
                mTimedTimer.tvExerciseNo = (TextView) v.findViewById(R.id.textViewExerciseNo);
                mTimedTimer.updateTvAction();
                // 0 ms when no countdown has been created yet.
                long millisLeft = 0;
                if (mTimedTimer.mBigTimer.mResumableCountDownTimer != null) {
                    millisLeft = mTimedTimer.mBigTimer.mResumableCountDownTimer.getMillisLeft();
                }
                mTimedTimer.updateScreen(millisLeft);
            }
            TextView mTextView = (TextView) v.findViewById(R.id.tvTimer);
            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return v;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (mTimedTimer != null) {
                mTimedTimer.tvTimer = oldTVs[0];
                mTimedTimer.tvAction = oldTVs[1];
                mTimedTimer.tvExerciseNo = oldTVs[2];
                mTimedTimer.updateTvAction();
            }
        }
    }
}
