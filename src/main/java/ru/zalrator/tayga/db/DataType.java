package ru.zalrator.tayga.db;

/**
 * Types for Simple story
 */
public interface DataType {

    /**
     * Message than player received
     */
    public static final int TYPE_MESSAGE = 0;

    /**
     * Message than player choosed with gesture
     */
    public static final int TYPE_PLAYER_MESSAGE = 1;

    /**
     * Hold, no extra event activating
     */
    public static final int TYPE_HOLD = 3;

    /**
     * Ending: dead
     */
    public static final int TYPE_DEAD = 5;

    /**
     * Ending: win 1
     */
    public static final int TYPE_WIN_1 = 61;

    /**
     * Ending: win 2
     */
    public static final int TYPE_WIN_2 = 62;
}
