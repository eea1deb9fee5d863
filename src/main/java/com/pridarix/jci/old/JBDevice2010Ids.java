/*
 * Declares the user-event and HFP-event id enums for devices from 2010 on, with each id again
 * computed as a base plus the constant's ordinal, so declaration order decides every number. The
 * user events share the base 24576 with JBDevice2009Ids but follow a longer, differently ordered
 * list, so the same integer often names different events: EventNoiseShieldOn is 24751 here but
 * 24686 in the older class. The HFP list has the same 75 constants in the same order as the older
 * one and differs only in its base, 23040 instead of 28160, so every HFP id is 5120 lower. Within
 * this class, user ids span 24576 to 24778 and HFP ids span 23040 to 23114, so the two ranges do
 * not overlap.
 */
package com.pridarix.jci.old;

/**
 * Pridarix Bluetooth devices produced in or after 2010 will need
 * a different set of events. Prior to 2010 different event lists and ids
 * were used.
 */
public class JBDevice2010Ids {

    /**
     * User event enumeration
     *
     */
    public enum UserEvent {

        /**
         * Ordinal 0, id 24576, which is the same position and id as EventInvalid in the older
         * class.
         */
        EventInvalid,

        EventPowerOn,
        EventPowerOff,
        EventEnterPairing,
        EventInitateVoiceDial,
        EventLastNumberRedial,
        EventAnswer,
        EventReject,
        EventCancelEnd,
        EventTransferToggle,
        EventToggleMute,
        EventVolumeUp,
        EventVolumeDown,
        EventToggleVolume,
        EventThreeWayReleaseAllHeld,
        EventThreeWayAcceptWaitingReleaseActive,
        EventThreeWayAcceptWaitingHoldActive,
        EventThreeWayAddHeldTo3Way,
        EventThreeWayConnect2Disconnect,
        EventEnableDisableLeds,
        EventResetPairedDeviceList,
        EventEnterDutMode,
        EventPairingFail,
        EventPairingSuccessful,
        EventSCOLinkOpen,
        EventSCOLinkClose,
        EventLowBattery,
        EventEndOfCall,
        EventEstablishSLC,
        /**
         * Ordinal 29, id 24605, the slot that EventComplete holds in JBDevice2009Ids.
         */
        EventLEDEventComplete,
        EventTrickleCharge,
        EventAutoSwitchOff,
        EventFastCharge,
        EventOkBattery,
        EventChargerConnected,
        EventChargerDisconnected,
        EventSLCDisconnected,
        EventBatteryLevelRequest,
        EventLinkLoss,
        EventLimboTimeout,
        EventMuteOn,
        EventMuteOff,
        EventMuteReminder,
        EventResetComplete,
        EventEnterTXContTestMode,
        EventEnterDUTState,
        EventVolumeOrientationNormal,
        EventVolumeOrientationInvert,
        EventNetworkOrServiceNotPresent,
        EventNetworkOrServicePresent,
        EventEnableLEDS,
        EventDisableLEDS,
        EventSLCConnected,
        EventError,
        EventLongTimer,
        EventVLongTimer,
        EventEnablePowerOff,
        EventChargeError,
        EventPlaceIncomingCallOnHold,
        EventAcceptHeldIncomingCall,
        EventRejectHeldIncomingCall,
        EventCancelLedIndication,
        EventCallAnswered,
        EventChargeErrorInIdleState,
        EventReconnectFailed,
        EventGasGauge0,
        EventGasGauge1,
        EventGasGauge2,
        EventGasGauge3,
        EventCheckForAudioTransfer,
        EventEnterDFUMode,
        /**
         * Ordinal 71, id 24647; the older class gives this id to ToggleAudioMode.
         */
        EventEnterSecondLevelMenu,
        EventEnterServiceMode,
        EventServiceModeEntered,
        EventAudioMessage1,
        EventAudioMessage2,
        EventAudioMessage3,
        EventAudioMessage4,
        EventCancelHSPIncomingCall,
        EventDialStoredNumber,
        EventCheckForLowBatt,
        EventBattTempOutOfRange,
        EventRestoreDefaults,
        EventChargerGasGauge0,
        EventChargerGasGauge1,
        EventChargerGasGauge2,
        EventChargerGasGauge3,
        EventContinueSlcConnectRequest,
        EventConnectableTimeout,
        EventLastNumberRedial_AG2,
        EventInitateVoiceDial_AG2,
        EventConfirmationAccept,
        EventConfirmationReject,
        EventToggleDebugKeys,
        /**
         * Ordinal 94, id 24670; the older class gives this id to EventTone1.
         */
        EventPlayButtonLongPressTone,
        EventToggleNoiseShield,
        EventSelectTTSLanguageMode,
        EventConfirmTTSLanguage,
        EventEnableMultipoint,
        EventDisableMultipoint,
        EventCheckForEstablishSLC,
        EventSLCConnectedAfterPowerOn,

