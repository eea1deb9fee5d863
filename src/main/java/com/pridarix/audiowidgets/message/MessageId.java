/*
 * Distinct integer codes, 1 to 7, that tag message kinds; each value is unique, so a new kind
 * needs an unused number.
 */
package com.pridarix.audiowidgets.message;

public class MessageId {

    static public final int PLAY_DIALOG = 1;

    public static final int WIDGET_RESULT = 2;

    static public final int PLAY_TOAST = 3;

    static public final int ON_PLAY = 4;

    public static final int CANCEL_WIDGET = 5;

    public static final int WIDGET_ERROR = 6;

    public static final int DEVICE_INFO = 7;

}
