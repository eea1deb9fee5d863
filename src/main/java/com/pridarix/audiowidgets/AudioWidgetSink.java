/*
 * Keeps one process-wide hub that connects players to remote audio widgets. attach() stores a
 * widget as pending and gives it a fresh uid, and a player reads the pending widget's source
 * through getFd(), getResourceId() and getSpeech(). When the player reports onStart with that same
 * uid, setUp() makes the pending widget active. The widget that was active before becomes expiring
 * for its grace period, and single presses go to it during that time. Timeout and error reports
 * are acted on only when their uid matches the active uid. Any RemoteException is printed and
 * replaced by a default of null or 0.
 */
package com.pridarix.audiowidgets;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicLong;

class AudioWidgetSink {
    /**
     * Lets the host see widget events: onTimeout runs only if the widget does not claim the
     * timeout, and onSinglePress runs before the widget itself is told.
     */
    interface IAudioWidgetSinkListener {
        void onTimeout(IAudioWidget widget);

        void onSinglePress(IAudioWidget widget);

        void onLongPressEnd(IAudioWidget widget);
    }

    /**
     * Used to ensure unique uids at runtime.
     */
    private static final long UID_BASE = System.currentTimeMillis();
    /**
     * Each attach() adds the next counter value to the base time. For example, with a base of 1000
     * the first attach gives "1001" and the second gives "1002", so uids stay distinct within one
     * process run.
     */
    private static AtomicLong uid_index = new AtomicLong(0);

    /**
     * Uid of the widget that has started; onTimeout and onError ignore any other uid.
     */
    private String activeUid;
    /**
     * Uid handed out by attach() and returned by getUid(); onStart promotes the widget only when
     * the reported uid equals this value.
     */
    private String pendingUid;
    private AudioWidgetSink() { }
    private static AudioWidgetSink sharedInstance;
    private IAudioWidget activeWidget;
    private IAudioWidget pendingWidget;
    /**
     * Previously active widget that is still within its grace period; it is read and written only
     * under lock because GracePeriod threads clear it.
     */
    private IAudioWidget expiringWidget;
    private IAudioWidgetSinkListener listener;
    private Object lock = new Object();

    static AudioWidgetSink instance() {
        if (sharedInstance == null) {
            sharedInstance = new AudioWidgetSink();
        }
        return sharedInstance;
    }

    @Override
    public AudioWidgetSink clone() {
        throw new UnsupportedOperationException();
    }

    /**
     * A player should tag its playback with this pending uid so that its later onStart call
     * matches.
     */
    String getUid() {
        return pendingUid;
    }

    synchronized void setListener(IAudioWidgetSinkListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any earlier pending widget without starting it, and always mints a new uid, so late
     * callbacks tagged with the old uid are ignored.
     */
    void attach(IAudioWidget w) {
        pendingWidget = w;

        pendingUid = Long.toString(UID_BASE + uid_index.incrementAndGet());
    }

    void detach() {
        pendingWidget = null;
        pendingUid = null;
    }

    /**
     * Moves the pending widget to active; the previously active widget
     * stays reachable for its grace period.
     */
    void setUp() {
        // expiringWidget is set under lock because a GracePeriod thread may be clearing it at the
        // same moment.
        synchronized (lock) {
            expiringWidget = activeWidget;
        }
        activeWidget = pendingWidget;
        activeUid = pendingUid;
        if (expiringWidget != null) {
            // If the remote call fails, the period stays 0, so the thread clears the expiring
            // widget almost at once.
            int period = 0;
            try {
                period = expiringWidget.getGracePeriod();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Each promotion starts its own thread. GracePeriod captures expiringWidget when it is
            // built, on the line above, so every thread knows which widget it is allowed to clear.
            Thread t = new Thread(new GracePeriod(period));
            t.start();
        }
    }

    IAudioWidget getPending() {
        return pendingWidget;
    }

    /**
     * Pending-side accessors feed the player the source of the widget about to start. If there is
     * no pending widget or the call fails, the result is null.
     */
    ParcelFileDescriptor getFd() {
        try {
            if (pendingWidget != null) {
                return pendingWidget.getFd();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    int getResourceId() {
        try {
            if (pendingWidget != null) {
                return pendingWidget.getResourceId();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    String getSpeech() {
        try {
            if (pendingWidget != null) {
                return pendingWidget.getSpeech();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads from the active widget, unlike the pending-side getters. IAudioWidgetPlayer sleeps for
     * this many milliseconds before reporting a timeout.
     */
    int getTimeout() {
        try {
            if (activeWidget != null) {
                return activeWidget.getTimeout();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    int getGracePeriod() {
        try {
            if (activeWidget != null) {
                return activeWidget.getGracePeriod();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * uid must be non-null; IAudioWidgetPlayer filters null before calling. A stale uid does
     * nothing, so an old player cannot replace the active widget.
     */
    void onStart(String uid) {
        if (uid.equals(pendingUid)) {
            setUp();
            try {
                if (activeWidget != null) {
                    activeWidget.onStart();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The widget is told whether a listener exists. If it returns true, it has handled the timeout
     * and the listener is skipped. This method synchronizes on the object, not on lock.
     */
    synchronized void onTimeout(String uid) {
        if (uid.equals(activeUid)) {
            boolean overrided = false;
            try {
                if (activeWidget != null && activeWidget.onTimeout(listener != null)) {
                    overrided = true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (!overrided && listener != null) {
                listener.onTimeout(activeWidget);
            }
        }
    }

    void onError(String uid) {
        if (uid.equals(activeUid)) {
            try {
                if (activeWidget != null) {
                    activeWidget.onError();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    void onSinglePress() {
        // A press during a grace period goes to the expiring widget instead of the new active one.
        // The listener is called even when deliver is null.
        IAudioWidget deliver = activeWidget;

        synchronized (lock) {
            if (expiringWidget != null) {
                deliver = expiringWidget;
            }
        }

        if (listener != null) {
            listener.onSinglePress(deliver);
        }

        try {
            if (deliver != null) {
                deliver.onSinglePress();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void onLongPressStart() {
        try {
            if (activeWidget != null) {
                activeWidget.onLongPressStart();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    void onLongPressEnd() {
        try {
            if (activeWidget != null) {
                activeWidget.onLongPressEnd();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    class GracePeriod implements Runnable {

        private final int period;
        /**
         * The field initializer runs in the constructor, after setUp has assigned expiringWidget,
         * so it holds the widget that this thread may clear.
         */
        private final IAudioWidget expiring = expiringWidget;

        GracePeriod(int period) {
            this.period = period;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, but the widget is still cleared below.
                e.printStackTrace();
            }
            synchronized (lock) {
                // The identity check keeps an older thread from clearing a newer widget. For
                // example, A starts expiring with 3000 ms; after 1000 ms, B replaces it. When A's
                // thread wakes at 3000 ms, it finds B and leaves it alone.
                if (expiringWidget == expiring) {
                    expiringWidget = null;
                }
            }
        }
    }
}
