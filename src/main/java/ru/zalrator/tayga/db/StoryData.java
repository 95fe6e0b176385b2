/*
 * Column names for story content rows; extending DataType puts the TYPE values on the same
 * interface.
 */
package ru.zalrator.tayga.db;

/**
 * Table for game data
 */
public interface StoryData extends DataType {
    public static final String TABLE_NAME = "DATA";

    public static final String ID = "ID";
    public static final String INTERNAL_ID = "INTERNAL_ID";
    public static final String SHEET_ID = "SHEET_ID";
    public static final String TYPE = "TYPE";
    public static final String MESSAGE_1 = "MESSAGE1";
    public static final String MESSAGE_2 = "MESSAGE2";
    /**
     * Holds a sheet name character followed by an internal id, e.g. "B12" means sheet "B",
     * INTERNAL_ID 12.
     */
    public static final String GOTO = "GOTO";

    /**
     * Hold in minute
     */
    public static final String HOLD = "HOLD";

    /**
     * 2800ms (~3 seconds)
     */
    public static final int MIN_HOLD = 2800;
}
