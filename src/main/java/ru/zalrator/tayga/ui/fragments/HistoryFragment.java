/*
 * Shows an interactive chat-style story in a list and relays the player's choices to
 * StoryReaderService as broadcasts. While resumed, it listens for story-changed and game-end
 * broadcasts. Each change refreshes the Story, updates the adapter as narrowly as it can, plays a
 * sound and rebuilds the bottom area. updateBottomBlock picks between a two-button choice block
 * and a three-dot typing animation, and posts each on the shared Handler a fraction of a phrase's
 * hold later. Choices from earlier history need a confirmation dialog, and choices made while
 * scrolled up first wait for a smooth scroll to the end.
 */
package ru.zalrator.tayga.ui.fragments;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import ru.zalrator.tayga.App;
import ru.zalrator.tayga.R;
import ru.zalrator.tayga.adapter.StoryAdapter;
import ru.zalrator.tayga.db.DataType;
import ru.zalrator.tayga.db.StoryData;
import ru.zalrator.tayga.model.Story;
import ru.zalrator.tayga.service.StoryReaderService;
import ru.zalrator.tayga.ui.base.BaseFragment;
import ru.zalrator.tayga.util.IntentUtil;
import ru.zalrator.tayga.util.Logger;
import ru.zalrator.tayga.util.SoundController;
import ru.zalrator.tayga.util.interfaces.SoundControllerInterface;

