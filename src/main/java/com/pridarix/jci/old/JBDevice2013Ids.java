/*
 * Four enums give each named event a fixed integer code by adding the constant's declaration
 * position to a base for that enum. HIDEvent starts at 0x6100, HFPEvent at 0x5A00, UserEvent at
 * 0x6000 and UserEvent2 at 0x6600. Each constant computes its code once, when the enum is
 * initialised, and returns it through id(). The numeric value therefore depends entirely on the
 * order of the constant list. Inserting, removing or reordering a constant shifts the code of
 * every constant after it.
 */
package com.pridarix.jci.old;

/**
 * Holds no state of its own and only groups the four nested enums that share the base-plus-ordinal
 * numbering.
 */
public class JBDevice2013Ids
{

    /**
     * Codes run from 0x6100 for EventLineInNoBT at ordinal 0 up to 0x611D for EventLastEvent at
     * ordinal 29.
     */
    public enum HIDEvent
    {
        /**
         * Declaration order is the code. EventBattFull is third, so its ordinal is 2 and its id is
         * 0x6100 + 2 = 0x6102.
         */
        EventLineInNoBT, EventAvrcpResumeAudio, EventBattFull, EventBattThreeQuartersFull,
        EventBattHalfFull, EventBattUnderQuarterFull, EventChargingNow, EventchargingComplete,
        EventPlayButtonLongPressTone, EventBatteryAboutPrompt, EventLineConnectedPrompt,
        EventUnplugLineInforBTPrompt, EventConnectionStatus, EventOneDevicePrompt,
        EventTwoDevicesPrompt, EventConnectedPrompt, EventLineInAndPrompt, EventRedial_Avrcpctrl,
        EventTriple_Avrcpctrl, EventPairSuccessWithWelcome, EventDeviceNamePrompt,
        EventDeviceNameAndPrompt, EventLineInPrompt, EventOneDeviceConnectedPrompt,
        EventTwoDeviceConnectedPrompt, EventOneDeviceAndPrompt, EventAnotherDevConnectedPrompt,
        /**
         * EventLastEvent receives a code like the rest. A constant added just before it would take
         * 0x611D and push EventLastEvent to 0x611E, leaving every earlier code unchanged.
         */
        EventTwoDevNameConnectedPrompt, EventConnectionStatusTone, EventLastEvent;

        /**
         * base is a constant variable (static final with a compile-time constant initializer),
         * which is what lets the instance initializer below read it. Java rejects reads of any
         * other kind of static field of an enum from its instance initializers.
         */
        static final int base = 0x6100;
        /**
         * Evaluated once per constant as the enum is initialised, so id() is just a field read.
         * ordinal() is already valid here because the Enum superclass constructor assigns it
         * before field initializers run.
         */
        final int id = base + ordinal();

        /**
         * Returns the precomputed code; for example, EventLineInNoBT.id() yields 0x6100.
         */
        public int id()
        {
            return id;
        }
    }

