/*
 * Shows a splash layout for at least TIMEOUT milliseconds, measured from when the fragment was
 * first created, and then tells the host activity through SlashFragmentInterface. The start time
 * is saved in the instance state, so recreating the fragment does not restart the countdown. Each
 * onResume reposts one delayed trigger for the time that is left. The trigger acts only while the
 * fragment is resumed.
 */
package ru.zalrator.tayga.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zalrator.tayga.R;
import ru.zalrator.tayga.ui.base.BaseFragment;
import ru.zalrator.tayga.util.Logger;

public class SlashFragment extends BaseFragment {

    /**
     * Minimum display time in milliseconds.
     */
    private static final int TIMEOUT = 2000;
    private static final String START_TIME = ".START_TIME";

    /**
     * Taken from elapsedRealtime, a monotonic clock that counts deep sleep and is unaffected by
     * wall-clock changes.
     */
    private long         mStartTime;
    private Handler      mHandler = new Handler();
    private Runnable     mTimeOutTrigger = new Runnable() {
        @Override
        public void run() {
            onTimeOut();
        }
    };
    private SlashFragmentInterface mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement SlashFragmentInterface, or this cast throws ClassCastException.
        mCallback = (SlashFragmentInterface) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh creation the clock starts now; after recreation the saved start time is
        // restored.
        if (savedInstanceState == null) {
            mStartTime = SystemClock.elapsedRealtime();
        } else {
            mStartTime = savedInstanceState.getLong(START_TIME);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slash, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once the elapsed time reaches TIMEOUT the trigger fires at once; otherwise it waits what
        // is left of TIMEOUT. For example, 500 ms elapsed gives a 1500 ms delay.
        long elapsed = SystemClock.elapsedRealtime() - mStartTime;
        long delay = elapsed >= TIMEOUT ? 0 : TIMEOUT - elapsed;

        // Removing the trigger first ensures that repeated onResume calls leave only one trigger
        // pending.
        mHandler.removeCallbacks(mTimeOutTrigger);
        mHandler.postDelayed(mTimeOutTrigger, delay);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(START_TIME, mStartTime);
    }

    // Internal logic

    private void onTimeOut() {
        // If the trigger fires while the fragment is not resumed, nothing happens; the next
        // onResume reposts it with a delay of 0, because the elapsed time has passed TIMEOUT.
        if (isResumed()) {
            Logger.d(this, "Trigger 'Timeout is over' is triggered.");

            mCallback.onSlashTimeOut();
        }
    }

    // Interfaces

    public interface SlashFragmentInterface {
        void onSlashTimeOut();
    }
}
