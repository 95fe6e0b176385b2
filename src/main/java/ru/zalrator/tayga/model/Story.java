/*
 * Tracks the player's path through the story content with a history table and a cursor over all
 * its rows, whose positions serve as list positions. Callers ask getNextPhrase for the DATA row
 * that follows the last history row, then store it with addPhraseToStory. makeChoise cuts history
 * after a row and rewrites its selection. Every write reruns refresh and tells the StoryListener
 * how many rows were added or removed. Instances come from loadStory, which opens the database at
 * once, and close releases the cursor and database.
 */
package ru.zalrator.tayga.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zalrator.tayga.db.DBHelper;
import ru.zalrator.tayga.db.DataType;
import ru.zalrator.tayga.db.History;
import ru.zalrator.tayga.db.Sheets;
import ru.zalrator.tayga.db.StoryData;

public class Story {

    /**
     * Just answer to all unreaded messages
     */
    public static long READ_ALL = -2L;

    /**
     * Column order matters: getPhrase and getNextPhrase read index 0 as DATA_ID, 1 as SELECTION, 2
     * as STARTTIME and 3 as ID.
     */
    private static final String[] HISTORY_PROJ = {
            History.DATA_ID, History.SELECTION, History.STARTTIME, History.ID
    };

    private DBHelper mDBHelper;
    private SQLiteDatabase mDB;
    private Cursor mHistory;

    private StoryListener mStoryListener;

    private Story(Context context) {
        mDBHelper = new DBHelper(context);
        mDB = mDBHelper.getWritableDatabase();
        // The listener is still null here, so seeding the first history row notifies no one.
        initHistory();
    }

    public static Story loadStory(Context context) {
        return new Story(context);
    }

    private void initHistory() {
        refresh();
        if (mHistory.getCount() == 0) {//Begin - app and or db starting first time
            // Seeds DATA row 1 with selection 0, so getNextPhrase moves straight on to row 2.
            addHistory(1, 0);
        }
    }

    /**
     * Return number of phrases from story start to current point
     */
    public int storySize() {
        // After close the cursor is closed, so the story reports 0 phrases.
        return mHistory.isClosed() ? 0 : mHistory.getCount();
    }

