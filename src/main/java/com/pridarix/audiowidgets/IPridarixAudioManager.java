/*
 * Audio manager operations layered on JBEventHandler: paired wake lock acquire and release,
 * reconnect posting, voice and number dialing, notification refresh, and delayed task scheduling
 * with cancellation.
 */
package com.pridarix.audiowidgets;

import com.pridarix.jci.JBEventHandler;

interface IPridarixAudioManager extends JBEventHandler {

    void acquireWakeLock();

    void releaseWakeLock();

    void postReconnect();

    void startVoiceDialer();

    void dial(String number);

    void updateNotification();

    void postTask(Runnable task, int delay);

    void cancelTask(Runnable task);
}
