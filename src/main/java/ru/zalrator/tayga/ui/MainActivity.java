/*
 * Hosts the app's screens as fragments that take turns in the content view, and owns the state
 * those screens share. It starts with the splash fragment, swaps in the story fragment when the
 * splash times out, and pushes settings on top. One SoundController lives from onCreate to
 * onDestroy, and stored preferences set its music and sound. The activity binds to
 * StoryReaderService from onStart to onStop, so a binder is at hand only while the activity is
 * started, and restartGame can stop a read in progress through it.
 */
package ru.zalrator.tayga.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import ru.zalrator.tayga.R;
import ru.zalrator.tayga.db.DataType;
import ru.zalrator.tayga.model.Story;
import ru.zalrator.tayga.service.StoryReaderService;
import ru.zalrator.tayga.ui.fragments.HistoryFragment;
import ru.zalrator.tayga.ui.fragments.SettingsFragment;
import ru.zalrator.tayga.ui.fragments.SlashFragment;
import ru.zalrator.tayga.util.SoundController;
import ru.zalrator.tayga.util.interfaces.SoundControllerInterface;

/**
 * The single screen: splash, then the story, with settings on top of it.
 */
public class MainActivity extends AppCompatActivity implements SlashFragment.SlashFragmentInterface,
        HistoryFragment.HistoryFragmentCallback, SettingsFragment.SettingsFragmentCallback,
        SoundControllerInterface {

    /**
     * Created in onCreate and released in onDestroy; fragments reach it through
     * getSoundController.
     */
    private SoundController mSoundController;
    private SharedPreferences mPrefs;
    /**
     * Set only while the service is connected and cleared on disconnect or onStop, so any use must
     * check for null.
     */
    private StoryReaderService.LocalBinder mReader;

    private ServiceConnection mReaderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mReader = (StoryReaderService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mReader = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences(SettingsFragment.PREFS, MODE_PRIVATE);
        mSoundController = new SoundController(this);
        // The sound flag counts as on when the preference has never been written.
        mSoundController.setSoundAllowed(mPrefs.getBoolean(SettingsFragment.SOUND, true));
        // On recreation the fragment manager restores the shown fragment itself, so the splash is
        // added only on a first start.
        if (savedInstanceState == null) {
            showFragment(new SlashFragment(), false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unbindService in onStop; BIND_AUTO_CREATE creates the service if it is not
        // running yet.
        bindService(new Intent(this, StoryReaderService.class), mReaderConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Music counts as on by default; it restarts on each resume because onPause stops it.
        if (mPrefs.getBoolean(SettingsFragment.MUSIC, true)) {
            mSoundController.playBackground();
        }
    }

    @Override
    protected void onPause() {
        mSoundController.stopBackGround();
        super.onPause();
    }

    @Override
    protected void onStop() {
        unbindService(mReaderConnection);
        // unbindService does not call onServiceDisconnected, so the binder is cleared here by
        // hand.
        mReader = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mSoundController.release();
        super.onDestroy();
    }

    @Override
    public SoundController getSoundController() {
        return mSoundController;
    }

    @Override
    public void onSlashTimeOut() {
        // Not added to the back stack, so Back never returns to the splash.
        showFragment(new HistoryFragment(), false);
    }

    @Override
    public void showSettings() {
        // Added to the back stack so that popping it brings back the story underneath.
        showFragment(new SettingsFragment(), true);
    }

    @Override
    public void onGameEnd(int endType) {
        mPrefs.edit().putBoolean("game_over", true).putBoolean("game_over_showed", true).apply();
        // TYPE_DEAD picks the fail message; any other end type picks the win message.
        new AlertDialog.Builder(this, R.style.Dialog)
                .setTitle(R.string.notify_final_title)
                .setMessage(endType == DataType.TYPE_DEAD
                        ? R.string.notify_final_message_fail
                        : R.string.notify_final_message_win)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onOptionsChanged(String option, boolean value) {
        // Only the music and sound options act here; any other option name is ignored.
        if (SettingsFragment.MUSIC.equals(option)) {
            if (value) {
                mSoundController.playBackground();
            } else {
                mSoundController.stopBackGround();
            }
        } else if (SettingsFragment.SOUND.equals(option)) {
            mSoundController.setSoundAllowed(value);
        }
    }

    @Override
    public void restartGame() {
        // With no bound service yet, there is no read to stop and the reset goes on.
        if (mReader != null) {
            mReader.stopCurrentRead();
        }
        Story story = Story.loadStory(this);
        story.resetStory();
        story.close();
        mPrefs.edit().putBoolean("game_over", false).putBoolean("game_over_showed", false).apply();
        // Pops every back-stack entry, settings included, before the fresh story screen replaces
        // the content.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(new HistoryFragment(), false);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
