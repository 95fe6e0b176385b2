package ru.zalrator.tayga.util.interfaces;

/**
 * Host that can start the story again from its first phrase.
 */
public interface StoryRestartInterface {
    /**
     * Starts the story again from its first phrase.
     */
    void restartGame();
}