    /**
     * Uses the same scheme with base 0x5A00. HFP_INIT_CFM is 0x5A00, and HFP_RING_IND, the
     * thirteenth constant, is 0x5A0C.
     */
    public enum HFPEvent
    {
        /**
         * HFP_SLC_CONNECT_IND is ordinal 2 and so maps to 0x5A02. Moving any constant in this list
         * renumbers everything after it.
         */
        HFP_INIT_CFM, HFP_SLC_CONNECT_CFM, HFP_SLC_CONNECT_IND, HFP_SLC_LINK_LOSS_IND, HFP_SLC_DISCONNECT_IND,
        HFP_AUDIO_CONNECT_CFM, HFP_AUDIO_CONNECT_IND, HFP_AUDIO_DISCONNECT_IND, HFP_SERVICE_IND,
        HFP_SIGNAL_IND, HFP_ROAM_IND, HFP_BATTCHG_IND, HFP_RING_IND, HFP_CALLER_ID_IND, HFP_CALL_STATE_IND,
        HFP_CALL_WAITING_IND, HFP_DIAL_LAST_NUMBER_CFM, HFP_DIAL_NUMBER_CFM, HFP_DIAL_MEMORY_CFM,
        HFP_VOICE_RECOGNITION_ENABLE_CFM, HFP_VOICE_RECOGNITION_IND, HFP_VOLUME_SYNC_SPEAKER_GAIN_IND,
        HFP_VOLUME_SYNC_MICROPHONE_GAIN_IND, HFP_VOICE_TAG_NUMBER_IND, HFP_UNRECOGNISED_AT_CMD_IND,
        HFP_EXTRA_INDICATOR_INDEX_IND, HFP_EXTRA_INDICATOR_UPDATE_IND, HFP_SUBSCRIBER_NUMBER_IND,
        HFP_CURRENT_CALLS_IND, HFP_NETWORK_OPERATOR_IND, HFP_CSR_FEATURES_TEXT_IND,
        HFP_CSR_FEATURES_NEW_SMS_IND, HFP_CSR_FEATURES_GET_SMS_CFM, HFP_CSR_FEATURES_BATTERY_LEVEL_REQUEST_IND,
        HFP_CALLER_ID_ENABLE_CFM, HFP_CALL_ANSWER_CFM, HFP_CALL_TERMINATE_CFM, HFP_CALL_WAITING_ENABLE_CFM,
        HFP_CALL_HOLD_ACTION_CFM, HFP_RESPONSE_HOLD_ACTION_CFM, HFP_HS_BUTTON_PRESS_CFM, HFP_DTMF_CFM,
        HFP_SUBSCRIBER_NUMBERS_CFM, HFP_CURRENT_CALLS_CFM, HFP_NETWORK_OPERATOR_CFM, HFP_VOICE_TAG_NUMBER_CFM,
        /**
         * HFP_LAST takes a code like any other constant, one above HFP_AT_CMD_CFM.
         */
        HFP_AT_CMD_CFM, HFP_LAST;

        static final int base = 0x5A00;
        /**
         * Computed per constant as base + ordinal(). For example, HFP_AUDIO_CONNECT_IND at ordinal
         * 6 gets 0x5A06.
         */
        final int id = base + ordinal();

        public int id()
        {
            return id;
        }
    }

