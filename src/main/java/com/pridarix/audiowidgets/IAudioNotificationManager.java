package com.pridarix.audiowidgets;

import com.pridarix.jci.JBEventHandler;

/**
 * Interface definition of the EventHandler.
 * @hide
 */
interface IAudioNotificationManager extends JBEventHandler {
    /**
     * Acquire a wake lock.
     */
    void acquireWakeLock();

    /**
     * Post a task to run after a set delay
     * @param r
     * @param delayMillis
     */
    void postTask(Runnable r, int delayMillis);

    /**
     * Cancel a queued task
     * @param r
     */
    void cancelTask(Runnable r);

    /**
     * Start the voice dialer
     */
    void startVoiceDialer();

    /**
     * Dial a number with the phone
     * @param dial
     */
    void dial(String dial);

    /**
     * Play desired action tone immediately
     */
    void playNow();

    /**
     * Play next beep in queue
     */
    void playQueue();

    /**
     * Release the held wake lock
     */
    void releaseWakeLock();
}
