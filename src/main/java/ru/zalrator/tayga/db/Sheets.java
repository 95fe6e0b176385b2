/*
 * Story maps a one-character sheet NAME taken from a GOTO value to its ID.
 */
package ru.zalrator.tayga.db;

/**
 * Table of story sheets
 */
public interface Sheets {
    public static final String TABLE_NAME = "SHEETS";

    public static final String ID = "ID";
    public static final String NAME = "NAME";
}