public class HistoryFragment extends BaseFragment
        implements StoryAdapter.OnChooseListener, View.OnClickListener {

    /**
     * One bounce cycle of each typing dot, in milliseconds; showTypingAnimation also divides it by
     * 3 to stagger the three dots.
     */
    private static final int TYPING_ANIMATION_DURATION = 500;

    public interface HistoryFragmentCallback {
        void showSettings();
        void onGameEnd(int endType);
    }
    /**
     * Set from the host in onAttach and used to open settings and to report the game end.
     */
    private HistoryFragmentCallback mCallback;
    private SoundController mSoundController;

    private Story mStory;
    private RecyclerView mList;
    private StoryAdapter mStoryAdapter;
    /**
     * Set while onChoose waits for a smooth scroll to finish, so further taps are ignored until
     * the scroll goes idle.
     */
    private boolean mIsWaitingScrollEnd = false;

    private View mBottomToolbar;
    private View mChooseBlock;
    private TextView mFirstChoose, mSecondChoose;
    private ViewGroup mTypingAnimationBlock;
    /**
     * Filled in onViewCreated with one infinitely repeating animator per child of the typing
     * block; showTypingAnimation uses indices 0 to 2.
     */
    private ValueAnimator[] mTypingAnimators;

    /**
     * Computed in updateBottomBlock and read by mTypintAnimationStarter when it runs, so a delayed
     * start uses the latest decision.
     */
    private boolean mShowTyping = false;
    /**
     * Whether the last phrase still waits for a choice; read later by mShowChoiseStarter and by
     * the first-layout padding update.
     */
    private boolean mShowChoiseBlock = false;
    /**
     * Reset in onResume and set once a story change arrives or the choice block shows;
     * mReaderCheck repeats the read request only while it is still false.
     */
    private boolean mReadStarted = false;
    private Story.Phrase mLastPhrase;

    /**
     * Toolbar height captured at the first layout; used as the list's bottom padding whenever the
     * choice block is hidden.
     */
    private int mInitialBottomBarHeight;
    /**
     * Pixel span over which the typing block fades in near the list bottom.
     */
    private int mAlphaTypingCheckSize;

    /**
     * Shared by every delayed action here; onDestroy removes only the typing starter from it.
     */
    private Handler mHandler = new Handler();

    /**
     * Posted with a delay from updateBottomBlock; it reads mShowTyping when it runs, not when it
     * is posted.
     */
    private Runnable mTypintAnimationStarter = new Runnable() {
        @Override
        public void run() {
            showTypingAnimation(mShowTyping);
        }
    };
    /**
     * Shows or hides the choice block for mLastPhrase according to mShowChoiseBlock at run time.
     */
    private Runnable mShowChoiseStarter = new Runnable() {
        @Override
        public void run() {
            showChoiseBlock(mLastPhrase, mShowChoiseBlock);
        }
    };
    /**
     * Posted two seconds after onResume. If nothing has arrived from the service by then and the
     * fragment is still resumed, it asks the service to read the story again.
     */
    private Runnable mReaderCheck = new Runnable() {
        @Override
        public void run() {
            if (!mReadStarted && isResumed()) {
                getContext().sendBroadcast(new Intent(StoryReaderService.ACTION_READ_STORY));
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so story changes and game ends are
     * handled only while the fragment is in the foreground.
     */
    private BroadcastReceiver mStoryReaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(this, "Story change intent received. Intent: " + intent);
            switch (intent.getAction()) {
                case StoryReaderService.ACTION_STORY_CHANGED:
                    receiveStoryChanges();
                    break;
                case StoryReaderService.ACTION_GAME_END:
                    // Defaults to a dead ending when the end type extra is missing.
                    int type = intent.getIntExtra(StoryReaderService.EXTRA_END_TYPE, DataType.TYPE_DEAD);
                    onReceiveGameEnd(type);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement both HistoryFragmentCallback and
        // SoundControllerInterface; otherwise these casts throw ClassCastException.
        mCallback = (HistoryFragmentCallback) context;
        mSoundController = ((SoundControllerInterface) context).getSoundController();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Story is loaded once per fragment instance and handed to the adapter, which shows
        // whatever the Story holds after each refresh.
        mStory = Story.loadStory(getContext());
        mStoryAdapter = new StoryAdapter(mStory, this);

        mAlphaTypingCheckSize = getResources().getDimensionPixelSize(R.dimen.alpha_typing_size);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.settings).setOnClickListener(this);
        mList = view.findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));

        mBottomToolbar = view.findViewById(R.id.bottom_toolbar);
        mChooseBlock = view.findViewById(R.id.choose_block);
        mFirstChoose = mChooseBlock.findViewById(R.id.first);
        mFirstChoose.setOnClickListener(this);
        mSecondChoose = mChooseBlock.findViewById(R.id.second);
        mSecondChoose.setOnClickListener(this);

        mList.setAdapter(mStoryAdapter);

        int animationSize = getResources().getDimensionPixelSize(R.dimen.type_animation_size);
        // Each dot bounces from 0 down to animationSize px and back within 500 ms. The dots are
        // staggered later by their start delays.
        mTypingAnimators = new ValueAnimator[3];
        mTypingAnimationBlock = view.findViewById(R.id.type_animation_block);
        for( int i = 0; i < mTypingAnimationBlock.getChildCount(); i++) {
            final View target = mTypingAnimationBlock.getChildAt(i);
            mTypingAnimators[i] = ValueAnimator.ofInt(0, animationSize, 0);
            mTypingAnimators[i].setRepeatMode(ValueAnimator.RESTART);
            mTypingAnimators[i].setRepeatCount(ValueAnimator.INFINITE);
            mTypingAnimators[i].setDuration(TYPING_ANIMATION_DURATION);
            mTypingAnimators[i].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    target.setTranslationY((int) animation.getAnimatedValue());
                }
            });

        }

        // Runs once, at the first layout. It stores the toolbar height, applies the matching list
        // padding, removes itself, and then scrolls to the last item now that the padding is
        // known.
        mBottomToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mInitialBottomBarHeight = mBottomToolbar.getHeight();
                updateListPadding(mShowChoiseBlock);
                // removeOnGlobalLayoutListener exists only from API 16; older devices use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mBottomToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mBottomToolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                mList.scrollToPosition(mStoryAdapter.getItemCount() - 1);
            }
        });

        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The typing dots sit below the last message, so they fade out as the user scrolls
                // up away from the bottom.
                int offset = recyclerView.computeVerticalScrollOffset();
                int extent = recyclerView.computeVerticalScrollExtent();
                int range = recyclerView.computeVerticalScrollRange();

                // Pixels of content still below the viewport; 0 when scrolled fully to the bottom.
                int distanceToBottom = range - extent - offset;
                // For example, with mAlphaTypingCheckSize of 30 px: a distance of 0 gives alpha 1,
                // 15 gives 0.5, and 30 or more is clamped to 0.
                float alpha = (30.0f - distanceToBottom) / mAlphaTypingCheckSize;
                if (alpha < 0) {
                    alpha = 0;
                }
                if (alpha > 1.0f) {
                    alpha = 1.0f;
                }
                mTypingAnimationBlock.setAlpha(alpha);
                mTypingAnimationBlock.invalidate();
            }
        });
        mList.scrollToPosition(mStoryAdapter.getItemCount() - 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the read flag before requesting a read, so mReaderCheck can tell whether the
        // service answered.
        mReadStarted = false;
        NotificationManagerCompat nm = NotificationManagerCompat.from(getContext());
        // The story is now on screen, so all pending notifications from this app are dismissed.
        nm.cancelAll();
        getContext().registerReceiver(mStoryReaderReceiver, new IntentFilter(StoryReaderService.ACTION_STORY_CHANGED));
        getContext().registerReceiver(mStoryReaderReceiver, new IntentFilter(StoryReaderService.ACTION_GAME_END));
        // Marks the story as visible before asking the service to read, so the service can tell
        // the user is watching.
        App.getInstance().setStoryVisible(true);
        getContext().sendBroadcast(new Intent(StoryReaderService.ACTION_READ_STORY));

        // A nonzero difference means phrases arrived while the fragment was paused, so the list
        // jumps to the newest one; with no difference, the scroll position is kept.
        int diff = mStory.refresh();
        mStoryAdapter.notifyDataSetChanged();
        if (diff != 0) {
            mList.scrollToPosition(mStoryAdapter.getItemCount() - 1);
        }
        mLastPhrase = mStory.getLastPhrase();
        checkPhraseOnRate(mLastPhrase);
        // Marks every phrase as read, then rebuilds the bottom block with no delay because nothing
        // is being typed at the moment.
        mStory.markAsLastReaded(Story.READ_ALL);
        updateBottomBlock(false);
        mHandler.postDelayed(mReaderCheck, 2000);
    }

    @Override
    public void onPause() {
        getContext().unregisterReceiver(mStoryReaderReceiver);
        App.getInstance().setStoryVisible(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mStory.close();
        // Drops a pending start and cancels the infinitely repeating animators so they do not keep
        // running after destroy.
        mHandler.removeCallbacks(mTypintAnimationStarter);
        // Called with false, this hides the typing block and cancels only the animators that are
        // running.
        showTypingAnimation(false);
        super.onDestroy();
    }

    @Override
    public void onChoose(final Story.Phrase phrase, final int selection, boolean isFromHistory) {
        if (phrase.getSelection() == selection || !isResumed() || mIsWaitingScrollEnd) {
            return;
        }
        final int lastPosition = mStoryAdapter.getItemCount() - 1;
        LinearLayoutManager llm = (LinearLayoutManager) mList.getLayoutManager();
        int lastVisible = llm.findLastVisibleItemPosition();
        // When a live choice is made with the list scrolled up, the list first scrolls to the end.
        // For example, lastPosition 20 with lastVisible 17 starts a smooth scroll, and the choice
        // is applied once the scroll goes idle.
        if (lastPosition - lastVisible > 0 && !isFromHistory) {
            mIsWaitingScrollEnd = true;
            mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        mList.removeOnScrollListener(this);
                        mIsWaitingScrollEnd = false;
                        LinearLayoutManager llm = (LinearLayoutManager) mList.getLayoutManager();
                        int lastVisible = llm.findLastVisibleItemPosition();
                        // If the user stops the scroll before the last item is visible, the choice
                        // is dropped and must be tapped again.
                        if (lastPosition - lastVisible == 0) {
                            makeChoise(phrase, selection, false);
                        }

                    }
                }
            });

            mList.smoothScrollToPosition(lastPosition);
        } else {
            makeChoise(phrase, selection, isFromHistory);
        }

    }

    @Override
    public void onClick(View v) {
        if (!isResumed()) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.settings:
                mCallback.showSettings();
                break;
            case R.id.first:
            case R.id.second:
                // Both buttons act on the newest phrase: the first button is selection 0 and the
                // second is selection 1.
                Story.Phrase phrase = mStory.getPhrase(mStory.storySize() - 1);
                onChoose(phrase, id == R.id.first ? 0 : 1, false);
                break;
            default:
                break;
        }
    }

    /**
     * A choice on a past phrase rewinds the story, so it needs confirmation; a choice on the
     * current phrase is sent straight away.
     */
    private void makeChoise(final Story.Phrase phrase, final int selection, boolean isFromHistory) {
        if (isFromHistory) {
            new AlertDialog.Builder(getContext(), R.style.Dialog)
                    .setTitle(getString(R.string.dialog_game_title_returm))
                    .setMessage(getString(R.string.dialog_messae_game_return))
                    .setPositiveButton(getString(R.string.dialog_buton_return),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isResumed()) {
                                        SharedPreferences sp = getContext().getSharedPreferences(SettingsFragment.PREFS, Context.MODE_PRIVATE);
                                        // Clears the game-over flag before rewinding, so the story
                                        // can go on from the chosen point.
                                        sp.edit().putBoolean("game_over", false).apply();
                                        sendChoiseIntent(phrase.getHistoryId(), selection);
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.dialog_button_cancel), null)
                    .show();
        } else {
            sendChoiseIntent(phrase.getHistoryId(), selection);
        }
    }

    /**
     * The service learns both the phrase, by its history id, and the selected option from this
     * broadcast.
     */
    private void sendChoiseIntent(long id, int selection) {
        Intent intent = new Intent(StoryReaderService.ACTION_MAKE_CHOISE);
        intent.putExtra(StoryReaderService.EXTRA_STORY_CHOISE, selection);
        intent.putExtra(StoryReaderService.EXTRA_CHOISE_ID, id);
        getContext().sendBroadcast(intent);
    }

    private void receiveStoryChanges() {
        if (!isResumed()) {
            return;
        }

        // Set before any early return, so mReaderCheck will not repeat the read request once the
        // service has replied.
        mReadStarted = true;

        int difference = mStory.refresh();
        Story.Phrase last = mStory.getLastPhrase();
        if (last == null) {
            Logger.d(this, "receiveStoryChanges with null last phrase!");
            return;
        }

        if (mSoundController != null) {
            switch (last.getType()) {
                case DataType.TYPE_MESSAGE:
                    mSoundController.play(R.raw.pip1);
                    break;
                case DataType.TYPE_PLAYER_MESSAGE:
                    // A player message with selection -1 has not been chosen yet, so no sound
                    // plays until a choice is made.
                    if (last.getSelection() != -1) {
                        mSoundController.play(R.raw.pip2);
                    }
                    break;
                default:
                    break;
            }
        }

        // Runs with delayOnShow true, so the choice block and the typing dots appear a third of a
        // phrase's hold after the change.
        updateBottomBlock(true);
        int size = mStoryAdapter.getItemCount();
        if (difference > 0) {
            // Inserts only the new tail. For example, storySize 12 with difference 2 inserts
            // positions 10 and 11. A negative difference forces a full rebind, and zero redraws
            // only the last row.
            mStoryAdapter.notifyItemRangeInserted(mStory.storySize() - difference, difference);
        } else if (difference < 0){
            mStoryAdapter.notifyDataSetChanged();
        } else {
            mStoryAdapter.notifyItemChanged(size - 1);
        }

        // In normal play, the list follows new phrases only if the user is near the bottom. For
        // example, size 20 with lastVisible 17 gives 3, so it scrolls; lastVisible 15 gives 5, so
        // the position is kept.
        if (last.getType() == DataType.TYPE_DEAD || !mStoryAdapter.isHistoryShowChoose()) {
            LinearLayoutManager llm = (LinearLayoutManager) mList.getLayoutManager();
            int lastVisible = llm.findLastVisibleItemPosition();
            if (size - lastVisible < 4) {
                mList.scrollToPosition(size - 1);
            }
        } else {
            // Otherwise the story has gone on while history choices were enabled after a game end.
            // Those choices are turned off, the toolbar comes back, and the game-over-shown flag
            // is reset for the next ending.
            setStoryChoiseEnabled(false);
            mBottomToolbar.setVisibility(View.VISIBLE);
            SharedPreferences sp = getContext().getSharedPreferences(SettingsFragment.PREFS, Context.MODE_PRIVATE);
            sp.edit().putBoolean("game_over_showed", false).apply();
        }
        checkPhraseOnRate(last);
    }

    /**
     * Switches the adapter's history-choice mode and redraws only the visible rows that can
     * change: player-choice rows and null phrases.
     */
    private void setStoryChoiseEnabled(boolean enabled) {
        mStoryAdapter.setHistoryShowChoose(enabled);
        LinearLayoutManager llm = (LinearLayoutManager) mList.getLayoutManager();
        int size = mStory.storySize();
        int firstVisible = llm.findFirstVisibleItemPosition();
        int lastVisible = llm.findLastVisibleItemPosition();
        // Every visible item, the last one included, is checked. Null and choice phrases are
        // redrawn to pick up the new choose state.
        for (int i = firstVisible; i <= lastVisible && i < size; i++) {
            Story.Phrase phrase = mStory.getPhrase(i);
            if (phrase == null || phrase.getType() == DataType.TYPE_PLAYER_MESSAGE) {
                mStoryAdapter.notifyItemChanged(i);
            }
        }
    }

    private void onReceiveGameEnd(final int type) {
        if (!isResumed()) {
            return;
        }

        SharedPreferences sp = getContext().getSharedPreferences(SettingsFragment.PREFS, Context.MODE_PRIVATE);
        boolean isShowed = sp.getBoolean("game_over_showed", false);

        // The first ending of a run waits StoryData.MIN_HOLD; once game_over_showed is true, the
        // callback fires at once.
        long delay = isShowed ? 0 : StoryData.MIN_HOLD;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    mCallback.onGameEnd(type);
                    mBottomToolbar.setVisibility(View.GONE);
                    // After the ending, the toolbar is hidden and past choices become tappable, so
                    // the player can go back to an earlier branch.
                    setStoryChoiseEnabled(true);
                    mList.scrollToPosition(mStoryAdapter.getItemCount() - 1);
                }

            }
        }, delay);
    }

    private void updateBottomBlock(boolean delayOnShow) {
        // Pending starters are removed before new ones are posted, so only the latest decision
        // shows even when changes arrive quickly.
        mLastPhrase = mStory.getLastPhrase();
        Story.Phrase nextPhrase = mStory.getNextPhrase();

        // A choice block is needed only when the last phrase is a choice with no selection yet,
        // where -1 means unselected.
        mShowChoiseBlock = mLastPhrase != null
                && mLastPhrase.getType() == DataType.TYPE_PLAYER_MESSAGE
                && mLastPhrase.getSelection() == -1;
        mHandler.removeCallbacks(mShowChoiseStarter);
        if (mShowChoiseBlock) {
            // When a choice is due after a story change, the buttons wait a third of the last
            // phrase's hold; for example, a hold of 900 gives 300 ms. On resume they show at once.
            long delay = (delayOnShow && mLastPhrase != null)
                    ? mLastPhrase.getHold() / 3
                    : 0;
            mHandler.postDelayed(mShowChoiseStarter, delay);
        } else {
            showChoiseBlock(null, false);
            updateListPadding(false);
        }

        // The typing dots never show together with the choice block. They show only when a message
        // is next and the last phrase has already been displayed.
        mShowTyping = !mShowChoiseBlock
                && (nextPhrase != null && nextPhrase.getType() == DataType.TYPE_MESSAGE) // Ожидаем что будет дальше!
                && (mLastPhrase != null && // Последняя напечатана, до завершения по-любому не дошло
                (mLastPhrase.getType() == DataType.TYPE_MESSAGE // Последняя выводилась
                    || mLastPhrase.getType() == DataType.TYPE_PLAYER_MESSAGE // Это выбор, следовательно - следующая печать выбора
                    || (mLastPhrase.getType() == DataType.TYPE_HOLD // Последняя текст без печати
                        && mLastPhrase.getHold() == 0)));

        // The dots are stopped before any restart, so a new delayed start always begins the bounce
        // from the top.
        showTypingAnimation(false);
        mHandler.removeCallbacks(mTypintAnimationStarter);
        if (mShowTyping && nextPhrase != null) {
            long delay = (delayOnShow) ? nextPhrase.getHold() / 3 : 0;
            mHandler.postDelayed(mTypintAnimationStarter, delay);
        }
    }

    private void showChoiseBlock(Story.Phrase lastPhrase, boolean show) {
        // Hiding clears the texts and disables both buttons, so a stale choice cannot be tapped.
        // INVISIBLE keeps the block's space in the layout.
        mFirstChoose.setText((show) ? lastPhrase.getFirstMessage() : null);
        mSecondChoose.setText((show) ? lastPhrase.getSecondMessage() : null);
        mFirstChoose.setEnabled(show);
        mSecondChoose.setEnabled(show);

        mChooseBlock.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        updateListPadding(show);

        if (show) {
            // Showing a choice counts as a reply from the service, so mReaderCheck will not
            // request another read.
            mReadStarted = true;
        }
    }

    /**
     * With the choice block shown, the list is padded by the toolbar's current height. Otherwise
     * it uses the height captured at first layout, so the last message is never covered.
     */
    private void updateListPadding(boolean choiseShown) {
        if (choiseShown) {
            mBottomToolbar.requestLayout();
            mList.setPadding(0, 0, 0, mBottomToolbar.getHeight());
            mList.requestLayout();
        } else {
            mList.setPadding(0, 0, 0, mInitialBottomBarHeight);
            mList.requestLayout();
        }
    }

    private void showTypingAnimation(boolean show) {
        mTypingAnimationBlock.setVisibility(show ? View.VISIBLE : View.GONE);
        for (int i = 0; i < 3; i ++) {
            if (show) {
                if (!mTypingAnimators[i].isRunning()) {
                    mTypingAnimationBlock.getChildAt(i).setTranslationY(0);
                    // Start delays of 0, 166 and 332 ms, from integer division of 500 by 3, make
                    // the three dots bounce one after another. Each dot is reset to its rest
                    // position before it starts.
                    mTypingAnimators[i].setStartDelay(i * (TYPING_ANIMATION_DURATION / 3));
                    mTypingAnimators[i].start();
                }
            } else {
                if (mTypingAnimators[i].isRunning()) {
                    mTypingAnimators[i].cancel();
                }
            }
        }
    }

    /**
     * Only the two phrases with these raw ids offer the rating prompt, 750 ms after they appear.
     */
    private void checkPhraseOnRate(Story.Phrase phrase) {
        if (phrase != null && (phrase.getRawId() == 731 || phrase.getRawId() == 1255)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRateDialogIfNeedIt();
                }
            }, 750);
        }
    }

    private void showRateDialogIfNeedIt() {
        if (!isResumed()) {
            return;
        }
        SharedPreferences sp = getContext().getSharedPreferences(SettingsFragment.PREFS, Context.MODE_PRIVATE);
        boolean isRateDialogShown = sp.getBoolean("rate_dialog_shown", false);
        // The prompt keeps coming back until the rate button is pressed. Choosing later leaves the
        // flag false, so reaching those phrases again shows it again.
        if (!isRateDialogShown) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.dialog_game_rate_message)
                    .setPositiveButton(R.string.dialog_game_rate_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!isResumed()) {
                                        return;
                                    }
                                    SharedPreferences sp = getContext()
                                            .getSharedPreferences(SettingsFragment.PREFS, Context.MODE_PRIVATE);
                                    // The flag is saved before the store page opens, so the prompt
                                    // is not shown again even if opening the store fails.
                                    sp.edit().putBoolean("rate_dialog_shown", true).apply();
                                    IntentUtil.showAppInMarket(getContext());
                                }
                            })
                    .setNegativeButton(R.string.dialog_game_rate_later_button, null)
                    .show();
        }
    }

}
