package ru.zalrator.tayga.util.interfaces;

import ru.zalrator.tayga.util.SoundController;

/**
 * Host that owns the SoundController shared by its screens.
 */
public interface SoundControllerInterface {
    /**
     * Returns the one controller that the host's screens share. MainActivity releases it in
     * onDestroy.
     */
    SoundController getSoundController();
}
