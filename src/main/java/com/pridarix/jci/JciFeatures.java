/*
 * Declares the settings calls a connected device answers: paired-device priority order, the tap,
 * shake and multi-shake gesture modes, live audio on, off and toggle, and the voice announcement
 * and caller-ID modes.
 */
package com.pridarix.jci;

/**
 * Settings and features a connected device may offer; JciDevice answers for each chip family.
 */
public interface JciFeatures {

    JciDevice.TrustedDevices getPairedDeviceListPriorityOrder();

    /**
     * The gesture getters and setters return a boxed Boolean, so an implementation may return null
     * as well as true or false.
     */
    Boolean getTapTapMode();

    Boolean setTapTapMode(boolean modeBool);

    Boolean getShakeShakeMode();

    Boolean setShakeShakeMode(boolean modeBool);

    Boolean getMultiShakeMode();

    Boolean setMultiShakeMode(boolean modeBool);

    boolean toggleLiveAudio();

    boolean turnLiveAudioOn();

    boolean turnLiveAudioOff();

    boolean hasLiveAudioFeature();

    boolean isLiveAudioEnabled();

    boolean getVoiceAnnouncementMode();

    boolean setVoiceAnnouncementMode(boolean enableVoiceAnnouncement);

    boolean getVoiceCallerIDMode();

    boolean setVoiceCallerIDMode(boolean requestedMode);
}
