/*
 * Runs a climbing interval timer in a swipeable set of tabs, where each tab keeps its own work and
 * rest durations in a separate SharedPreferences file. One static FitnessTimer drives the tab it
 * was created on. onClick sends Start, Pause, Skip and Stop to it, and it switches the visible
 * controls, action bar mode and paging, posts a status notification and pauses on a ringing call.
 * Its BigTimer keeps a looper thread t that hosts each ResumableCountDownTimer, and a worker
 * thread t2 that steps through preparation, rest and work phases, waiting on a shared lock until a
 * phase finishes or is skipped. The static fields outlive activity recreation, so onCreate and
 * updateCurrentViewIDs reconnect a running timer to freshly built views.
 */
package eu.raldavio.climbingtrainingtimer;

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

import eu.raldavio.climbingtrainingtimer.adjusted.ResumableCountDownTimer;

public class TimedWorkRestActivity extends AppCompatActivity implements ActionBar.TabListener {

    /**
     * Parsed by findSeconds into secondsPreparation (10 seconds) and written into every tab's
     * tvTimer when its view is built.
     */
    public static final String PREPTIME = "0:10";
    /**
     * The single shared timer. It is null until the edit menu or Start creates one, replaced on
     * each Start and each edit, and set back to null by the undo action.
     */
    static FitnessTimer mTimedTimer;
    static ActionBar actionBar;
    /**
     * Copy of the action bar that updateControlButtons uses; it is reassigned on every onCreate,
     * so it refers to the current activity's bar.
     */
    static ActionBar storedActionBar;
    static Window storedWindow;
    /**
     * One-based tab number (tab position + 1), matching the tag each PlaceholderFragment puts on
     * its root view; -1 until a tab has been selected.
     */
    static int currentTab = -1;
    /**
     * Holds the tab that was active before recreation, so it can be selected again while the timer
     * keeps the tabs hidden.
     */
    static int currentTabToRestore = -1;
    static ViewPager mViewPager;
    /**
     * Set to false by updateControlButtons when a timer starts and back to true only on stop;
     * paused timers leave it false, so swiping stays blocked while paused.
     */
    static boolean mPaginEnabled = true;
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Re-reference the activity info stored in
     * static variables after rotation and/or pause/stop/resume
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timedworkrest);

        /** Remember the tab that was selected before the activity was recreated */
        if (currentTab != -1) currentTabToRestore = currentTab;

        /** Set up the action bar. */
        actionBar = getSupportActionBar();
        Log.i("onCreate", actionBar.toString());
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        /** Create the adapter that will return a fragment for each of the three
         * primary sections of the activity.
         * The {@link ViewPager} that will host the section contents.  */
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // The adapter must be set on the pager before the tabs are added below, because the tab
        // count and titles come from that adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        if (mPaginEnabled == true) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Keeps the selected action bar tab in step when the user swipes between pages;
            // updateControlButtons swaps this listener for a no-op while the timer runs.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    actionBar.setSelectedNavigationItem(position);
                }
            });
        }

        /** For each of the sections in the app, add a tab to the action bar. */
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // currentTab was copied into currentTabToRestore before this loop, so the tab
            // selection that happens during setup cannot lose the previously active tab.
            actionBar.addTab(actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        /** Save actionBar and other layout variables, states and data in static references
         * to be used during screen rotation*/
        storedActionBar = actionBar;
        storedWindow = getWindow();
        Log.i("onCreate Window ", storedWindow.toString());

        /** Disable swipe behaviour when the timer is running */
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the ViewPager never sees the swipe while
                // mPaginEnabled is false.
                return (!mPaginEnabled);
            }
        } );

        /** The timer is running: restore the layout with paging disabled */
        if (mPaginEnabled == false) {

            /** Restore the tab previously selected prior to screen rotation*/
            if (currentTabToRestore != -1) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                // currentTabToRestore is one-based and navigation items are zero-based, so stored
                // tab 3 selects item 2. Tabs mode is switched on only for this selection and then
                // off again, so the tabs stay hidden.
                actionBar.setSelectedNavigationItem(currentTabToRestore - 1);
                Log.i("onCreate restore tab to", Integer.toString(currentTabToRestore - 1));
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }

            /** The status of TIMER is restored, keepScreenOn flag is reinstated*/
            if (mTimedTimer != null) {
                // Only a running timer (status 1) hides the bar; a paused one keeps it visible in
                // standard mode, as updateControlButtons does for status 2.
                if (mTimedTimer.timerStatus == 1) actionBar.hide();

                /** Keep screen on if the preference is selected */
                if (mTimedTimer.prefKeyScreenOn == true) {
                    // The window is new after recreation, so the keep-screen-on flag set earlier
                    // on the old window has to be added again.
                    storedWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

        }

        /** switch Android device audio stream to the Music Audio stream */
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

        switch (id) {
            case R.id.action_edit:
                /** Edit timer preferences */
               boolean value = ((mTimedTimer == null) || ((mTimedTimer!= null) && (mTimedTimer.timerStatus == 0)));
                /** Display number pickers only after timer is reset (or never started) */
                if (value) {
                    Log.i("onClick", "value pressed: " + value);
                    DialogFragment newFragment = new NumberPickerDialog();
                    Bundle bundle= new Bundle();
                    newFragment.setArguments(bundle);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // Any earlier fragment tagged "dialog" is removed first.
                    // FullscreenDialogFragment uses the same tag, so the two never stack up.
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    newFragment.show(ft, "dialog");
                    // The old timer's MediaPlayers are freed before it is replaced, since each
                    // BigTimer creates five of its own.
                    if (mTimedTimer != null) mTimedTimer.mBigTimer.releaseSounds();
                    // A fresh stopped timer bound to the current tab is created here so the
                    // dialog's Set button can call findTimerSettings on a non-null mTimedTimer and
                    // refresh its durations.
                    mTimedTimer = new FitnessTimer();
                } else {
                    Toast.makeText(getApplicationContext(), "The timer should be stopped first", Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.action_undo:

                /** Clear tab-specific workout info in the sharedPreferences */
                if (currentTab == 1) getSharedPreferences("custom timed work rest timer 1", MODE_PRIVATE).edit()
                        .clear().commit();
                // Each tab has its own preference file, so undo clears only the active tab's saved
                // durations.
                if (currentTab == 2) getSharedPreferences("custom timed work rest timer 2", MODE_PRIVATE).edit()
                        .clear().commit();

                if (currentTab == 3) getSharedPreferences("custom timed work rest timer 3", MODE_PRIVATE).edit()
                        .clear().commit();

                // A paused timer still has its threads, phone listener and notification.
                if ((mTimedTimer != null) && (mTimedTimer.timerStatus != 0)) mTimedTimer.stop();
                // The timer is dropped so onViewCreated after recreate() finds no timer to
                // reconnect.
                if (mTimedTimer != null) mTimedTimer.mBigTimer.releaseSounds();
                mTimedTimer = null;
                // Recreating rebuilds the tab fragments, which read the now-empty preference file
                // and show the defaults: 20:00 work on tab 1, 5:00 on tabs 2 and 3, and 3:00 rest
                // on every tab.
                recreate();
                return true;
            case R.id.action_settings:
                Intent SettingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(SettingsIntent);
                return true;
            case R.id.action_help:
                Intent HelpIntent = new Intent(this, HelpActivity.class);
                /** Pass the activity info to Help intent: timed or targeted */
                HelpIntent.putExtra("ParentActivity", 1);
                // HelpActivity receives 1 in "ParentActivity", marking the timed screen as the
                // caller.
                startActivity(HelpIntent);
                return true;

            /** Navigate to Parent Activity */
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // When this activity is the root of its task, or the parent belongs to another
                // task, a fresh back stack is built; otherwise the existing parent is brought
                // back.
                if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        /** When the given tab is selected, switch to the corresponding page in the ViewPager. */
        mViewPager.setCurrentItem(tab.getPosition());
        // Adds one so currentTab matches the section-number tags on page views; position 0 becomes
        // tab 1.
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
     * Shows four number pickers preloaded from the active tab's work and rest texts. On Set, it
     * writes the new durations back to those texts, to the shared timer and to the tab's
     * preference file.
     */
    public static class NumberPickerDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            getArguments().getInt("viewClicked");

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Pass null as the parent view because its going in the dialog layout
            View myView = inflater.inflate(R.layout.dialog_number_picker_timedworkrest, null);

            // Work minutes range 0–59 and rest minutes 0–10; both seconds pickers range 0–59.
            final NumberPicker npWorkMin = (NumberPicker) myView.findViewById(R.id.numberPickerWorkMin);
            final NumberPicker npWorkSec = (NumberPicker) myView.findViewById(R.id.numberPickerWorkSec);
            final NumberPicker npRestMin = (NumberPicker) myView.findViewById(R.id.numberPickerRestMin);
            final NumberPicker npRestSec = (NumberPicker) myView.findViewById(R.id.numberPickerRestSec);

            // Finds the active tab's page by its section-number tag. The FragmentPagerAdapter
            // keeps loaded pages, so the view can be looked up this way.
            View thisView = mViewPager.findViewWithTag(currentTab);
            final TextView tvRest = (TextView) thisView.findViewById(R.id.tvRest);
            final TextView tvWork = (TextView) thisView.findViewById(R.id.tvWork);

            // Example: "20:00" gives 1200, so the pickers show 20 minutes and 0 seconds.
            int shownRest = findSeconds(tvRest.getText().toString());
            int shownWork = findSeconds(tvWork.getText().toString());

            // Work minutes wrap around from 59 to 0, but rest minutes are set not to wrap, so rest
            // stops at 10 minutes.
            npWorkMin.setMinValue(0);
            npWorkMin.setMaxValue(59);
            npWorkMin.setWrapSelectorWheel(true);
            npWorkMin.setValue(shownWork / 60);

            npWorkSec.setMinValue(0);
            npWorkSec.setMaxValue(59);
            npWorkSec.setWrapSelectorWheel(true);
            npWorkSec.setValue(shownWork % 60);

            npRestMin.setMinValue(0);
            npRestMin.setMaxValue(10);
            npRestMin.setWrapSelectorWheel(false);
            // Example: a rest text of "3:00" gives 180 seconds, so the rest pickers show 3 minutes
            // and 0 seconds.
            npRestMin.setValue(shownRest / 60);

            npRestSec.setMinValue(0);
            npRestSec.setMaxValue(59);
            npRestSec.setWrapSelectorWheel(true);
            npRestSec.setValue(shownRest % 60);

            /** Format seconds with leading zeros */
            NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
                // Pads the seconds pickers to two digits, so 5 is shown as "05". The minutes
                // pickers keep plain numbers.
                @Override
                public String format(int value) {
                    return String.format("%02d", value);
                }
            };
            npWorkSec.setFormatter(formatter);
            npRestSec.setFormatter(formatter);

            builder.setView(myView)
                    .setTitle("Customize the workout")
                    /** Add action buttons */
                    .setPositiveButton(R.string.Set, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            /** Get updated values for work and rest */
                            int secondsWork = npWorkMin.getValue() * 60 + npWorkSec.getValue();
                            // Example: rest pickers at 1 minute and 30 seconds give 90 seconds,
                            // which findTimeString turns into "1:30".
                            int secondsRest = npRestMin.getValue() * 60 + npRestSec.getValue();

                            // The texts must be updated before findTimerSettings, because that
                            // method reads the durations back from these same text views.
                            tvWork.setText(findTimeString(secondsWork));
                            tvRest.setText(findTimeString(secondsRest));

                            // mTimedTimer was set when the edit menu opened this dialog, so it
                            // exists here and is bound to the same tab.
                            mTimedTimer.findTimerSettings();

                            /** Save workout info in the sharedPreferences */
                            SharedPreferences settings = null;
                            // Only tabs 1 to 3 have preference files; any other tab number leaves
                            // settings null.
                            if (currentTab == 1)
                                settings = getActivity().getSharedPreferences("custom timed work rest timer 1", MODE_PRIVATE);
                            if (currentTab == 2)
                                settings = getActivity().getSharedPreferences("custom timed work rest timer 2", MODE_PRIVATE);
                            if (currentTab == 3)
                                settings = getActivity().getSharedPreferences("custom timed work rest timer 3", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("secondsWork", secondsWork);
                            editor.putInt("secondsRest", secondsRest);
                            // apply() writes to disk in the background; the values are read again
                            // the next time the tab's view is built.
                            editor.apply();

                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            /** close the alertDialog */
                        }
                    });

            return builder.create();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Keeps the soft keyboard from opening when the dialog with number pickers appears.
            super.onActivityCreated(savedInstanceState);
            /** Keep the soft keyboard hidden */
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }


    }

    /** Handles clicks on the timer controls and texts */
    public void onClick(View targetView) throws InterruptedException {
        // Pause and Skip switch on timerStatus: 1 is running and 2 is paused. Status 0 matches no
        // case, so those clicks do nothing.
        switch (targetView.getId()) {
            case R.id.textViewPause:
                Log.i("onClick called ", "Pause pressed");
                // A single control toggles the timer: running pauses it and paused resumes it.
                // updateControlButtons relabels it PAUSE or RESUME.
                switch (mTimedTimer.timerStatus) {
                    case 1:
                        mTimedTimer.pause();
                        break;
                    case 2:
                        mTimedTimer.resume();
                        break;
                }
                break;
            case R.id.textViewSkip:
                Log.i("onClick called ", "Skip pressed");
                switch (mTimedTimer.timerStatus) {
                    case 1:
                        mTimedTimer.skip();
                        break;
                    case 2:
                        mTimedTimer.skip();
                        // After a skip while paused, the timer is paused again to keep status 2.
                        // runTimer then pauses the newly started phase because timerStatus is 2.
                        mTimedTimer.pause();
                        break;
                }
                break;
            case R.id.textViewStart:
                Log.i("onClick called ", "Start pressed");

                // stop the previous timer if it is running
                if ((mTimedTimer != null) && (mTimedTimer.timerStatus != 0))
                    mTimedTimer.stop();
                if (mTimedTimer != null) mTimedTimer.mBigTimer.releaseSounds();

                // Each Start builds a new timer bound to the current tab, with durations read from
                // that tab's texts. A BigTimer's thread t can be started only once, so a timer is
                // never restarted.
                mTimedTimer = new FitnessTimer();
                mTimedTimer.start();
                break;
            case R.id.textViewStop:
                Log.i("onClick called ", "Stop pressed");
                // Stop is only made visible when the timer is running or paused, so mTimedTimer
                // exists here.
                mTimedTimer.stop();
                break;
            case R.id.tvTimer:
                /** Start the full screen dialog fragment for the timer */
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The full-screen fragment takes over the timer's time, label and exercise-count
                // displays until it is dismissed.
                FullscreenDialogFragment fullscreenDialogFragment = new FullscreenDialogFragment();
                fullscreenDialogFragment.show(ft, "dialog");
                break;

            /** Tell the user how to edit the timer */
            case R.id.textViewExerciseNo:
            case R.id.tvWork:
            case R.id.tvRest:
                // Same condition as the edit menu: the hint appears only when the timer is absent
                // or stopped.
                boolean value = (mTimedTimer == null) || ((mTimedTimer != null) && (mTimedTimer.timerStatus == 0));
                /** Only shown while the timer is reset (or never started) */
                if (value) Toast.makeText(getApplicationContext(),"Click the pencil icon to edit the timer",
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * The {@link android.support.v4.view.PagerAdapter} that provides
     * fragments for each of the sections. A {@link FragmentPagerAdapter}
     * keeps every loaded fragment in memory.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter keeps every created page in memory, which lets findViewWithTag find
         * any tab's view later.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 becomes section 1, so the fragment tags match currentTab.
         */
        @Override
        public Fragment getItem(int position) {
            /** getItem is called to instantiate the fragment for the given page.
             * Return a PlaceholderFragment (defined as a static inner class below). */
            return PlaceholderFragment.newInstance(position + 1);

        }

        @Override
        public int getCount() {

            // The number of tabs is the length of the timed_work_rest_sections string array; each
            // entry is also that tab's title.
            return getResources().getStringArray(R.array.timed_work_rest_sections).length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String sectionTitle[] = getResources().getStringArray(R.array.timed_work_rest_sections);

            return sectionTitle[position];
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {

            // The section number goes in the arguments bundle, so it survives when the system
            // recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The root view is not attached here (attachToRoot false); the pager adds it itself.
            View rootView = inflater.inflate(R.layout.fragment_timedworkrest, container, false);

            /** Tag the view with the section number so the tab's view can be found with findViewWithTag */
            rootView.setTag(getArguments().getInt(ARG_SECTION_NUMBER));

            return rootView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The text views are filled in every time the view is built, including after rotation
            // and after undo.
            TextView tvTimer = (TextView) view.findViewById(R.id.tvTimer);
            TextView tvRest = (TextView) view.findViewById(R.id.tvRest);
            TextView tvWork = (TextView) view.findViewById(R.id.tvWork);
            TextView tvWorkLabel = (TextView) view.findViewById(R.id.tvWorkLabel);

            /** Get previously used custom workout values for the given tab,
             * or the defaults if no custom values have been previously set */
            int tabN = getArguments().getInt(ARG_SECTION_NUMBER);
            Log.i("TEST onViewCreated position", Integer.toString(tabN));

            // Defaults used when the tab's file has no saved value: tab 1 gets 1200 s ("20:00") of
            // work, tabs 2 and 3 get 300 s ("5:00"). Rest defaults to 180 s ("3:00") on every tab.
            int secondsWork = 300;
            SharedPreferences settings = null;
            switch (tabN) {
                case 1:
                    settings = this.getActivity().getSharedPreferences("custom timed work rest timer 1", MODE_PRIVATE);
                    secondsWork = settings.getInt("secondsWork", 1200);
                    break;
                case 2:
                    settings = this.getActivity().getSharedPreferences("custom timed work rest timer 2", MODE_PRIVATE);
                    secondsWork = settings.getInt("secondsWork", 300);
                    break;
                case 3:
                    settings = this.getActivity().getSharedPreferences("custom timed work rest timer 3", MODE_PRIVATE);
                    secondsWork = settings.getInt("secondsWork", 300);
                    break;
            }
            tvWork.setText(findTimeString(secondsWork));
            // settings is set only for tabs 1 to 3, matching the three preference files.
            int secondsRest = settings.getInt("secondsRest", 180);
            tvRest.setText(findTimeString(secondsRest));

            // Every rebuilt tab starts by showing the preparation time. For the timer's own tab,
            // updateCurrentViewIDs then overwrites it with the live countdown.
            tvTimer.setText(PREPTIME);

            // When the timer's tab is rebuilt (for example after rotation), the timer still refers
            // to the old, discarded views, so they are looked up again.
            if ((mTimedTimer != null) && (mTimedTimer.timerTab == tabN)) {
                updateCurrentViewIDs();
             }

        }

    }

    /**
     * Points all six of the timer's text-view fields at the rebuilt page found by timerTab. It
     * then redraws the controls, the phase label, the countdown and the totals, so the new view
     * shows the live state.
     */
    private static void updateCurrentViewIDs(){
        Log.i("updateCurrentViewIDs", "View re-initialised");
        /** Switch view references to the new Fragment's view*/
        mTimedTimer.mView = mViewPager.findViewWithTag(mTimedTimer.timerTab);
        mTimedTimer.tvTimer = (TextView) mTimedTimer.mView.findViewById(R.id.tvTimer);
        mTimedTimer.tvTimerTotal = (TextView) mTimedTimer.mView.findViewById(R.id.tvTimerTotal);
        mTimedTimer.tvWork = (TextView) mTimedTimer.mView.findViewById(R.id.tvWork);
        mTimedTimer.tvRest = (TextView) mTimedTimer.mView.findViewById(R.id.tvRest);
        mTimedTimer.tvExerciseNo = (TextView) mTimedTimer.mView.findViewById(R.id.textViewExerciseNo);
        mTimedTimer.tvAction = (TextView) mTimedTimer.mView.findViewById(R.id.textViewAction);

        mTimedTimer.updateControlButtons();
        mTimedTimer.updateTvAction();

        long millisLeft;
        // The countdown is null until the first phase has been posted to the looper thread, for
        // example for a timer created by the edit menu but never started; zero is shown in that
        // case.
        if (mTimedTimer.mBigTimer.mResumableCountDownTimer == null) {
            millisLeft = 0;
        } else {
            millisLeft = mTimedTimer.mBigTimer.mResumableCountDownTimer.getMillisLeft();
        }
        mTimedTimer.updateScreen(millisLeft);
        // Rewrites the total, work and rest texts from the timer's fields, replacing values the
        // fragment loaded from preferences.
        mTimedTimer.onActivityResume();
    }

    /**
     * Splits on colons and reads one part as seconds, two as minutes:seconds and three as
     * hours:minutes:seconds. Examples: "20:00" gives 1200 and "1:02:03" gives 3723. Four or more
     * parts give 0. An empty or non-numeric part makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int findSeconds(String timeString) {
        int seconds;
        String[] a = timeString.split(":");
       if (a.length == 1)
            seconds = Integer.parseInt(a[0]);
        else if (a.length == 2)
            seconds = Integer.parseInt(a[0]) * 60 + Integer.parseInt(a[1]);
        else  if (a.length == 3)
            seconds = Integer.parseInt(a[0]) * 60 * 60 + Integer.parseInt(a[1]) * 60
                    + Integer.parseInt(a[2]);
        else
            seconds = 0;
        return seconds;
    }

    /**
     * Minutes are not capped at 59 or turned into hours. For example, 3723 seconds gives "62:03",
     * and 65 gives "1:05".
     */
    public static String findTimeString(int intSeconds) {
        int mins = intSeconds / 60;
        int secs = intSeconds % 60;
        String timeString = String.format("%d:%02d", mins, secs);
        return timeString;
    }

    /**
     * Vibrates for the given number of milliseconds through the system Vibrator service.
     */
    public void vibrate(int duration) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }

    /** Inner class for the content of the timer. */
    private class FitnessTimer {
        /**
         * Created last in the constructor; it owns the threads, the countdown and the sound
         * players.
         */
        BigTimer mBigTimer;
        /**
         * Always 10 seconds, parsed from PREPTIME.
         */
        final int secondsPreparation;

        /**
         * 0 stopped, 1 running, 2 paused. Each status change is followed by updateControlButtons,
         * which reads this value.
         */
        int timerStatus;
        int secondsWork;
        int secondsRest;
        /**
         * Starts at 0, so the first round skips rest. It goes up after each work phase, and
         * BigTimer.stop resets it to 1.
         */
        int exerciseN;
        /**
         * Goes up by one on each seconds tick of every phase, including preparation and rest, and
         * is shown as the total elapsed time.
         */
        int totalTime;
        boolean prefKeyScreenOn;
        boolean prefKeySounds;
        boolean prefKeyVibrate;
        boolean mPurchased;
        TelephonyManager tm;
        CallStateListener callStateListener;
        /**
         * The same ID is used to post and to cancel, so each new status replaces the previous
         * notification instead of adding another.
         */
        int notifyID = 3;

        /** Store the info for updating texViews when the timer is running upon view change */
        int timerTab;
        /**
         * The root view of the timer's tab. The control buttons are always looked up here, while
         * the full-screen dialog may replace the display fields.
         */
        View mView;
        TextView tvTimer;
        TextView tvTimerTotal;
        TextView tvWork;
        TextView tvRest;
        TextView tvExerciseNo;
        TextView tvAction;

        private FitnessTimer() {
            Log.i ("TimedTimer Constructor", "called");

            /** Initialise variables used earlier than they can be assigned other values */
            timerStatus = 0;
            mPurchased = false;

            /** Get recourse IDs of the current view */
            timerTab = currentTab;
            // The view must be found before findTimerSettings, which reads the durations from
            // tvRest and tvWork.
            mView = mViewPager.findViewWithTag(timerTab);
            tvTimer = (TextView) mView.findViewById(R.id.tvTimer);
            tvTimerTotal = (TextView) mView.findViewById(R.id.tvTimerTotal);
            tvWork = (TextView) mView.findViewById(R.id.tvWork);
            tvRest = (TextView) mView.findViewById(R.id.tvRest);
            tvExerciseNo = (TextView) mView.findViewById(R.id.textViewExerciseNo);
            tvAction = (TextView) mView.findViewById(R.id.textViewAction);


            findTimerSettings();
            secondsPreparation = findSeconds(PREPTIME);

            /** TelephoneManager/Listener used to pause the timer when a call is received */
            tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The listener is created here but registered only in start() and removed in stop().
            callStateListener = new CallStateListener();

            // Building BigTimer also creates its thread t (not yet started) and loads its five
            // sound players.
            mBigTimer = new BigTimer();
        }

        /**
         * Takes the durations from the tab's texts, so both the edit dialog and Start use whatever
         * those texts currently show.
         */
        public void findTimerSettings() {
            /** Get workout settings from the textviews */
            secondsRest = findSeconds(tvRest.getText().toString());
            secondsWork = findSeconds(tvWork.getText().toString());
        }

        /**
         * Starts a run: reads preferences, marks the timer running, updates the controls, starts
         * BigTimer, posts a "Playing" notification and begins listening for calls.
         */
        public void  start() {
            Log.i ("FitnessTimer start()", "called");

            // Preferences are read before vibrating and before updateControlButtons, because both
            // depend on the vibrate and keep-screen-on flags.
            readSharedPreferences();
            if (prefKeyVibrate) vibrate(100);
            timerStatus = 1;
            updateControlButtons();
            // Blocks briefly until the looper thread's handler exists, then hands the phase
            // sequence to thread t2.
            mBigTimer.start();
            setNotification("Playing");

            /** Listen for phone calls to pause the timer */
            //noinspection deprecation
            tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        /**
         * Sets status 2 before updating the controls and pausing the current countdown. It is also
         * called from CallStateListener when the phone rings.
         */
        public void pause() {
            if (prefKeyVibrate) vibrate(100);
            timerStatus = 2;
            updateControlButtons();
            mBigTimer.pause();
            setNotification("Paused");
        }

        public void resume() {
            if (prefKeyVibrate) vibrate(100);
            timerStatus = 1;
            updateControlButtons();
            // Preferences are read again so sound and vibration changes made in settings during
            // the pause take effect.
            readSharedPreferences();
            mBigTimer.resume();
            setNotification("Playing");
        }

        /**
         * Asks BigTimer to end the current phase early; timerStatus is left unchanged.
         */
        public void skip() {
            if (prefKeyVibrate) vibrate(50);
            mBigTimer.skip();
        }

        public void stop() {
            if (prefKeyVibrate) vibrate(100);
            // Status is set to 0 first, so the phase loop in startInThread stops at its next
            // check.
            timerStatus = 0;
            updateControlButtons();
            // Interrupts and detaches the phase thread, cancels the countdown, stops the looper
            // and resets the display.
            mBigTimer.stop();
            //noinspection deprecation
            tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            // The notification is removed only on stop, so a paused timer keeps showing "Paused".
            removeNotification();
        }

        private void readSharedPreferences() {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Keep-screen-on and sounds default to on and vibration to off when these preferences
            // have never been saved.
            prefKeyScreenOn = defaultPreferences.getBoolean("pref_key_keepscreenon", true);
            prefKeySounds = defaultPreferences.getBoolean("pref_key_sounds", true);
            prefKeyVibrate = defaultPreferences.getBoolean("pref_key_vibrate", false);
            // The "paid" flag in the "purchase" file decides whether the exercise limit in
            // startInThread applies; it is false when the flag is missing.
            SharedPreferences purchasePreference = getApplicationContext().getSharedPreferences("purchase", 0);
            mPurchased = purchasePreference.getBoolean("paid", false);
        }

        private void setNotification(String NotificationMessage) {

            // The large icon is decoded from resources each time a notification is posted, which
            // happens on every start, pause and resume.
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_512);

            // Tapping the notification reopens this activity through a back stack that includes
            // its declared parents; FLAG_UPDATE_CURRENT keeps the same PendingIntent (request code
            // 0) and updates its extras.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(TimedWorkRestActivity.this)
                            .setSmallIcon(R.drawable.icon_192_notif)
                            .setLargeIcon(largeIcon)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(NotificationMessage);

            /** Create an explicit intent for this activity */
            Intent activity = new Intent(TimedWorkRestActivity.this, TimedWorkRestActivity.class);

        /** The stack builder object will contain an artificial back stack for the
         * started Activity.
         * This ensures that navigating backward from the Activity leads out of
         * your app to the Home screen. */
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(TimedWorkRestActivity.this);

            /** Adds the parent activities to the stack */
            stackBuilder.addParentStack(TimedWorkRestActivity.class);

            /** Adds the Intent to the top of the stack */
            stackBuilder.addNextIntent(activity);

            /** Defines the pending intent */
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            /** Sets the intent started when the notification is clicked */
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            /** notifyID allows you to update the notification later on. */
            mNotifyMgr.notify(notifyID, mBuilder.build());
        }

        /**
         * Cancels the notification posted under notifyID.
         */
        private void removeNotification() {
            NotificationManager nmgr;
            nmgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nmgr.cancel(notifyID);
        }


        private void updateScreen(final long millisUntilFinished) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rounds the remaining time mostly upward: 4500 ms gives 5.49, which shows
                    // "0:05"; 4005 ms gives 4.995, which shows "0:04". It is posted to the UI
                    // thread because it is called from the countdown and phase threads.
                    tvTimer.setText(findTimeString((int) (millisUntilFinished / 1000.0 + 0.99)));
                    tvTimerTotal.setText(findTimeString(totalTime));
                    tvExerciseNo.setText(Integer.toString(exerciseN));
                }
            });
        }

        /**
         * Maps mBigTimerStatus to a label and a color: 0 Stopped, 1 Work, 2 Rest, 3 Break, 4
         * Prepare, 5 Done. Any other value leaves the text empty with the initial color.
         */
        private void updateTvAction () {
            String textStringUI = "";
            String colorStringUI = "#000000";
            switch (mBigTimer.mBigTimerStatus) {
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
            // Final copies are needed so the Runnable below can capture these values.
            final String textStringUIFinal = textStringUI;
            final String colorStringUIFinal = colorStringUI;

            /** Update tvAction text and color according to the action status */
            runOnUiThread(new Runnable() {
                public void run() {
                    tvAction.setText(textStringUIFinal);
                    tvAction.setTextColor(Color.parseColor(colorStringUIFinal));
                }
            });
        }

        public void updateControlButtons() {
            // The status is captured at call time, so the UI-thread Runnable applies the state the
            // caller meant even if timerStatus changes before it runs.
            final int timerStatusFinal = timerStatus;
            // The control buttons always come from the tab's own view, never from the full-screen
            // dialog.
            final TextView tvStart = (TextView) mView.findViewById(R.id.textViewStart);
            final TextView tvPause = (TextView) mView.findViewById(R.id.textViewPause);
            final TextView tvSkip = (TextView) mView.findViewById(R.id.textViewSkip);
            final TextView tvStop = (TextView) mView.findViewById(R.id.textViewStop);

            // Window flags, view visibility and the action bar can only be changed on the UI
            // thread, and these calls also come from the phase thread (for example through
            // abortTrial).
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (timerStatusFinal) {
                    /** 0..Timer is stopped 1..Timer is active 2..Timer is paused */
                        case 0:
                        /* Release keep screen on flag */
                            if (prefKeyScreenOn) storedWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            /** Enable swipe behaviour and keep the tabs in sync with the pages */
                            mPaginEnabled = true;
                            tvStart.setClickable(true);
                            tvStart.setVisibility(View.VISIBLE);
                            tvSkip.setClickable(false);
                            tvSkip.setVisibility(View.INVISIBLE);
                            tvPause.setClickable(false);
                            tvPause.setVisibility(View.INVISIBLE);
                            tvStop.setClickable(false);
                            tvStop.setVisibility(View.INVISIBLE);

                            // Tabs come back and the page listener that keeps tabs in step with
                            // swipes is reattached, undoing what status 1 set.
                            storedActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                            storedActionBar.show();
                            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    actionBar.setSelectedNavigationItem(position);
                                }
                            });
                            break;
                        // Hides the tabs, blocks swiping and shows Skip, Pause and Stop, so the
                        // active timer's page cannot be left while it runs.
                        case 1:
                            if (prefKeyScreenOn) storedWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            /** Disable swipe behaviour while timer is running */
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
                            // A listener that does nothing replaces the tab-syncing one, so page
                            // changes no longer move the tab selection.
                            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                }
                            });

                            /** Hide the action bar so the tabs cannot be clicked while the timer is running */
                            storedActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            storedActionBar.hide();
                            break;

                        case 2:
                            // A paused timer lets the screen turn off. mPaginEnabled and the page
                            // listener are left as status 1 set them, so swiping stays blocked.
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

                            // The action bar is shown again in standard mode (no tabs), so the
                            // menu is reachable but the tab cannot change.
                            storedActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            storedActionBar.show();
                            break;
                    }
                }
            });
        }

        private class CallStateListener extends PhoneStateListener {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Only a ringing call pauses the timer; other call-state changes are ignored.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call: Pause timer
                    pause();
                }
            }
        }

        /**
         * Runs the phase sequence with two threads. t prepares a Looper and handler on which each
         * countdown is created. t2 runs startInThread, starting each phase and waiting on lock
         * until onFinish or skip wakes it.
         */
        public class BigTimer implements Runnable {

            /**
             * Replaced for every phase by the Runnable posted in runTimer; null until the first
             * phase has been posted.
             */
            private ResumableCountDownTimer mResumableCountDownTimer;
            /**
             * Created with the BigTimer and started once by start(); stop() sets it to null.
             */
            Thread t = new Thread(this);
            public Handler handlerTimer;
            /**
             * t2 waits on this monitor during every phase. onFinish calls notify and skip calls
             * notifyAll to release it.
             */
            final Object lock = new Object();
            /**
             * The looper thread holds this monitor for the whole Looper.loop(). stop() therefore
             * waits here until the loop has actually ended before resetting exerciseN.
             */
            final Object lockLooper = new Object();
            /**
             * Phase code read by updateTvAction and skip: 1 work, 2 rest, 4 preparation, 5 done, 0
             * stopped.
             */
            public int mBigTimerStatus = 0;
            private boolean skipRep = false;
            /**
             * Starts true. Skipping a rest sets it to false, so a 10-second preparation is
             * inserted before the next work phase, after which it is true again.
             */
            private boolean skipPrep = true;
            Thread t2, t3;

            /**
             * Five players are loaded for every BigTimer; releaseSounds must be called when its
             * FitnessTimer is replaced or dropped.
             */
            MediaPlayer mp_minute = MediaPlayer.create(TimedWorkRestActivity.this, R.raw.minutesbeeps);
            MediaPlayer mp_0s = MediaPlayer.create(TimedWorkRestActivity.this, R.raw.ping);
            MediaPlayer mp_1s = MediaPlayer.create(TimedWorkRestActivity.this, R.raw.pingalmost1);
            MediaPlayer mp_2s = MediaPlayer.create(TimedWorkRestActivity.this, R.raw.pingalmost2s);
            MediaPlayer mp_3s = MediaPlayer.create(TimedWorkRestActivity.this, R.raw.pingalmost3s);

            @Override
            public void run() {
                Thread thisThread = Thread.currentThread();
                Log.i("BigTimer run() Thread thisThread ID ", thisThread.toString());
                if (t != null) Log.i("BigTimer run() Thread t ID ", t.toString());
                // Only t itself sets up the looper; any other thread calling run() does nothing.
                if (t == thisThread) {
                    Log.i("BigTimer run()", "thread == currentThread");
                    // Looper.prepare and the new Handler make handlerTimer available, and start()
                    // polls until it is non-null.
                    Looper.prepare();
                    handlerTimer = new Handler();

                    synchronized (lockLooper) {
                        Looper.loop();
                    }
                }
            }

            public synchronized void start() {
                Log.i("BigTimer start()", "called");
                Log.i("BigTimer start() Thread t ID: ", t.toString());
                // Thread.start may only be called once per Thread, so each BigTimer can run only
                // once.
                t.start();
                /** Wait until the looper thread has created its handler */
                while (handlerTimer == null) {
                    try {
                        // Polls in 1 ms steps until the looper thread publishes its handler,
                        // because runTimer posts to handlerTimer right away. An interrupt returns
                        // without starting t2.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                Log.i("BigTimer start() handlerTimer created", handlerTimer.toString());

                // The phase loop runs on its own thread because it blocks in lock.wait() between
                // phases.
                t2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startInThread();
                    }
                });
                t2.start();
            }

            /**
             * Both delegate to the countdown of the current phase.
             */
            void pause() {
                mResumableCountDownTimer.pause();
            }

            void resume() {
                mResumableCountDownTimer.resume();
            }

            void stop() {

                // Interrupting t2 ends its wait on lock, and clearing t2 and t3 makes the phase loop
                // on t2 exit at its next identity check.
                if (t2 != null) t2.interrupt();
                t3 = null;
                t2 = null;

                /** Abort the countdown timer */
                synchronized (mResumableCountDownTimer) {
                    // Cancelling under the countdown's monitor keeps this step separate from other
                    // code that synchronizes on the same countdown object.
                    mResumableCountDownTimer.cancel();
                }
                t = null;
                // Clearing queued messages keeps a pending runTimer post from creating a new
                // countdown after stop; the looper then quits and thread t ends.
                handlerTimer.removeCallbacksAndMessages(null);
                handlerTimer.getLooper().quit();

                // Waits for the looper thread to leave Looper.loop() before resetting the counter.
                // The next run's first completed work phase makes it 2.
                synchronized (lockLooper) {
                    exerciseN = 1;
                }

                // Status 0 makes updateTvAction show Stopped, and the display is set to 0:00.
                mBigTimerStatus = 0;
                updateScreen(0);
                updateTvAction();
            }

            /**
             * Ends the current work, rest or preparation phase at once by cancelling its countdown
             * and waking t2. In any other phase nothing happens.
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
                        // Skipping a rest clears skipPrep, so t2 runs a preparation phase before
                        // the next work phase; for example, skipping a 3:00 rest leads to 0:10 of
                        // Prepare.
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
                // Called before a timer is replaced or dropped, so the players of the old timer
                // are freed.
                mp_minute.release();
                mp_0s.release();
                mp_1s.release();
                mp_2s.release();
                mp_3s.release();
            }

            /**
             * Runs on t2. It records the phase, picks its length and updates the label, then posts
             * the countdown's creation to the looper thread.
             */
            private void runTimer(int bigTimerStatus) {
                mBigTimerStatus = bigTimerStatus;

                int secondsToCount = 0;

                // Codes other than 1, 2 and 4 leave secondsToCount at 0.
                switch (mBigTimerStatus) {
                    case 1:
                        secondsToCount = secondsWork;
                        updateTvAction();
                        Log.i("BigTimer on t", "WORK timer started");
                        break;
                    case 2:
                        secondsToCount = secondsRest;
                        updateTvAction();
                        Log.i("BigTimer on t", "REST timer started");
                        break;
                    case 4:
                        secondsToCount = secondsPreparation;
                        updateTvAction();
                        Log.i("BigTimer on t", "PREP timer started");
                }
                final int secondsToCountFinal = secondsToCount;

                handlerTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks every 100 ms, so the display refreshes ten times a second. The
                        // total length is the phase's seconds times 1000, for example 180 s of
                        // rest gives 180000 ms.
                        mResumableCountDownTimer = new ResumableCountDownTimer(secondsToCountFinal * 1000, 100) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                /** In the FitnessTimer class */
                                updateScreen(millisUntilFinished);
                            }

                            @Override
                            public void onSecondsTick(int second) {
                                // totalTime goes up once per seconds tick in every phase.
                                totalTime++;
                                // Sounds play at second values 1, 2, 5 and 15 when sounds are
                                // enabled.
                                switch (second) {
                                    case 1:
                                        if (prefKeySounds) mp_1s.start();
                                        break;
                                    case 2:
                                    case 5:
                                        if (prefKeySounds) mp_2s.start();
                                        break;
                                    case 15:
                                        if (prefKeySounds) mp_3s.start();
                                }

                                // During work, a beep plays whenever the second value is a
                                // multiple of 20.
                                if ((second % 20 == 0) && (mBigTimerStatus == 1) && (prefKeySounds))
                                    mp_minute.start();
                            }


                            @Override
                            public void onFinish() {
                                if (prefKeySounds) mp_0s.start();
                                if (prefKeyVibrate) vibrate(500);
                                updateScreen(0);
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        };
                        mResumableCountDownTimer.start();
                        // A phase that begins while the timer is paused (after a skip) waits for
                        // resume.
                        if (timerStatus == 2) {
                            mResumableCountDownTimer.pause();
                            // Shows the full length of the paused phase, for example 180 seconds
                            // of rest as "3:00", instead of the previous phase's last value.
                            updateScreen(secondsToCountFinal * 1000);
                        }
                    }
                });
            }

            /**
             * Runs on t2. It runs one preparation, then repeats rest, an optional preparation,
             * work, the exercise count and the trial check until timerStatus becomes 0. Before
             * each phase it checks that it is still t2, because stop() clears t2 and a stale
             * thread must end.
             */
            private void startInThread() {
                // TODO: Either move the preparation block is out of the WORK/REST cycle block to avoid routine triggering each exercise,
                // or keep one block and detect whether preparation is skipped or not; in this case the mBigTimerStatus == 1 is checked in the counter to blow melody
                final Thread thisThread = Thread.currentThread();
                // Returns at once if stop() has already cleared or replaced t2.
                if (t2 != thisThread) return;
                runTimer(4);

                synchronized (lock) {
                    try {
                        // Blocks until the preparation countdown finishes or is skipped; an
                        // interrupt from stop() ends the thread.
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                Log.i("BigTimer on t2", "PREP timer finished");

                while (timerStatus != 0) {
                    if (t2 != thisThread) return;
                    // With exerciseN still 0, the first round goes straight from preparation to
                    // work. From the second round on, each work phase is preceded by a rest.
                    if ((!skipRep) && (exerciseN != 0)) {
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

                    if (t2 != thisThread) return;
                    // Runs only after a rest was skipped; skipPrep is set back to true first, so
                    // only one extra preparation runs.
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

                    if (t2 != thisThread) return;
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
                    // Counts every work phase that finished or was skipped.
                    exerciseN++;

                    /** Abort a trial version if the number of exercises performed count exceeds the trial limit*/
                    if ((!mPurchased) && (exerciseN > 1)) {
                        // Without the paid flag, exerciseN reaches 2 after the second work phase,
                        // and the run is stopped from this thread. For example, work, rest, work
                        // then stops.
                        abortTrial(1);
                    }

                    if (t2 != thisThread) return;
                    // After work, skipPrep is normally true, so this extra preparation rarely runs
                    // here.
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

                // Reached when the loop ends because timerStatus became 0 while this thread was
                // still t2. It shows Done and 0:00.
                mBigTimerStatus = 5;
                updateTvAction();
                updateScreen(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvTimer.setText("0:00");
                    }
                });

            }
        }

        /** Display if the user tries to perform more than one exercise with the trial version*/
        private void abortTrial(int reasonType) {
            // Reason 1 shows the abort_trial message and reason 2 the notallowed_trial message;
            // any other value shows no alert but still stops the timer.
            switch (reasonType) {
                case 1:
                    showAlert(getString(R.string.abort_trial));
                    break;
                case 2:
                    showAlert(getString(R.string.notallowed_trial));
                    break;
            }

            /** Sleep to display the above alert */
            try {
                // A short pause on the phase thread before stopping, while the UI thread shows the
                // alert.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs stop() on t2 itself. That interrupts and clears t2, so startInThread returns at
            // its next identity check.
            mTimedTimer.stop();
        }

        /**
         * Posts to the UI thread a refresh of the total time and the work and rest texts from the
         * timer's fields.
         */
        private void onActivityResume() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvTimerTotal.setText(findTimeString(totalTime));
                    tvWork.setText(findTimeString(secondsWork));
                    tvRest.setText(findTimeString(secondsRest));
                }
            });
        }

    }

    /** Show alert dialogs when the timer is interrupted */
    private void showAlert(final String message) {
        // The dialog is built on the UI thread because showAlert is called from the phase thread.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TimedWorkRestActivity.this);
                // The alert cannot be dismissed by back or outside taps; only the OK button closes
                // it.
                builder.setMessage(message).setCancelable(
                        false).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /** Fragment for the full screen timer */
    public static class FullscreenDialogFragment extends DialogFragment {

        /**
         * Holds the tab's timer, action and exercise-number views while the full-screen dialog
         * borrows those fields.
         */
        TextView[] oldTVs = new TextView[6];

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Applies the FULLSCREEN_DIALOG style before the dialog is created.
            setStyle(DialogFragment.STYLE_NORMAL, R.style.FULLSCREEN_DIALOG);
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            if (dialog != null) {
                // The window size is set in onStart, when the dialog's window exists, so the
                // dialog fills the screen in both directions.
                int width = WindowManager.LayoutParams.MATCH_PARENT;
                int height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setLayout(width, height);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fullscreen_fragment, container, false);

            /** Move the timer display from the fragment view presenting the active timer to the fullscreen view
            * (the old views are restored in onDestroyView)
            * */
            if (mTimedTimer != null) {
                // Only these three display fields are redirected; the total, work and rest texts
                // and the controls stay on the tab.
                oldTVs[0] = mTimedTimer.tvTimer;
                oldTVs[1] = mTimedTimer.tvAction;
                oldTVs[2] = mTimedTimer.tvExerciseNo;

                // From now on, every countdown tick writes to the full-screen views through these
                // fields.
                mTimedTimer.tvTimer = (TextView) rootView.findViewById(R.id.tvTimer);
                mTimedTimer.tvAction = (TextView) rootView.findViewById(R.id.textViewAction);
                mTimedTimer.tvExerciseNo = (TextView) rootView.findViewById(R.id.textViewExerciseNo);
                mTimedTimer.updateTvAction();
                // Draws the current remaining time at once instead of waiting for the next tick;
                // it shows zero when no countdown exists yet.
                mTimedTimer.updateScreen(mTimedTimer.mBigTimer.mResumableCountDownTimer == null ? 0
                        : mTimedTimer.mBigTimer.mResumableCountDownTimer.getMillisLeft());
            }

            /** Set OnClickListeners */
            TextView textViewTimer = (TextView) rootView.findViewById(R.id.tvTimer);
            // Tapping the big time closes the dialog, and onDestroyView hands the displays back to
            // the tab.
            textViewTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            /** Restore views IDs from the default view layout */
            if (mTimedTimer != null) {
                // Points the timer's display fields back at the tab views saved in onCreateView.
                mTimedTimer.tvTimer = oldTVs[0];
                mTimedTimer.tvAction = oldTVs[1];
                mTimedTimer.tvExerciseNo = oldTVs[2];
                // Only the phase label is redrawn at once; the tab's time display catches up on
                // the next countdown tick.
                mTimedTimer.updateTvAction();
            }
        }
    }
}
