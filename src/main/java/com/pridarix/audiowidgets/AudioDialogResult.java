package com.pridarix.audiowidgets;

public class AudioDialogResult {
    public static final int ACCEPT = 0;
    public static final int DECLINE = 1;
    public static final int TIMEOUT = 2;
}