        EventResetLEDTimeout,
        EventStartPagingInConnState,
        EventStopPagingInConnState,
        EventMultipointCallWaiting,
        EventRefreshEncryption,
        EventRingInd,

        EventPlayRecoverLED,
        EventHFPVolumeCycleControl,
        EventA2DPVolumeCycleControl,
        EventReportBatteryStatus,
        EventAnalogConnected,
        EventAnalogDisconnected,

        EventRssiPair,
        EventRssiPairReminder,
        EventRssiPairTimeout,

        EventBoostCharge,
        EventCheckRole,

        EventMissedCall,
        EventA2dpPlay,
        EventA2dpConnected,
        EventA2dpDisconnected,

        EventEstablishA2dp,
        EventConnectA2dpLinkLoss,
        EventContinueA2dpListConn,

        EventVolumeMax,
        EventVolumeMin,
        EventA2dpReconnectFailed,

        EventConfirmationRequest,
        EventPasskeyDisplay,
        EventPinCodeRequest,

        EventEnableIIR,
        EventDisableIIR,

        EventPbapDialMch,
        EventPbapDialIch,
        EventPbapDialSuccessful,
        EventPbapDialFail,

        EventSetWbsCodecs,
        EventOverrideResponse,
        EventCreateAudioConnection,

        EventSetWbsCodecsSendBAC,

        EventUpdateStoredNumber,
        EventEnableIntelligentPowerManagement,
        EventDisableIntelligentPowerManagement,
        EventToggleIntelligentPowerManagement,

        /**
         * The AVRCP group takes ordinals 146 to 154, so its ids run from 24722 to 24730; moving
         * the group would renumber it and everything after it.
         */
        EventAvrcpPauseWithoutTone,
        EventAvrcpPlayPause,
        EventAvrcpStop,
        EventAvrcpSkipForward,
        EventAvrcpSkipBackward,
        EventAvrcpFastForwardPress,
        EventAvrcpFastForwardRelease,
        EventAvrcpRewindPress,
        EventAvrcpRewindRelease,

        /* a2dp suspend events */
        EventA2dpStartStreamAwaitingSuspendTimeout,
        /**
         * Ordinal 156, id 24732; the comment lines around this pair take no position, so the
         * constants before and after the group stay contiguous.
         */
        EventA2DPSendSuspendTimeout,

        /* end of a2dp suspend events */

        EventAvrcpPlay,
        EventAvrcpPause,

        EventBattHoursRemaining,
        EventBattMinutesRemaining,
        EventCallerIdInd,
        EventCallWaitingInd,
        EventCallerIdUnknownNumber,
        EventCallerIdNameInd,
        EventBattOneHourRemaining,
        EventBattHalfAnHourRemaining,
        EventRecharge,
        EventUserStartPagingInConnState,
        EventBattFull,
        EventBattThreeQuartersFull,
        EventBattHalfFull,
        EventBattUnderQuarterFull,
        EventChargingNow,
        EventchargingComplete,
        EventNoiseShieldOn,
        EventNoiseShieldOff,
        EventSLCLinkLossConnected,

        EventBatteryAnnounceTone,
        Event15MinBattRemainingTone,

        Event10MinBattRemainingTone,

        Event5MinBattRemainingTone,

        EventCancelVoiceDial,

        EventPlayVolumeAdjustTone,

        EventDialProvidedNumber,
        EventDialProvidedNumber_AG2,

        EventAudioSwitch,
        EventPlayDemoTone,
        EventToggle3dAudioEnhancement,
        Event3dAudioOn,
        Event3dAudioOff,
        EventDCAdaptorConnected,
        EventDCAdaptorDisconnected,
        EventPlayWelcomeTone,
        EventCancelPairing,
        EventUsbConnected,
        EventUsbDisconnected,
        EventCancelDemoTone,
        EventEnterPairingModeLineInPlugged,
        EventPairingSuccessfulWithWelcomePrompt,
        EventEnterPairingAfterReset,
        EventA2dpMediaChannelOpenReq,


        /**
         * Ordinal 202, id 24778. Since ordinals start at 0, its ordinal equals the number of
         * constants declared before it, counting EventInvalid. Each event inserted before it
         * raises its id by one.
         */
        EventLastEvent
        ;

        // ID for this event type: base plus ordinal
        static final int base = 24576;
        /**
         * Runs once per constant while the enum class is initialised; it may read base only
         * because base is a compile-time constant, and changing base moves every id in this enum
         * by the same amount.
         */
        final int id =(base + ordinal()) ;
        public int id() {
            return this.id;
        }
     }


