/*
 * Shows a settings screen whose three toggle buttons (music, sound, group messages) read and flip
 * boolean flags in the "prefs" SharedPreferences file, plus buttons that close the screen, open
 * store pages and restart the game. The host activity must implement SettingsFragmentCallback:
 * onAttach casts the context to it, and every toggle reports its new value through
 * onOptionsChanged. Preferences are opened in onCreate, before onViewCreated uses them to draw the
 * button labels. After each toggle the labels are redrawn from the stored values, so the screen
 * always reflects what was saved.
 */
package ru.zalrator.tayga.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Locale;

import ru.zalrator.tayga.R;
import ru.zalrator.tayga.ui.base.BaseFragment;
import ru.zalrator.tayga.util.IntentUtil;
import ru.zalrator.tayga.util.interfaces.StoryRestartInterface;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The flag keys double as the option names passed to onOptionsChanged, so the host can compare
     * the received name against these constants.
     */
    public static final String PREFS = "prefs";
    public static final String MUSIC = "music";
    public static final String SOUND = "sound";
    public static final String GROUP_MESSAGES = "group_messages";

    private Button mMusicView;
    private Button mSoundView;
    private Button mGroupNotify;
    private SharedPreferences mPrefs;
    private SettingsFragmentCallback mCallback;

    public SettingsFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement SettingsFragmentCallback makes this cast throw
        // ClassCastException at attach time.
        mCallback = (SettingsFragmentCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mPrefs must exist before onViewCreated runs, because updateButtonValues reads it there.
        mPrefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settins, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init views
        mMusicView = view.findViewById(R.id.music);
        mMusicView.setOnClickListener(this);
        mSoundView = view.findViewById(R.id.sound);
        mSoundView.setOnClickListener(this);
        mGroupNotify = view.findViewById(R.id.group_notify);
        mGroupNotify.setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);
        view.findViewById(R.id.rate).setOnClickListener(this);
        view.findViewById(R.id.restart).setOnClickListener(this);
        view.findViewById(R.id.other_games).setOnClickListener(this);

        // Runs only after all three toggle buttons are found, since it writes to each of them.
        updateButtonValues();
    }

    /**
     * Each flag defaults to true, so a flag that was never saved shows as on. The selected state
     * is the inverse of the flag: for example, music saved as false gives a selected music button
     * labelled with the music prompt and the off text.
     */
    private void updateButtonValues() {
        boolean state = mPrefs.getBoolean(MUSIC, true);
        mMusicView.setSelected(!state);
        mMusicView.setText(toggleString(getString(R.string.prompt_settings_music), state));

        state = mPrefs.getBoolean(SOUND, true);
        mSoundView.setSelected(!state);
        mSoundView.setText(toggleString(getString(R.string.prompt_settings_sound), state));

        state = mPrefs.getBoolean(GROUP_MESSAGES, true);
        mGroupNotify.setSelected(!state);
        mGroupNotify.setText(toggleString(getString(R.string.prompt_settings_notify), state));
    }

    /**
     * Builds "prompt: value" using the default locale, with the value taken from the on or off
     * string resource.
     */
    private String toggleString(String prompt, boolean state) {
        return String.format(Locale.getDefault(), "%s: %s", prompt,
                state ? getString(R.string.prompt_settings_on) : getString(R.string.prompt_settings_off));
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the fragment is not resumed, such as during a transition, are
        // dropped entirely.
        if (isResumed()) {
            boolean enable;
            switch (v.getId()) {
                case R.id.close:
                    getActivity().onBackPressed();
                    break;
                case R.id.music:
                    // The same default of true as in updateButtonValues, so the first click on a
                    // never-saved flag stores false.
                    enable = !mPrefs.getBoolean(MUSIC, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so updateButtonValues below already reads the new value.
                    mPrefs.edit().putBoolean(MUSIC, enable).apply();
                    mCallback.onOptionsChanged(MUSIC, enable);
                    updateButtonValues();
                    break;
                case R.id.sound:
                    enable = !mPrefs.getBoolean(SOUND, true);
                    mPrefs.edit().putBoolean(SOUND, enable).apply();
                    mCallback.onOptionsChanged(SOUND, enable);
                    updateButtonValues();
                    break;
                case R.id.group_notify:
                    enable = !mPrefs.getBoolean(GROUP_MESSAGES, true);
                    mPrefs.edit().putBoolean(GROUP_MESSAGES, enable).apply();
                    mCallback.onOptionsChanged(GROUP_MESSAGES, enable);
                    updateButtonValues();
                    break;
                case R.id.rate:
                    IntentUtil.showAppInMarket(getContext());
                    break;
                case R.id.other_games:
                    IntentUtil.showAllApsInMarket(getContext());
                    break;
                case R.id.restart:
                    // Restarting asks for confirmation first; the negative button has no listener
                    // and only dismisses the dialog.
                    new AlertDialog.Builder(getContext(), R.style.Dialog)
                            .setTitle(R.string.dialog_title_confirm)
                            .setMessage(R.string.dialog_message_reset)
                            .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Checked again because the dialog can be confirmed after the
                                    // fragment has stopped being resumed.
                                    if (isResumed()) {
                                        mCallback.restartGame();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.dialog_button_no, null)
                            .show();
                    break;
            }
        }
    }

    /**
     * restartGame, inherited from StoryRestartInterface, is called after the restart is confirmed;
     * onOptionsChanged receives one of the key constants and the value just stored.
     */
    public interface SettingsFragmentCallback extends StoryRestartInterface {
        void onOptionsChanged(String option, boolean value);
    }
}