    /**
     * Codes rise by one per constant from 0x6000, so the number of constants decides the highest
     * code. A 257th constant, at ordinal 256, would reach 0x6100, the value HIDEvent starts at.
     */
    public enum UserEvent
    {
        /**
         * EventInvalid holds ordinal 0, so its code equals the base itself. EventPowerOn is 0x6001
         * and EventPowerOff is 0x6002.
         */
        EventInvalid, EventPowerOn, EventPowerOff, EventEnterPairing, EventInitateVoiceDial,
        EventLastNumberRedial, EventAnswer, EventReject, EventCancelEnd, EventTransferToggle, EventToggleMute,
        EventVolumeUp, EventVolumeDown, EventToggleVolume, EventThreeWayReleaseAllHeld,
        EventThreeWayAcceptWaitingReleaseActive, EventThreeWayAcceptWaitingHoldActive,
        EventThreeWayAddHeldTo3Way, EventThreeWayConnect2Disconnect, EventEnableDisableLeds,
        EventResetPairedDeviceList, EventEnterDutMode, EventPairingFail, EventPairingSuccessful,
        EventSCOLinkOpen, EventSCOLinkClose, EventLowBattery, EventEndOfCall, EventEstablishSLC,
        EventLEDEventComplete, EventChargeComplete, EventAutoSwitchOff, EventChargeInProgress, EventOkBattery,
        EventChargerConnected, EventChargerDisconnected, EventSLCDisconnected, EventBatteryLevelRequest,
        EventLinkLoss, EventLimboTimeout, EventMuteOn, EventMuteOff, EventMuteReminder, EventResetComplete,
        EventEnterTXContTestMode, EventEnterDUTState, EventVolumeOrientationNormal,
        EventVolumeOrientationInvert, EventNetworkOrServiceNotPresent, EventNetworkOrServicePresent,
        EventEnableLEDS, EventDisableLEDS, EventSLCConnected, EventError, EventLongTimer, EventVLongTimer,
        EventEnablePowerOff, EventBassBoostEnableDisableToggle, EventPlaceIncomingCallOnHold,
        EventAcceptHeldIncomingCall, EventRejectHeldIncomingCall, EventCancelLedIndication, EventCallAnswered,
        EventEnterPairingEmptyPDL, EventReconnectFailed, EventGasGauge0, EventGasGauge1, EventGasGauge2,
        EventGasGauge3, EventCheckForAudioTransfer, EventEnterDFUMode, EventGaiaAlertLEDs,
        EventEnterServiceMode, EventServiceModeEntered, EventPridarixAvailable1, EventPridarixAvailable2,
        EventJawsPairOrDisable, EventJawsDisable, EventEnableVoicePrompts, EventDialStoredNumber,
        EventDisableVoicePrompts, EventChargeDisabled, EventRestoreDefaults, EventChargerGasGauge0,
        EventChargerGasGauge1, EventChargerGasGauge2, EventChargerGasGauge3, EventContinueSlcConnectRequest,
        EventConnectableTimeout, EventLastNumberRedial_AG2, EventInitateVoiceDial_AG2, EventConfirmationAccept,
        EventConfirmationReject, EventToggleDebugKeys, EventTone1, EventTone2, EventSelectTTSLanguageMode,
        EventConfirmTTSLanguage, EventEnableMultipoint, EventDisableMultipoint, EventPridarixAvailable7,
        EventSLCConnectedAfterPowerOn, EventResetLEDTimeout, EventStartPagingInConnState,
        EventStopPagingInConnState, EventMultipointCallWaiting, EventRefreshEncryption, EventSwitchAudioMode,
        EventButtonLockingOn, EventButtonLockingOff, EventToggleButtonLocking, EventButtonBlockedByLock,
        EventSpeechRecognitionTuningStart, EventSpeechRecognitionTuningYes, EventRssiPair,
        EventRssiPairReminder, EventRssiPairTimeout, EventBassBoostOn, EventCheckRole, EventMissedCall,
        EventBassBoostOff, EventA2dpConnected, EventA2dpDisconnected, Event3DEnhancementEnableDisableToggle,
        Event3DEnhancementOn, Event3DEnhancementOff, EventVolumeMax, EventVolumeMin, EventJawsToggleRouting,
        EventConfirmationRequest, EventPasskeyDisplay, EventPinCodeRequest, EventEnableIIR, EventDisableIIR,
        EventPbapDialMch, EventPbapDialIch, EventEstablishPbap, EventPbapDialFail, EventSetWbsCodecs,
        EventOverrideResponse, EventCreateAudioConnection, EventSetWbsCodecsSendBAC, EventUpdateStoredNumber,
        EventEnableIntelligentPowerManagement, EventDisableIntelligentPowerManagement,
        EventToggleIntelligentPowerManagement, EventEnterBootMode2, EventAvrcpPlayPause, EventAvrcpStop,
        EventAvrcpSkipForward, EventAvrcpSkipBackward, EventAvrcpFastForwardPress,
        EventAvrcpFastForwardRelease, EventAvrcpRewindPress, EventAvrcpRewindRelease, EventPbapSetPhonebook,
        EventPbapBrowseEntry, EventPbapBrowseList, EventPbapDownloadPhonebook, EventPbapSelectPhonebookObject,
        EventPbapBrowseComplete, EventMapcEnableMns, EventMapcDisableMns, EventMapcMsgNotification,
        EventMapcMnsSuccess, EventMapcMnsFailed, EventAvrcpToggleActive, EventAvrcpNextGroup,
        EventAvrcpPreviousGroup, EventUsbPlayPause, EventUsbStop, EventUsbFwd, EventUsbBck,
        EventCriticalBattery, EventRssiResume, EventUsbAudioDisconnect, EventPowerOnPanic,
        EventEstablishSLCOnPanic, EventTestDefrag, EventUsbDeadBatteryTimeout, EventUsbMute,
        EventUsbLowPowerMode, EventSpeechRecognitionStart, EventSpeechRecognitionStop,
        EventWiredAudioConnected, EventWiredAudioDisconnected, EventPrimaryDeviceConnected,
        EventSecondaryDeviceConnected, EventAudioTestMode, EventToneTestMode, EventKeyTestMode,
        EventSpeechRecognitionTuningNo, EventGaiaUser1, EventGaiaUser2, EventGaiaUser3, EventGaiaUser4,
        EventGaiaUser5, EventGaiaUser6, EventGaiaUser7, EventGaiaUser8, EventUpdateAttributes,
        EventCallBackNumber, EventSwapMediaChannel, EventCheckAudioAmpDrive, EventExternalMicConnected,
        EventExternalMicDisconnected, EventEstablishA2dp, EventCancelPairing, EventAudioMenuExpire,
        EventSelectAudioMenu, EventEnterAudioMenu, EventEnterAudioMenuTracker, EventAudioMenuA,
        EventAudioMenuB, EventAudioMenuUp, EventAudioMenuDown, EventExitAudioMenu, EventStartAudioMenuA,
        EventEnterAudioMenuA, EventEndAudioMenu, EventUnknown1, EventUnknown2, EventUnknown3, EventUnknown4,
        EventCheckForEstablishSLC, EventCallerIdInd, EventPlayVolumeAdjustTone, EventBatteryAnnounceTone,
        EventBattHoursRemaining, EventBattOneHourRemaining, EventBattHalfAnHourRemaining,
        EventBattMinutesRemaining, EventCallWaitingInd, EventCallerIdNameInd, EventCallerIdUnknownNumber,
        EventRingInd, EventUSBDevicePluggedOut, EventToggleNoiseShield, EventNoiseShieldOn,
        EventNoiseShieldOff, EventCancelVoiceDial, EventDialProvidedNumber, EventDialProvidedNumber_AG2,
        EventAudioSwitch, EventAvrcpPlay, EventAvrcpPause, EventSpeakerMute, EventSpeakerUnMute,
        EventAirPlaneMode, EventAirplaneModeON, EventAirplaneModeOFF, EventFuelGaugeAlert,
        /**
         * EventReserved14 is the final constant, so entries appended after it take the next codes
         * without disturbing existing ones.
         */
        EventEnterSecondLevelMenu, EventReserved14;