    /**
     * Holds the same 75 constants in the same order as the older HFPEvent, so ordinals match one
     * for one; with base 23040, HFP_INIT_CFM is 23040 and HFP_SLC_CONNECT_CFM is 23041.
     */
    public enum HFPEvent  {
        HFP_INIT_CFM,
        HFP_SLC_CONNECT_CFM,
        HFP_SLC_CONNECT_IND,
        HFP_SLC_DISCONNECT_IND,
        HFP_SINK_CFM,
        HFP_AUDIO_CONNECT_CFM,
        HFP_AUDIO_CONNECT_IND,
        HFP_AUDIO_DISCONNECT_IND,
        HFP_SERVICE_IND,
        HFP_CALL_IND,
        HFP_CALL_SETUP_IND,
        HFP_SIGNAL_IND,
        HFP_ROAM_IND,
        HFP_BATTCHG_IND,
        HFP_CALLHELD_IND,
        HFP_RING_IND,
        HFP_IN_BAND_RING_IND,
        HFP_CALLER_ID_ENABLE_CFM,
        HFP_CALLER_ID_IND,
        HFP_CALLER_ID_NAME_IND,

        HFP_ANSWER_CALL_CFM,
        HFP_REJECT_CALL_CFM,
        HFP_TERMINATE_CALL_CFM,
        HFP_CALL_WAITING_ENABLE_CFM,
        HFP_CALL_WAITING_IND,
        HFP_CALL_WAITING_NAME_IND,
        HFP_RELEASE_HELD_REJECT_WAITING_CALL_CFM,
        HFP_RELEASE_ACTIVE_ACCEPT_OTHER_CALL_CFM,
        HFP_RELEASE_SPECIFIED_ACCEPT_OTHER_CALL_CFM,
        HFP_HOLD_ACTIVE_ACCEPT_OTHER_CALL_CFM,
        HFP_REQUEST_PRIVATE_HOLD_OTHER_CALL_CFM,
        HFP_ADD_HELD_CALL_CFM,
        HFP_EXPLICIT_CALL_TRANSFER_CFM,

        HFP_RESPONSE_HOLD_STATUS_CFM,
        HFP_RESPONSE_HOLD_HELD_CFM,
        HFP_RESPONSE_HOLD_ACCEPT_CFM,
        HFP_RESPONSE_HOLD_REJECT_CFM,
        HFP_RESPONSE_HOLD_STATUS_IND,

        HFP_LAST_NUMBER_REDIAL_CFM,
        HFP_DIAL_NUMBER_CFM,
        HFP_DIAL_MEMORY_CFM,

        HFP_VOICE_RECOGNITION_ENABLE_CFM,
        HFP_VOICE_RECOGNITION_IND,
        HFP_HS_BUTTON_PRESS_CFM,
        HFP_SPEAKER_VOLUME_CFM,
        HFP_SPEAKER_VOLUME_IND,
        HFP_MICROPHONE_VOLUME_CFM,
        HFP_MICROPHONE_VOLUME_IND,
        HFP_DISABLE_NREC_CFM,
        HFP_VOICE_TAG_NUMBER_CFM,
        HFP_DTMF_CFM,

        HFP_UNRECOGNISED_AT_CMD_IND,
        HFP_EXTRA_INDICATOR_INDEX_IND,
        HFP_EXTRA_INDICATOR_UPDATE_IND,
        HFP_ENCRYPTION_CHANGE_IND,
        HFP_ENCRYPTION_KEY_REFRESH_IND,
        HFP_SUBSCRIBER_NUMBER_CFM,
        HFP_SUBSCRIBER_NUMBER_IND,

        HFP_CURRENT_CALLS_CFM,
        HFP_CURRENT_CALLS_IND,

        HFP_NETWORK_OPERATOR_IND,
        HFP_NETWORK_OPERATOR_CFM,

        HFP_EXTENDED_ERROR_IND,
        HFP_EXTENDED_ERROR_CFM,

        /* CSR-specific indications/confirmations */
        HFP_CSR_SUPPORTED_FEATURES_CFM,
        HFP_CSR_TXT_IND,
        HFP_CSR_MODIFY_INDICATORS_CFM,
        HFP_CSR_NEW_SMS_IND,
        HFP_CSR_NEW_SMS_NAME_IND,
        HFP_CSR_SMS_CFM,
        HFP_CSR_MODIFY_AG_INDICATORS_IND,
        HFP_CSR_AG_INDICATORS_DISABLE_IND,
        HFP_CSR_AG_REQUEST_BATTERY_IND,
        HFP_CSR_FEATURE_NEGOTIATION_IND,
        /**
         * Last constant, ordinal 74, id 23114, against 28234 for the same name in JBDevice2009Ids.
         */
        HFP_CODEC_NEGOTIATION_IND

        ;
        // ID for this event type: base plus ordinal
        static final int base = 23040;
        /**
         * The whole HFP range here ends at 23114, below the user-event base of 24576, so any value
         * of 24576 or more cannot come from this enum.
         */
        final int id =(base + ordinal()) ;

        /**
         * Returns the precomputed id; values()[id() - 23040] gives the constant back, for example
         * 23060 - 23040 = 20, which is HFP_ANSWER_CALL_CFM.
         */
        public int id() {
            return this.id;
        }
    }
}
