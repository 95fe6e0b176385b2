/*
 * Column names for the history table, where each row is one step the player reached: a DATA row
 * id, the selection made and a start time.
 */
package ru.zalrator.tayga.db;

/**
 * Storing history of choises
 */
public interface History {
    public static final String TABLE_NAME = "history";

    public static final String ID = "_id";
    public static final String SELECTION = "choose";
    public static final String STARTTIME = "start_time";
    public static final String DATA_ID = "data_id";

    /**
     * 0 - unreaded
     * 1 - readed
     */
    public static final String READED = "readed";
}
