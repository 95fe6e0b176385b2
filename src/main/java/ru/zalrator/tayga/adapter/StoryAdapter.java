/*
 * Shows the played story as a list, one row per history entry of a Story, and picks a layout from
 * each phrase's type. Each holder stores the view type it was created for, so binding dispatches
 * on the holder and does not re-read the phrase. In history mode, player messages become
 * two-option rows with the taken option selected. Taps on either option go to the
 * OnChooseListener.
 */
package ru.zalrator.tayga.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zalrator.tayga.R;
import ru.zalrator.tayga.db.DataType;
import ru.zalrator.tayga.model.Story;

/**
 * Simple two variant story adapter. Just show message or l/r selection variant
 */
public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.TypedViewHolder> {

    /**
     * Differs from every DataType constant, so choose rows never collide with those phrase types.
     */
    private static final int TYPE_CHOOSE = 101;

    private Story mStory;

    private OnChooseListener mOnChooseListener;

    private boolean mHistoryShowChoose = false;

    public StoryAdapter(Story story, OnChooseListener onChooseListener) {
        mOnChooseListener = onChooseListener;
        mStory = story;
    }

    @Override
    public TypedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TypedViewHolder holder;
        switch (viewType) {
            case DataType.TYPE_MESSAGE: {
                View v = LayoutInflater.from(parent.getContext()).inflate
                        (R.layout.item_list_text_vika, parent, false);
                holder = new MessageViewHolder(v, viewType);
                break;
            }
            case DataType.TYPE_PLAYER_MESSAGE: {
                View v = LayoutInflater.from(parent.getContext()).inflate
                        (R.layout.item_list_text_player, parent, false);
                holder = new MessageViewHolder(v, viewType);
                break;
            }
            case TYPE_CHOOSE: {
                View v = LayoutInflater.from(parent.getContext()).inflate
                        (R.layout.item_list_player_choose, parent, false);
                holder = new ChooseViewHolder(v, viewType);
                break;

            }
            // Null phrases (type -1), holds, deaths and wins all land here and use the hold layout
            // with a single text view.
            default: {
                View v = LayoutInflater.from(parent.getContext()).inflate
                        (R.layout.item_list_hold, parent, false);
                holder = new MessageViewHolder(v, viewType);
                break;
            }

        }
        return holder;
    }

    @Override
    public int getItemCount() {
        int size = mStory.storySize();
        Story.Phrase lastPhrase = mStory.getPhrase(size - 1);
        // A player message with selection -1 is a choice still awaiting input, so it is left out
        // of the count; e.g. 5 history rows ending in such a message give 4 items. An empty story
        // asks for position -1, which returns null and leaves 0.
        if (lastPhrase != null && lastPhrase.getType() == DataType.TYPE_PLAYER_MESSAGE && lastPhrase.getSelection() == -1) {
            size--;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        Story.Phrase phrase = mStory.getPhrase(position);
        int type;
        if (phrase == null) {
            type = -1;
        } else {
            type = phrase.getType();
            // Player messages become two-option rows only in history mode; otherwise they use the
            // single-message layout showing the chosen text.
            if (type == DataType.TYPE_PLAYER_MESSAGE && mHistoryShowChoose)
                type = TYPE_CHOOSE;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(TypedViewHolder holder, int position) {
        switch (holder.getType()) {
            case TYPE_CHOOSE:
                bindChoose((ChooseViewHolder) holder, position);
                break;
            default:
                bindMessage((MessageViewHolder) holder, position);
                break;
        }

    }

    private void bindMessage(MessageViewHolder holder, int position) {
        Story.Phrase phrase = mStory.getPhrase(position);
        if (phrase != null)
            holder.text.setText(phrase.getSelectedMessage());
    }

    private void bindChoose(ChooseViewHolder holder, int position) {
        // Holders are recycled, so both options are cleared before the taken one is marked again.
        holder.first.setSelected(false);
        holder.second.setSelected(false);
        final Story.Phrase phrase = mStory.getPhrase(position);
        if (phrase != null) {
            holder.first.setText(phrase.getFirstMessage());
            holder.second.setText(phrase.getSecondMessage());

            if (mHistoryShowChoose)
                (phrase.getSelection() == 0 ? holder.first : holder.second).setSelected(true);
        }
        holder.first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third argument passes the history-mode flag, which the listener receives as
                // isReplay.
                mOnChooseListener.onChoose(phrase, 0, mHistoryShowChoose);
            }
        });

        holder.second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnChooseListener.onChoose(phrase, 1, mHistoryShowChoose);
            }
        });

    }

    /**
     * Changing this alters view types, so the caller must notify the adapter before visible rows
     * are rebuilt.
     */
    public void setHistoryShowChoose(boolean historyShowChoose) {
        mHistoryShowChoose = historyShowChoose;
    }

    public boolean isHistoryShowChoose() {
        return mHistoryShowChoose;
    }

    private class MessageViewHolder extends TypedViewHolder {

        TextView text;

        /**
         * Also used for the hold layout, which therefore needs a view with id text.
         */
        public MessageViewHolder(View itemView, int type) {
            super(itemView, type);
            text = itemView.findViewById(R.id.text);
        }
    }

    public interface OnChooseListener {
        public void onChoose(Story.Phrase phrase, int selection, boolean isReplay);
    }

    /**
     * Remembers the view type a holder was created for, so onBindViewHolder can cast it to the
     * matching subclass.
     */
    protected static class TypedViewHolder extends RecyclerView.ViewHolder {
        private int mType;

        public TypedViewHolder(View itemView, int type) {
            super(itemView);
            mType = type;
        }

        public int getType() {
            return mType;
        }

    }

    private class ChooseViewHolder extends TypedViewHolder {

        private TextView first, second;

        public ChooseViewHolder(View itemView, int type) {
            super(itemView, type);
            first = itemView.findViewById(R.id.first);
            second = itemView.findViewById(R.id.second);
        }
    }
}