    /**
     * Return phrase by position in current story
     */
    @Nullable
    public Phrase getPhrase(int position) {
        Phrase phrase = null;
        // moveToPosition fails for positions outside the rows, e.g. -1 from an empty story, so
        // such calls return null.
        if (!mHistory.isClosed() && mHistory.getCount() > 0 && mHistory.moveToPosition(position)) {
            long id = mHistory.getLong(0);
            Cursor cursor = getStoryItem(id);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The history row id, selection and start time come from the history cursor;
                    // the rest comes from the DATA row.
                    phrase = new Phrase(cursor, mHistory.getLong(3), mHistory.getInt(1), mHistory.getLong(2));
                }
                cursor.close();
            }
        }
        return phrase;
    }

    @Nullable
    public Phrase getLastPhrase() {
        return getPhrase(storySize() - 1);
    }

    /**
     * Mark if as readed.
     */
    public void markAsLastReaded(long historyId) {
        // READ_ALL marks every row read and skips refresh.
        if (historyId == READ_ALL) {
            // Just mark all phrases as read
            ContentValues cv = new ContentValues();
            cv.put(History.READED, 1);
            mDB.update(History.TABLE_NAME, cv, null, null);
        } else {
            // Mark it and all previous phrases as read
            ContentValues cv = new ContentValues();
            cv.put(History.READED, 1);
            // Passing historyId + 1 with < selects ids up to and including historyId; e.g.
            // historyId 7 marks rows 1–7 read, and the next update marks rows from 8 onward
            // unread.
            mDB.update(History.TABLE_NAME, cv, History.ID + "<?", new String[]{String.valueOf(historyId + 1)});
            // First mark this as readed and then make all new phrases as unread
            cv.clear();
            cv.put(History.READED, 0);
            mDB.update(History.TABLE_NAME, cv, History.ID + ">?", new String[]{String.valueOf(historyId)});

            refresh();
        }
    }

    /**
     * @return all unreaded phrases
     */
    public List<Phrase> getUnreadPhrases() {
        // The query has no ORDER BY; each unread row is joined by hand to its DATA row, and rows
        // whose DATA id has no match are skipped.
        Cursor unread = mDB.query(History.TABLE_NAME, new String[]{History.ID, History.DATA_ID, History.SELECTION, History.STARTTIME},
                History.READED + "=?", new String[]{"0"}, null, null, null);
        List<Phrase> result = new ArrayList<>();
        if (unread != null) {
            while (unread.moveToNext()) {
                Cursor cursor = mDB.query(StoryData.TABLE_NAME, null, StoryData.ID + "=?",
                        new String[]{String.valueOf(unread.getLong(1))}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        Phrase phrase = new Phrase(cursor, unread.getLong(0), unread.getInt(2)
                                , unread.getLong(3));
                        result.add(phrase);
                    }
                    cursor.close();
                }
            }
            unread.close();
        }
        return result;
    }

    /**
     * Add exact phrase to story with its selection.
     *
     * @param phrase to add
     * @return success of operation
     */
    public boolean addPhraseToStory(Phrase phrase) {
        if (mHistory.isClosed()) {
            return false;
        }
        // Uses the phrase's DATA id, selection and start time; its history id is ignored because
        // the insert assigns a new one.
        addHistory(phrase.getRawId(), phrase.getSelection(), phrase.getStartTime());
        return true;
    }

    /**
     * Return next phrase in story.
     *
     * @return phrase or null if it is end of story
     */
    @Nullable
    public Phrase getNextPhrase() {
        if (mHistory.isClosed()) {
            return null;
        }
        // The last history row decides what comes next; its DATA id is the base for the sequential
        // step.
        mHistory.moveToLast();
        long id = mHistory.getLong(0);
        int selection = mHistory.getInt(1);
        Cursor cursor = getStoryItem(id);
        cursor.moveToFirst();
        Cursor next;
        // Selection 0 continues to the next DATA id; GOTO is only followed when the last selection
        // was not 0.
        if (selection == 0) {
            next = getStoryItem(++id);
        } else {
            String goTo = cursor.getString(cursor.getColumnIndex(StoryData.GOTO));
            if (TextUtils.isEmpty(goTo)) {
                String message2 = cursor.getString(cursor.getColumnIndex(StoryData.MESSAGE_2));
                if (TextUtils.isEmpty(message2)) {
                    // An empty MESSAGE2 resets the carried selection to 0, so the next phrase
                    // shows its first message.
                    selection = 0;//Remove choice...
                }
                next = getStoryItem(++id);
            } else {//Goto -> take sheet id by name (char as string) and parse next id
                Cursor sheets = mDB.query(Sheets.TABLE_NAME, new String[]{Sheets.ID},
                        Sheets.NAME + "=?", new String[]{String.valueOf(goTo.charAt(0))}, null, null, null);
                sheets.moveToFirst();
                long sheetId = sheets.getLong(0);
                long internalId = Long.parseLong(goTo.substring(1));
                sheets.close();
                next = mDB.query(StoryData.TABLE_NAME, null, StoryData.INTERNAL_ID + "=? AND " +
                                StoryData.SHEET_ID + "=?", new String[]{String.valueOf(internalId),
                        String.valueOf(sheetId)},
                        null, null, null);
                selection = 0;//Remove choice...
            }
        }
        cursor.close();

        Phrase phrase = null;

        // No matching row means the story has ended, and null is returned.
        if (next.moveToFirst()) {
            // The phrase is not in history yet, so its history id is -1 and its start time is now;
            // the selection from the last row is carried over.
            phrase = new Phrase(next, -1, selection, System.currentTimeMillis());
            // A player message gets selection -1, marking a pending choice that StoryAdapter
            // leaves out of its count.
            if (phrase.getType() == DataType.TYPE_PLAYER_MESSAGE)
                phrase.setSelection(-1);
        }
        next.close();
        return phrase;
    }

    /**
     * Make choice on current story position.
     * Remove all future story and make choise
     *
     * @param historyId
     * @param selection  0 or 1 - user selection
     */
    public void makeChoise(long historyId, int selection) {

        // So note that ">?" means the current value goes up against the (single) '?' placemark in the where clause.
        int difference = -mDB.delete(History.TABLE_NAME, History.ID + " >?", new String[]{String.valueOf(historyId)});

        ContentValues cv = new ContentValues();
        cv.put(History.SELECTION, selection);

        mDB.update(History.TABLE_NAME, cv, History.ID + "=?", new String[]{String.valueOf(historyId)});
        // difference holds the negated delete count: with rows 1–10, makeChoise(6, 1) removes rows
        // 7–10 and reports -4.
        fireStoryChanged(difference);
    }

    private void fireStoryChanged(int difference) {
        // Refreshing first lets the listener read the updated cursor.
        refresh();
        if (mStoryListener != null) {
            mStoryListener.onStoryChange(this, difference);
        }
    }

    /**
     * Close story db.
     */
    public void close() {
        if (mHistory != null)
            mHistory.close();
        // After this, storySize, getPhrase, getNextPhrase and addPhraseToStory see the closed
        // cursor and return 0, null, null or false.
        mDB.close();
        mDBHelper.close();
    }

    /**
     * @return count of added items
     */
    public int refresh() {
        // Returns the change in row count: 5 rows before and 6 after gives 1; on the first call
        // the old count is 0, so the full count is returned.
        int add = 0;
        if (mHistory != null) {
            add = mHistory.getCount();
            mHistory.close();
        }
        mHistory = mDB.query(History.TABLE_NAME, HISTORY_PROJ, null, null, null, null, null);
        return mHistory.getCount() - add;
    }

    private void addHistory(long dataId, int selection) {
        addHistory(dataId, selection, System.currentTimeMillis());
    }

    private void addHistory(long dataId, int selection, long startTime) {
        ContentValues cv = new ContentValues();
        cv.put(History.DATA_ID, dataId);
        cv.put(History.SELECTION, selection);
        cv.put(History.STARTTIME, startTime);
        mDB.insert(History.TABLE_NAME, null, cv);
        // Always reports one added row to the listener.
        fireStoryChanged(1);
    }

    private Cursor getStoryItem(long id) {
        // Uses a null projection so Phrase can find every column by name; callers close the
        // cursor.
        return mDB.query(StoryData.TABLE_NAME, null, StoryData.ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
    }

    public int resetStory() {
        // Deletes every history row, then initHistory seeds row 1 again, so the listener hears +1,
        // not the removal.
        int removeCount = mDB.delete(History.TABLE_NAME, null, null);
        initHistory();
        return removeCount;
    }

    public void setStoryListener(StoryListener storyListener) {
        mStoryListener = storyListener;
    }

    public interface StoryListener {
        public void onStoryChange(Story story, int difference);
    }

    /**
     * A snapshot of one DATA row plus its history context, parcelable so it can be passed in a
     * Parcel.
     */
    public static class Phrase implements Parcelable {

        private long mId;
        private long mHistoryId;
        private int mType;
        private String mFirstMessage;
        private String mSecondMessage;
        private long mHold;
        private int mSelection;
        private long mStartTime;

        Phrase(Cursor c, long historyId, int selection, long startTime) {
            mStartTime = startTime;
            mId = c.getLong(c.getColumnIndex(StoryData.ID));
            mType = c.getInt(c.getColumnIndex(StoryData.TYPE));
            mFirstMessage = c.getString(c.getColumnIndex(StoryData.MESSAGE_1));
            mSecondMessage = c.getString(c.getColumnIndex(StoryData.MESSAGE_2));
            // HOLD is stored in minutes; e.g. 3 becomes 180000 ms.
            mHold = TimeUnit.MINUTES.toMillis(c.getLong(c.getColumnIndex(StoryData.HOLD)));
            mSelection = selection;
            mHistoryId = historyId;
        }

        Phrase(Parcel in) {
            // Fields are read in the same order writeToParcel writes them; changing one requires
            // changing both.
            mId = in.readLong();
            mHistoryId = in.readLong();
            mType = in.readInt();
            mFirstMessage = in.readString();
            mSecondMessage = in.readString();
            mSelection = in.readInt();
            mStartTime = in.readLong();
            mHold = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mId);
            dest.writeLong(mHistoryId);
            dest.writeInt(mType);
            dest.writeString(mFirstMessage);
            dest.writeString(mSecondMessage);
            dest.writeInt(mSelection);
            dest.writeLong(mStartTime);
            dest.writeLong(mHold);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Nullable
        public String getSelectedMessage() {
            if (mType == DataType.TYPE_WIN_1 || mType == DataType.TYPE_WIN_2 ||
                    mType == DataType.TYPE_DEAD || mType == DataType.TYPE_HOLD) {
                return mFirstMessage;//In fact neither message, just show game event result
            }
            // Selection -1 means the choice is pending, so there is no text yet.
            if (mSelection == -1)
                return null;
            return mSelection == 0 ? mFirstMessage : mSecondMessage;
        }

        public long getRawId() {
            return mId;
        }

        public int getType() {
            return mType;
        }

        public String getFirstMessage() {
            return mFirstMessage;
        }

        public String getSecondMessage() {
            return mSecondMessage;
        }

        public long getStartTime() {
            return mStartTime;
        }

        /**
         * A zero hold means no wait for TYPE_HOLD and the 2800 ms minimum for other types; any
         * other value is used as stored.
         */
        public long getHold() {
            // On hold != StoryData.MIN_HOLD
            return mHold == 0 ? (getType() == DataType.TYPE_HOLD ? 0 : StoryData.MIN_HOLD) : mHold;
        }

        /**
         * Package-private; Story uses it to mark a fetched player message as awaiting a choice.
         */
        void setSelection(int selection) {
            mSelection = selection;
        }

        public int getSelection() {
            return mSelection;
        }

        /**
         * -1 for phrases from getNextPhrase that are not yet stored.
         */
        public long getHistoryId() {
            return mHistoryId;
        }

        public static final Parcelable.Creator<Phrase> CREATOR = new Parcelable.Creator<Phrase>() {
            public Phrase createFromParcel(Parcel in) {
                return new Phrase(in);
            }

            public Phrase[] newArray(int size) {
                return new Phrase[size];
            }
        };
    }

}