        static final int base = 0x6000;
        /**
         * Same per-constant computation as the other enums, here offset from 0x6000.
         */
        final int id = base + ordinal();

        public int id()
        {
            return id;
        }
    }

    /**
     * Base 0x6600. Codes run from 0x6600 for Event2Invalid to 0x6624 for Event2LastEvent at
     * ordinal 36.
     */
    public enum UserEvent2
    {
        /**
         * Event2RejectCallWithInbandRing is ordinal 2 and thus 0x6602. As in the other enums, any
         * reordering here changes the codes.
         */
        Event2Invalid, Event2EnableRingAfterCallerID, Event2RejectCallWithInbandRing, Event2ClearCallActivity,
        Event2iPhoneBatteryUpdate, Event2iPhoneBatteryUpdateOnlyWhenChange, Event2UpdateRemoteDeviceName,
        Event2EnableVolToneFromAg, Event2EnterPairingAfterReset, Event2EnableCancelPairing,
        Event2EnterPairingModeLineInPlugged, Event2VmResetBeforePhysicalOffButtonRelease,
        Event2VoiceDialingInActive, Event2VoiceDialingUnActive, Event2EnableOffAfterPowerOnButtonRelease,
        Event2ChargerAttachedTimeout, Event2JawsPlayer0RestartTimeout, Event2JawsPlayer1RestartTimeout,
        Event2A2dpStartStreamAwaiting0SuspendTimeout, Event2A2dpStartStreamAwaiting1SuspendTimeout,
        Event2A2DPSendSuspend0Timeout, Event2A2DPSendSuspend1Timeout, Event2CheckHfpStreaming0State,
        Event2CheckHfpStreaming1State, Event2StreamEstablish0, Event2StreamEstablish1,
        Event2PlayLineInPromptTone, Event2AudioRoutingChanged, Event2AudioHandleRouting,
        Event2UnplugLineInforBTPrompt, Event2PlayPairingLoop, Event2CancelPairingGuard, Event2JawsDisconnected,
        /**
         * Event2LastEvent gets 0x6624 like any other constant. One placed just before it would
         * take 0x6624 and push it to 0x6625.
         */
        Event2Unknown1, Event2Unknown2, Event2PairConnectJaws, Event2LastEvent;

        static final int base = 0x6600;
        /**
         * Computed once per constant as 0x6600 + ordinal().
         */
        final int id = base + ordinal();

        /**
         * Returns the stored code without recomputing it.
         */
        public int id()
        {
            return id;
        }
    }
}
