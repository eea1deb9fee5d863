package com.pridarix.audiowidgets;

/**
 * Interface definition of the QueuePlayer
 * @hide
 */
interface IQueuePlayer extends Runnable {
    /**
     * Extending Runnable lets a queue player be handed to postTask.
     */
    boolean playNext();
    boolean isAutoPlay();
    boolean isFeedback();
    void stop();

    /* Button events */
    void onLongPressStart();
    void onLongPressEnd();
    void onSinglePress();
}
