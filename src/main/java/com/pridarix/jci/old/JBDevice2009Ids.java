/*
 * Defines two enums of integer event ids for devices from before 2010: one for user events and one
 * for HFP events. Each constant's id is a fixed base plus its declaration position. Because the id
 * comes from ordinal(), the order of the constants is the numbering itself: inserting, deleting or
 * reordering a constant shifts the id of every constant after it. The two enums use different
 * bases, so their ranges do not overlap: user events run from 24576 to 24695 and HFP events from
 * 28160 to 28234. JBDevice2010Ids uses the same user-event base with a different list, so one
 * number can name different events in the two classes.
 */
package com.pridarix.jci.old;

/**
 * Pridarix Devices before 2010 will have these callback ids.
 */
public class JBDevice2009Ids {

    /**
     * User event enumeration
     *
     */
    public enum UserEvent {
        /**
         * Ordinal 0, so this constant's id is the base itself, 24576.
         */
        EventInvalid,
        EventPowerOn,
        EventPowerOff,
        EventEnterPairing,
        EventInitateVoiceDial,
        EventLastNumberRedial,
        /**
         * Worked example: EventAnswer is the seventh constant, ordinal 6, so its id is 24576 + 6 =
         * 24582; subtracting the base from 24582 gives back ordinal 6, the index of this constant
         * in values().
         */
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
         * Ordinal 29, id 24605; the 2010 list has EventLEDEventComplete at the same position, so
         * both classes give that number to an event in the same slot.
         */
        EventComplete,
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
         * Ordinal 71, id 24647; in JBDevice2010Ids the same id belongs to
         * EventEnterSecondLevelMenu, so this value is read differently depending on which class is
         * used.
         */
        ToggleAudioMode,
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
        EventTone1,
        EventTone2,
        EventSelectTTSLanguageMode,
        EventConfirmTTSLanguage,
        EventEnableMultipoint,
        EventDisableMultipoint,
        EventSpare2,
        EventSLCConnectedAfterPowerOn,
        EventResetLEDTimeout,
        EventStartPagingInConnState,
        EventStopPagingInConnState,
        EventMultipointCallWaiting,
        EventRefreshEncryption,
        EventReconnectAudio,
        EventPlayLinkLossTone,
        EventToggleNoiseShield,
        EventNoiseShieldOn,
        EventNoiseShieldOff,
        EventKeyTestInProductionLine,
        EventBootModeMassStorage,
        EventKeyTestInNomalMode,
        EventManualEnterUsbMode,
        EventEstablishSLCbyUser,
        EventSLCLinkLossConnected,
        EventDialProvidedNumber,
        /**
         * Last constant, ordinal 119 and id 24695; constants added after this line take the next
         * ids and leave all existing ids unchanged.
         */
        EventDialProvidedNumber_AG2,


        /*************************************
         * ADD any additional User Events above here.
         *************************************/

        ;


        /**
         * We have a base number (which needs to be added to the id of any event to get its absolute id
         */
        static final int base = 24576;

        /**
         * ID for this event type
         */
        final int id =(base + ordinal()) ;

        /**
         * Returns the id worked out once per constant when the enum is initialised. The instance
         * initialiser may read the static field base only because base is a compile-time constant;
         * Java rejects references to other static fields from enum instance initialisers.
         */
        public int id() {
            return this.id;
        }

    }

    /**
     * HFP event ids, numbered from 28160 in declaration order. The blank lines between groups
     * leave no gaps: HFP_ANSWER_CALL_CFM, which follows the first twenty constants, is ordinal 20
     * and id 28180.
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
         * Last of 75 constants, ordinal 74, id 28234; anything added must come after it so the
         * earlier ids stay the same.
         */
        HFP_CODEC_NEGOTIATION_IND

        ;
        /**
         * We have a base number (which needs to be added to the id of any event to get its absolute id
         */
        static final int base = 28160;

        /**
         * ID for this event type
         */
        final int id =(base + ordinal()) ;

        /**
         * As with the user events, the id is 28160 plus ordinal(), fixed when the enum class is
         * initialised.
         */
        public int id() {
            return this.id;
        }
    }
}
