package com.pridarix.jci;

import com.pridarix.util.JBLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A chip's table of headset events. BC03, BC05 and BC07 fill the fields with their ids; a field a
 * chip does not have stays null. The table built last is the one events received from the device
 * are looked up in.
 */
public class JciEvents {

    private static final String TAG = JciEvents.class.getSimpleName();

    public HSEvent HFP_RING_IND;
    public HSEvent HFP_AUDIO_CONNECT_IND;
    public HSEvent HFP_AUDIO_DISCONNECT_IND;
    public HSEvent EventUserBase;
    public HSEvent EventToggle3dA2dp;
    public HSEvent Event3dA2dpOn;
    public HSEvent Event3dA2dpOff;
    public HSEvent EventCallAnswered;
    public HSEvent EventEndOfCall;
    public HSEvent EventPowerOff;
    public HSEvent EventSinglePress;
    public HSEvent EventLongPressStart;
    public HSEvent EventLongPressEnd;
    public HSEvent EventSCOLinkOpen;
    public HSEvent EventSCOLinkClose;
    public HSEvent EventDialProvidedNumber;
    public HSEvent EventDialProvidedNumber_AG2;
    public HSEvent EventReconnectFailed;
    public HSEvent EventVLongTimer;
    public HSEvent EventLongTimer;
    public HSEvent EventRingInd;
    public HSEvent EventAvrcpPlay;
    public HSEvent EventAvrcpPause;
    public HSEvent EventAvrcpPlayPause;
    public HSEvent EventAudioSwitch;
    public HSEvent EventBatteryNotification;
    public HSEvent EventPlayButtonLongPressTone;
    public HSEvent EventEstablishSLCbyUser;
    public HSEvent EventJawsPairOrDisable;
    public HSEvent EventJawsDisable;
    public HSEvent EventJawsToggleRouting;
    public HSEvent Event2A2dpStartStreamAwaiting0SuspendTimeout;
    public HSEvent Event2A2dpStartStreamAwaiting1SuspendTimeout;
    public HSEvent Event2PairConnectJaws;
    public HSEvent Event2EnableSilentMode;
    public HSEvent Event2DisableSilentMode;
    public HSEvent Event2ResetHeadset;
    public HSEvent Event2ConfigureRTL;
    public HSEvent Event2FindMyHeadset;
    public HSEvent Event2FindMyHeadsetStop;

    /** The table built last. */
    private static JciEvents current;

    public JciEvents() {
        HSEvent.events.clear();
        current = this;
    }

    /**
     * The event with this id in the current table; an id the table lacks gives one "Unknown"
     * event per id. Never null.
     */
    public static HSEvent GetHSEventFromID(short id) {
        JciEvents table = current;
        if (table != null) {
            for (Field f : JciEvents.class.getFields()) {
                try {
                    Object value = f.get(table);
                    if (value instanceof HSEvent && (short) ((HSEvent) value).id() == id) {
                        return (HSEvent) value;
                    }
                } catch (IllegalAccessException e) {
                    JBLog.w(TAG, e);
                }
            }
        }
        synchronized (HSEvent.events) {
            HSEvent event = HSEvent.events.get(id);
            return event != null ? event : new HSEvent("Unknown", id & 0xFFFF);
        }
    }

    public void dump() {
        for (Field f : JciEvents.class.getFields()) {
            try {
                Object value = f.get(this);
                if (value instanceof HSEvent) {
                    JBLog.d(TAG, f.getName() + " = 0x" + Integer.toHexString(((HSEvent) value).id()) + " " + value);
                }
            } catch (IllegalAccessException e) {
                JBLog.w(TAG, e);
            }
        }
    }

    public static class HSEvent {
        /** Every event created since the last table was started, by id. */
        static final Map<Short, HSEvent> events = Collections.synchronizedMap(new HashMap<Short, HSEvent>());

        private final String name;
        private final int id;

        public HSEvent(String name, int id) {
            this.name = name;
            this.id = id;
            events.put((short) id, this);
        }

        public int id() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
