package eu.raldavio.climbingtrainingtimer.adjusted;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * A countdown in the manner of android.os.CountDownTimer that can be paused and resumed. Its
 * callbacks run on the looper of the thread that created it: onTick every countDownInterval with
 * the time left, onSecondsTick once for each whole second that passed with the whole seconds left
 * (down to 0), and onFinish once at the end. pause, resume and cancel may come from any thread.
 */
public abstract class ResumableCountDownTimer {

    private static final int MSG = 1;

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;
    private long mMillisLeft;
    private int mSecondsPassed;
    private boolean mPaused = false;
    /** Also set once the timer has finished, so nothing calls back after onFinish */
    private boolean mCancelled = false;

    public ResumableCountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        mMillisLeft = millisInFuture;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onSecondsTick(int second);

    public abstract void onFinish();

    public synchronized ResumableCountDownTimer start() {
        mMillisLeft = mMillisInFuture;
        mSecondsPassed = 0;
        mPaused = false;
        mCancelled = false;
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisLeft;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }

    /** Holds the time left until resume */
    public synchronized void pause() {
        if (mPaused || mCancelled) return;
        mMillisLeft = Math.max(0, mStopTimeInFuture - SystemClock.elapsedRealtime());
        mPaused = true;
        mHandler.removeMessages(MSG);
    }

    public synchronized void resume() {
        if (!mPaused || mCancelled) return;
        mPaused = false;
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisLeft;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
    }

    /** Ends the countdown with no further callbacks */
    public synchronized void cancel() {
        mCancelled = true;
        mHandler.removeMessages(MSG);
    }

    public synchronized long getMillisLeft() {
        return mMillisLeft;
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (ResumableCountDownTimer.this) {
                if (mPaused || mCancelled) return;
                mMillisLeft = Math.max(0, mStopTimeInFuture - SystemClock.elapsedRealtime());

                /** One seconds tick for each whole second passed since the last message */
                int secondsPassed = (int) ((mMillisInFuture - mMillisLeft) / 1000);
                while (mSecondsPassed < secondsPassed) {
                    mSecondsPassed++;
                    onSecondsTick((int) (mMillisInFuture / 1000) - mSecondsPassed);
                }

                if (mMillisLeft == 0) {
                    mCancelled = true;
                    onFinish();
                    return;
                }
                onTick(mMillisLeft);

                /** The next message comes at the next multiple of the interval before the end */
                long delay = mMillisLeft % mCountdownInterval;
                sendMessageDelayed(obtainMessage(MSG), delay == 0 ? mCountdownInterval : delay);
            }
        }
    };
}
