/*
 * Plays short sound effects from a SoundPool and looping background music from a MediaPlayer.
 * Effects are loaded once in the constructor and mapped from raw resource id to pool sample id.
 * Background music uses the mPlayBackground flag as shared state: playBackground sets it and tries
 * to start at once, retrying once after 250 ms, while stopBackGround clears it and cancels the
 * retry. release frees both players when the controller is no longer needed.
 */
package ru.zalrator.tayga.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RawRes;
import android.util.SparseIntArray;

import ru.zalrator.tayga.R;

public class SoundController {

    /**
     * Only these resources are loaded; playing any other id finds no entry in the map and does
     * nothing.
     */
    private static final int[] SOUNDS = {
            R.raw.pip1,
            R.raw.pip2,
            R.raw.player_choise
    };

    private boolean           mIsSoundAllowed = true;
    private volatile boolean  mPlayBackground = false;
    private SparseIntArray    mSounds = new SparseIntArray();
    private SoundPool         mSoundPool;
    private MediaPlayer       mBackgroundMusicPlayer;
    private Context           mContext;
    private Handler           mHandler = new Handler();

    public SoundController(Context ctx) {
        // On API 21 and later the pool uses the builder with default audio attributes; older
        // versions use the deprecated constructor on the music stream. Both allow up to 10
        // simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(new AudioAttributes.Builder().build())
                    .build();
        } else {
            //noinspection deprecation
            mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        // Loading sounds
        for (int sound : SOUNDS) {
            // The map key is the raw resource id, so callers pass R.raw values rather than pool
            // sample ids.
            int id = mSoundPool.load(ctx, sound, 1);
            mSounds.put(sound, id);
        }

        mContext = ctx;
    }

    public void play(@RawRes int sound) {
        play(sound, 0);
    }

    /**
     * Uses full left and right volume, priority 100 and normal rate. A loop of 0 plays once, and
     * -1 loops until stopped.
     */
    public void play(@RawRes int sound, int loop) {
        if (mIsSoundAllowed) {
            // Get sound ID
            int soundId = mSounds.get(sound, -1);

            // If sound successfully loaded
            if (soundId != -1)
                // Play sound
                mSoundPool.play(soundId, 1, 1, 100, loop, 1);
        }
    }

    /**
     * Stopping first releases any existing player, so only one music player is held at a time.
     * When the immediate start fails, a single retry is posted; the retry goes through run(),
     * which ignores the result, so there is no third attempt.
     */
    public void playBackground() {
        stopBackGround();
        mPlayBackground = true;

        if (!mBackgroundMusicStarter.runWithResult()) {
            Logger.d(this, "Try start background music after delay.");

            // This Handler binds to the Looper of the thread that built the controller.
            mHandler.postDelayed(mBackgroundMusicStarter, 250);
        }
    }

    public void stopBackGround() {
        // The flag is cleared and a delayed start that is still pending is dropped.
        mPlayBackground = false;
        mHandler.removeCallbacks(mBackgroundMusicStarter);

        // Stopping only if playing avoids calling stop on a player that is not started; release
        // and clearing the field always follow.
        if (mBackgroundMusicPlayer != null) {
            if (mBackgroundMusicPlayer.isPlaying()) {
                mBackgroundMusicPlayer.stop();
            }

            mBackgroundMusicPlayer.release();
            mBackgroundMusicPlayer = null;
        }
    }

    @SuppressWarnings("unused")
    public void release() {
        // Cancels a pending music start before freeing the pool and the music player.
        mHandler.removeCallbacks(mBackgroundMusicStarter);
        mSoundPool.release();

        if (mBackgroundMusicPlayer != null)
            mBackgroundMusicPlayer.release();
    }

    @SuppressWarnings("unused")
    public void setSoundAllowed(boolean soundAllowed) {
        // Affects only the sound effects in play; background music does not check this flag.
        mIsSoundAllowed = soundAllowed;
    }

    // Internal logic

    private ResultableRunnable<Boolean> mBackgroundMusicStarter = new ResultableRunnable<Boolean>() {
        @Override
        public Boolean runWithResult() {
            // Checking the flag lets a stopBackGround call made before a delayed retry runs stop
            // that retry from starting music.
            if (mPlayBackground) {
                // MediaPlayer.create returns null when it cannot prepare the resource, and that
                // case is handled below.
                mBackgroundMusicPlayer = MediaPlayer.create(mContext, R.raw.music);

                if (mBackgroundMusicPlayer != null) {
                    mBackgroundMusicPlayer.setLooping(true);
                    mBackgroundMusicPlayer.start();

                    Logger.d(SoundController.this, "Background music success started.");

                    return true;
                } else {
                    Logger.d(SoundController.this, "Background music isn't started, because player creation is failed.");
                }
            }

            return false;
        }
    };

    /**
     * Lets the same object be called directly for its success result and also posted to a Handler
     * as a plain Runnable, where the result is dropped.
     */
    private abstract class ResultableRunnable<T> implements Runnable {
        public abstract T runWithResult();

        @Override
        public void run() {
            runWithResult();
        }
    }
}
