/*
 * Converts between the raw numbers a headset reports and typed constants: byte state codes become
 * HSState values, PsKey values become address and size pairs, and HSEvent values map to and from
 * integer event ids. GetHSEventID turns an event's ordinal into an id by adding it to one of two
 * bases, 0x6000 or 0x6e00, with a few special cases. GetOrdinalFromEventId and the knownHSEvents
 * table reverse that mapping. The public static isUsing2010SDK flag is read by GetHSEventID,
 * GetOrdinalFromEventId and HSEvent.ordinal(), so it must be set before any conversion and changes
 * all three at once. The hsVersion parameters are accepted but not read.
 */
package com.pridarix.jci.old;

import android.util.Log;

import com.pridarix.jci.JBUtils;

/**
 * Every member is static, so the class keeps no per-instance state. The mutable isUsing2010SDK
 * flag is the one piece of state that the conversions share.
 */
public class JBDeviceIds
{
	/**
	 * Reverse lookup table indexed by ordinal. Entry i is the event constructed with ordinal i:
	 * entries 0 to 119 are the application events and entries 120 to 194 are the HFP events, 195
	 * entries in all. The order must stay in step with the constructor numbers, because inserting
	 * or dropping one entry shifts every later lookup. Events outside these two runs, such as
	 * EventRingInd or EventToggle3dA2dp, are not listed. A lookup of their ids returns whichever
	 * listed event sits at the same index.
	 */
	static final HSEvent knownHSEvents[] =
	{
		HSEvent.EventInvalid,
		HSEvent.EventPowerOn,
		HSEvent.EventPowerOff,
		HSEvent.EventEnterPairing,
		HSEvent.EventInitateVoiceDial,
		HSEvent.EventLastNumberRedial,
		HSEvent.EventAnswer,
		HSEvent.EventReject,
		HSEvent.EventCancelEnd,
		HSEvent.EventTransferToggle,
		HSEvent.EventToggleMute,
		HSEvent.EventVolumeUp,
		HSEvent.EventVolumeDown,
		HSEvent.EventToggleVolume,
		HSEvent.EventThreeWayReleaseAllHeld,
		HSEvent.EventThreeWayAcceptWaitingReleaseActive,
		HSEvent.EventThreeWayAcceptWaitingHoldActive,
		HSEvent.EventThreeWayAddHeldTo3Way,
		HSEvent.EventThreeWayConnect2Disconnect,
		HSEvent.EventEnableDisableLeds,
		HSEvent.EventResetPairedDeviceList,
		HSEvent.EventEnterDutMode,
		HSEvent.EventPairingFail,
		HSEvent.EventPairingSuccessful,
		HSEvent.EventSCOLinkOpen,
		HSEvent.EventSCOLinkClose,
		HSEvent.EventLowBattery,
		HSEvent.EventEndOfCall,
		HSEvent.EventEstablishSLC,
		HSEvent.EventComplete,
		HSEvent.EventTrickleCharge,
		HSEvent.EventAutoSwitchOff,
		HSEvent.EventFastCharge,
		HSEvent.EventOkBattery,
		HSEvent.EventChargerConnected,
		HSEvent.EventChargerDisconnected,
		HSEvent.EventSLCDisconnected,
		HSEvent.EventBatteryLevelRequest,
		HSEvent.EventLinkLoss,
		HSEvent.EventLimboTimeout,
		HSEvent.EventMuteOn,
		HSEvent.EventMuteOff,
		HSEvent.EventMuteReminder,
		HSEvent.EventResetComplete,
		HSEvent.EventEnterTXContTestMode,
		HSEvent.EventEnterDUTState,
		HSEvent.EventVolumeOrientationNormal,
		HSEvent.EventVolumeOrientationInvert,
		HSEvent.EventNetworkOrServiceNotPresent,
		HSEvent.EventNetworkOrServicePresent,
		HSEvent.EventEnableLEDS,
		HSEvent.EventDisableLEDS,
		HSEvent.EventSLCConnected,
		HSEvent.EventError,
		HSEvent.EventLongTimer,
		HSEvent.EventVLongTimer,
		HSEvent.EventEnablePowerOff,
		HSEvent.EventChargeError,
		HSEvent.EventPlaceIncomingCallOnHold,
		HSEvent.EventAcceptHeldIncomingCall,
		HSEvent.EventRejectHeldIncomingCall,
		HSEvent.EventCancelLedIndication,
		HSEvent.EventCallAnswered,
		HSEvent.EventChargeErrorInIdleState,
		HSEvent.EventReconnectFailed,
		HSEvent.EventGasGauge0,
		HSEvent.EventGasGauge1,
		HSEvent.EventGasGauge2,
		HSEvent.EventGasGauge3,
		HSEvent.EventCheckForAudioTransfer,
		HSEvent.EventEnterDFUMode,
		HSEvent.ToggleAudioMode,
		HSEvent.EventEnterServiceMode,
		HSEvent.EventServiceModeEntered,
		HSEvent.EventAudioMessage1,
		HSEvent.EventAudioMessage2,
		HSEvent.EventAudioMessage3,
		HSEvent.EventAudioMessage4,
		HSEvent.EventCancelHSPIncomingCall,
		HSEvent.EventDialStoredNumber,
		HSEvent.EventCheckForLowBatt,
		HSEvent.EventBattTempOutOfRange,
		HSEvent.EventRestoreDefaults,
		HSEvent.EventChargerGasGauge0,
		HSEvent.EventChargerGasGauge1,
		HSEvent.EventChargerGasGauge2,
		HSEvent.EventChargerGasGauge3,
		HSEvent.EventContinueSlcConnectRequest,
		HSEvent.EventConnectableTimeout,
		HSEvent.EventLastNumberRedial_AG2,
		HSEvent.EventInitateVoiceDial_AG2,
		HSEvent.EventConfirmationAccept,
		HSEvent.EventConfirmationReject,
		HSEvent.EventToggleDebugKeys,
		HSEvent.EventTone1,
		HSEvent.EventTone2,
		HSEvent.EventSelectTTSLanguageMode,
		HSEvent.EventConfirmTTSLanguage,
		HSEvent.EventEnableMultipoint,
		HSEvent.EventDisableMultipoint,
		HSEvent.EventSpare2,
		HSEvent.EventSLCConnectedAfterPowerOn,
		HSEvent.EventResetLEDTimeout,
		HSEvent.EventStartPagingInConnState,
		HSEvent.EventStopPagingInConnState,
		HSEvent.EventMultipointCallWaiting,
		HSEvent.EventRefreshEncryption,
		HSEvent.EventReconnectAudio,
		HSEvent.EventPlayLinkLossTone,
		HSEvent.EventToggleNoiseShield,
		HSEvent.EventNoiseShieldOn,
		HSEvent.EventNoiseShieldOff,
		HSEvent.EventKeyTestInProductionLine,
		HSEvent.EventBootModeMassStorage,
		HSEvent.EventKeyTestInNomalMode,
		HSEvent.EventManualEnterUsbMode,
		HSEvent.EventEstablishSLCbyUser,
		HSEvent.EventSLCLinkLossConnected,
		HSEvent.EventDialProvidedNumber,
		HSEvent.EventDialProvidedNumber_AG2,
		HSEvent.HFP_INIT_CFM,
		HSEvent.HFP_SLC_CONNECT_CFM,
		HSEvent.HFP_SLC_CONNECT_IND,
		HSEvent.HFP_SLC_DISCONNECT_IND,
		HSEvent.HFP_SINK_CFM,
		HSEvent.HFP_AUDIO_CONNECT_CFM,
		HSEvent.HFP_AUDIO_CONNECT_IND,
		HSEvent.HFP_AUDIO_DISCONNECT_IND,
		HSEvent.HFP_SERVICE_IND,
		HSEvent.HFP_CALL_IND,
		HSEvent.HFP_CALL_SETUP_IND,
		HSEvent.HFP_SIGNAL_IND,
		HSEvent.HFP_ROAM_IND,
		HSEvent.HFP_BATTCHG_IND,
		HSEvent.HFP_CALLHELD_IND,
		HSEvent.HFP_RING_IND,
		HSEvent.HFP_IN_BAND_RING_IND,
		HSEvent.HFP_CALLER_ID_ENABLE_CFM,
		HSEvent.HFP_CALLER_ID_IND,
		HSEvent.HFP_CALLER_ID_NAME_IND,
		HSEvent.HFP_ANSWER_CALL_CFM,
		HSEvent.HFP_REJECT_CALL_CFM,
		HSEvent.HFP_TERMINATE_CALL_CFM,
		HSEvent.HFP_CALL_WAITING_ENABLE_CFM,
		HSEvent.HFP_CALL_WAITING_IND,
		HSEvent.HFP_CALL_WAITING_NAME_IND,
		HSEvent.HFP_RELEASE_HELD_REJECT_WAITING_CALL_CFM,
		HSEvent.HFP_RELEASE_ACTIVE_ACCEPT_OTHER_CALL_CFM,
		HSEvent.HFP_RELEASE_SPECIFIED_ACCEPT_OTHER_CALL_CFM,
		HSEvent.HFP_HOLD_ACTIVE_ACCEPT_OTHER_CALL_CFM,
		HSEvent.HFP_REQUEST_PRIVATE_HOLD_OTHER_CALL_CFM,
		HSEvent.HFP_ADD_HELD_CALL_CFM,
		HSEvent.HFP_EXPLICIT_CALL_TRANSFER_CFM,
		HSEvent.HFP_RESPONSE_HOLD_STATUS_CFM,
		HSEvent.HFP_RESPONSE_HOLD_HELD_CFM,
		HSEvent.HFP_RESPONSE_HOLD_ACCEPT_CFM,
		HSEvent.HFP_RESPONSE_HOLD_REJECT_CFM,
		HSEvent.HFP_RESPONSE_HOLD_STATUS_IND,
		HSEvent.HFP_LAST_NUMBER_REDIAL_CFM,
		HSEvent.HFP_DIAL_NUMBER_CFM,
		HSEvent.HFP_DIAL_MEMORY_CFM,
		HSEvent.HFP_VOICE_RECOGNITION_ENABLE_CFM,
		HSEvent.HFP_VOICE_RECOGNITION_IND,
		HSEvent.HFP_HS_BUTTON_PRESS_CFM,
		HSEvent.HFP_SPEAKER_VOLUME_CFM,
		HSEvent.HFP_SPEAKER_VOLUME_IND,
		HSEvent.HFP_MICROPHONE_VOLUME_CFM,
		HSEvent.HFP_MICROPHONE_VOLUME_IND,
		HSEvent.HFP_DISABLE_NREC_CFM,
		HSEvent.HFP_VOICE_TAG_NUMBER_CFM,
		HSEvent.HFP_DTMF_CFM,
		HSEvent.HFP_UNRECOGNISED_AT_CMD_IND,
		HSEvent.HFP_EXTRA_INDICATOR_INDEX_IND,
		HSEvent.HFP_EXTRA_INDICATOR_UPDATE_IND,
		HSEvent.HFP_ENCRYPTION_CHANGE_IND,
		HSEvent.HFP_ENCRYPTION_KEY_REFRESH_IND,
		HSEvent.HFP_SUBSCRIBER_NUMBER_CFM,
		HSEvent.HFP_SUBSCRIBER_NUMBER_IND,
		HSEvent.HFP_CURRENT_CALLS_CFM,
		HSEvent.HFP_CURRENT_CALLS_IND,
		HSEvent.HFP_NETWORK_OPERATOR_IND,
		HSEvent.HFP_NETWORK_OPERATOR_CFM,
		HSEvent.HFP_EXTENDED_ERROR_IND,
		HSEvent.HFP_EXTENDED_ERROR_CFM,
		HSEvent.HFP_CSR_SUPPORTED_FEATURES_CFM,
		HSEvent.HFP_CSR_TXT_IND,
		HSEvent.HFP_CSR_MODIFY_INDICATORS_CFM,
		HSEvent.HFP_CSR_NEW_SMS_IND,
		HSEvent.HFP_CSR_NEW_SMS_NAME_IND,
		HSEvent.HFP_CSR_SMS_CFM,
		HSEvent.HFP_CSR_MODIFY_AG_INDICATORS_IND,
		HSEvent.HFP_CSR_AG_INDICATORS_DISABLE_IND,
		HSEvent.HFP_CSR_AG_REQUEST_BATTERY_IND,
		HSEvent.HFP_CSR_FEATURE_NEGOTIATION_IND,
		HSEvent.HFP_CODEC_NEGOTIATION_IND
	};
	
	/**
	 * Closed set of headset states. The private constructor means only the constants below exist,
	 * so code can compare states with == by reference.
	 */
	public static class HSState extends JBUtils.Enum
	{
		/**
		 * The constructor only stores the display name. The base JBUtils.Enum supplies the m_name
		 * field that it fills.
		 */
		private HSState (String name) {m_name = name;}
		public static final HSState Limbo = new HSState("Limbo");
		public static final HSState Connectable = new HSState("Connectable");
		public static final HSState ConnDiscoverable = new HSState("ConnDiscoverable");
		public static final HSState Connected = new HSState("Connected");
		public static final HSState OutgoingCallEstablish = new HSState("OutgoingCallEstablish");
		public static final HSState IncomingCallEstablish = new HSState("IncomingCallEstablish");
		/**
		 * The name string carries a trailing space, as do those of TestMode, IncomingCallOnHold
		 * and ActiveCallNoSCO. Any comparison or lookup by name must include that space.
		 */
		public static final HSState ActiveCallSCO = new HSState("ActiveCallSCO ");
		public static final HSState TestMode = new HSState("TestMode ");
		public static final HSState ThreeWayCallWaiting = new HSState("ThreeWayCallWaiting");
		public static final HSState ThreeWayCallOnHold = new HSState("ThreeWayCallOnHold");
		public static final HSState ThreeWayMulticall = new HSState("ThreeWayMulticall");
		public static final HSState IncomingCallOnHold = new HSState("IncomingCallOnHold ");
		public static final HSState ActiveCallNoSCO = new HSState("ActiveCallNoSCO ");
		public static final HSState LowBattery = new HSState("LowBattery");
		public static final HSState Charging = new HSState("Charging");
		public static final HSState ChargingComplete = new HSState("ChargingComplete");
		public static final HSState ChargingError = new HSState("ChargingError");
		public static final HSState ConnectablePaging = new HSState("ConnectablePaging");
	}

	/**
	 * Maps a state byte to a state by an explicit chain of tests. Codes 0x00 to 0x11 follow the
	 * declaration order above, for example 0x06 gives ActiveCallSCO and 0x11 gives
	 * ConnectablePaging. Any other value falls through to Limbo, including negative bytes such as
	 * (byte)0xff, which is -1.
	 */
	public static HSState GetHSStateFromCode(byte stateCode)
	{
		// Limbo is the default, so an unknown code returns the same state as 0x00. A caller cannot
		// tell the two cases apart from the result.
		HSState state = HSState.Limbo;
		if(stateCode == 0x00) { state = HSState.Limbo; }
		else if(stateCode == 0x01) { state = HSState.Connectable; }
		else if(stateCode == 0x02) { state = HSState.ConnDiscoverable; }
		else if(stateCode == 0x03) { state = HSState.Connected; }
		else if(stateCode == 0x04) { state = HSState.OutgoingCallEstablish; }
		else if(stateCode == 0x05) { state = HSState.IncomingCallEstablish; }
		else if(stateCode == 0x06) { state = HSState.ActiveCallSCO; }
		else if(stateCode == 0x07) { state = HSState.TestMode; }
		else if(stateCode == 0x08) { state = HSState.ThreeWayCallWaiting; }
		else if(stateCode == 0x09) { state = HSState.ThreeWayCallOnHold; }
		else if(stateCode == 0x0a) { state = HSState.ThreeWayMulticall; }
		else if(stateCode == 0x0b) { state = HSState.IncomingCallOnHold; }
		else if(stateCode == 0x0c) { state = HSState.ActiveCallNoSCO; }
		else if(stateCode == 0x0d) { state = HSState.LowBattery; }
		else if(stateCode == 0x0e) { state = HSState.Charging; }
		else if(stateCode == 0x0f) { state = HSState.ChargingComplete; }
		else if(stateCode == 0x10) { state = HSState.ChargingError; }
		else if(stateCode == 0x11) { state = HSState.ConnectablePaging; }
		return state;
	}
	
	/**
	 * Closed set of persistent-store keys. GetPsKeyAddressNumbytes matches these instances by
	 * reference, so they must not be recreated elsewhere.
	 */
	public static class PsKey extends JBUtils.Enum
	{
		private PsKey (String name) {m_name = name;}
		public static final PsKey DEVICE_NAME = new PsKey("DEVICE_NAME");
		public static final PsKey BDADDR = new PsKey("BDADDR");
		public static final PsKey DSP0 = new PsKey("DSP0");
		public static final PsKey DSP3 = new PsKey("DSP3");
		public static final PsKey DSP4 = new PsKey("DSP4");
		public static final PsKey DSP6 = new PsKey("DSP6");
		public static final PsKey DSP8 = new PsKey("DSP8");
		public static final PsKey DSP20 = new PsKey("DSP20");
		public static final PsKey USR0 = new PsKey("USR0");
		public static final PsKey USR8 = new PsKey("USR8");
		public static final PsKey USR15 = new PsKey("USR15");
		public static final PsKey USR16 = new PsKey("USR16");
		public static final PsKey USR30 = new PsKey("USR30");
		public static final PsKey USR33 = new PsKey("USR33");
		public static final PsKey USR34 = new PsKey("USR34");
		public static final PsKey USR35 = new PsKey("USR35");
		public static final PsKey USR37 = new PsKey("USR37");
		public static final PsKey USR41 = new PsKey("USR41");
		public static final PsKey USR42 = new PsKey("USR42");
		public static final PsKey USR43 = new PsKey("USR43");
		public static final PsKey USR44 = new PsKey("USR44");
		public static final PsKey USR45 = new PsKey("USR45");
		public static final PsKey USR46 = new PsKey("USR46");
		public static final PsKey USR47 = new PsKey("USR47");
		public static final PsKey USR48 = new PsKey("USR48");
		public static final PsKey USR49 = new PsKey("USR49");
	}
	
	/**
	 * Returns a new two-element array holding {address, byte count} for the key, chosen by a
	 * reference-equality chain. For example, DEVICE_NAME gives {0x108, 0x28}, which is {264, 40}.
	 * USR42 to USR49 sit at consecutive addresses 0x2b4 to 0x2bb, each 0x56 (86) bytes long. The
	 * hsVersion argument does not affect the result.
	 */
	public static int[]	GetPsKeyAddressNumbytes(String hsVersion, PsKey key)
	{
		// The -1 values remain in the result when the key matches no branch.
		int addr = -1;
		int numBytes = -1;
		// found starts true and is never changed, so the null branch of the return never runs.
		boolean found = true;
		// Tests use == rather than equals(), which works because each PsKey constant is a single
		// shared instance. A null key matches no branch and does not throw here.
		if(key == PsKey.DEVICE_NAME) { addr = 0x108; numBytes = 0x28; }
		else if(key == PsKey.BDADDR) { addr = 0x1; numBytes = 0x08; }
		else if(key == PsKey.DSP0) { addr = 0x2258; numBytes = 0x02; }
		else if(key == PsKey.DSP3) { addr = 0x225b; numBytes = 0x02; }
		else if(key == PsKey.DSP4) { addr = 0x225c; numBytes = 0x04; }
		else if(key == PsKey.DSP6) { addr = 0x225e; numBytes = 0x08; }
		else if(key == PsKey.DSP8) { addr = 0x2260; numBytes = 0x02; }
		else if(key == PsKey.DSP20) { addr = 0x226c; numBytes = 0x08; }
		else if(key == PsKey.USR0) { addr = 0x28a; numBytes = 0x12; }
		else if(key == PsKey.USR8) { addr = 0x292; numBytes = 0x0c; }
		else if(key == PsKey.USR15) { addr = 0x299; numBytes = 0x0c; }
		else if(key == PsKey.USR16) { addr = 0x29a; numBytes = 0x40; }
		else if(key == PsKey.USR30) { addr = 0x2a8; numBytes = 0x02; }
		else if(key == PsKey.USR33) { addr = 0x2ab; numBytes = 0x10; }
		else if(key == PsKey.USR34) { addr = 0x2ac; numBytes = 0x02; }
		else if(key == PsKey.USR35) { addr = 0x2ad; numBytes = 0x16; }
		else if(key == PsKey.USR37) { addr = 0x2af; numBytes = 0x04; }
		else if(key == PsKey.USR41) { addr = 0x2b3; numBytes = 0x04; }
		else if(key == PsKey.USR42) { addr = 0x2b4; numBytes = 0x56; }
		else if(key == PsKey.USR43) { addr = 0x2b5; numBytes = 0x56; }
		else if(key == PsKey.USR44) { addr = 0x2b6; numBytes = 0x56; }
		else if(key == PsKey.USR45) { addr = 0x2b7; numBytes = 0x56; }
		else if(key == PsKey.USR46) { addr = 0x2b8; numBytes = 0x56; }
		else if(key == PsKey.USR47) { addr = 0x2b9; numBytes = 0x56; }
		else if(key == PsKey.USR48) { addr = 0x2ba; numBytes = 0x56; }
		else if(key == PsKey.USR49) { addr = 0x2bb; numBytes = 0x56; }
		// Always returns an array. A key matching no branch, such as null, yields {-1, -1}, so
		// callers should check for -1 rather than for null.
		return ((found == false) ? null : (new int[] {addr, numBytes}));
	}
	
	/**
	 * Selects the alternate id scheme. It changes the results of GetHSEventID,
	 * GetOrdinalFromEventId and the ordinals of five events in HSEvent.ordinal(). Changing it
	 * between an id lookup and its reverse lookup can make the two disagree.
	 */
	public static boolean isUsing2010SDK = false;

	/**
	 * Builds an event's id. Fixed ids for HFP_RING_IND (flag only) and the three 3dA2dp events
	 * come first. Otherwise the id is the ordinal's offset into the 0x6000 or 0x6e00 block. A null
	 * event passes the == tests and then throws NullPointerException at the first ordinal() call.
	 */
	public static int GetHSEventID(String hsVersion, HSEvent event)
	{
		// -1 marks "no special case yet". It is also what the method returns if the ordinal lies
		// in neither range.
		int id = -1;
		// Without the flag, HFP_RING_IND keeps -1 here and takes the range path below. Its ordinal
		// 135 is past 119, so it gets 0x6e00 + 15 = 0x6e0f. With the flag it gets 0x5a0c. The
		// 3dA2dp cases are needed because ordinals 169 to 171 would otherwise land in the HFP
		// block: 169 would give 0x6e00 + 49 = 0x6e31. Without the flag, the fixed 0x60a9 equals
		// 0x6000 + 169. With the flag, the fixed 0x60bc equals 0x6000 + 188.
		if(event == HSEvent.HFP_RING_IND) { if(isUsing2010SDK) { id = 0x5a0c; } }
		else if(event == HSEvent.EventToggle3dA2dp) { id = isUsing2010SDK ? 0x60bc : 0x60a9; }
		else if(event == HSEvent.Event3dA2dpOn) { id = isUsing2010SDK ? 0x60bd : 0x60aa; }
		else if(event == HSEvent.Event3dA2dpOff) { id = isUsing2010SDK ? 0x60be : 0x60ab; }
		// Only events not given a fixed id above reach the range mapping.
		if(id == -1)
		{
			// The upper bound comes from the overridden ordinal(), so it moves with the flag. With
			// the flag, EventDialProvidedNumber_AG2 reports 185, so this first range covers
			// ordinals 0 to 185. That includes HFP events 120 to 185, which then get 0x6000-based
			// ids. Without the flag the first range ends at 119. The branches are tested in this
			// order, so with the flag an ordinal in 120 to 185 never reaches the 0x6e00 branch.
			if(event.ordinal() >= HSEvent.EventInvalid.ordinal() && event.ordinal() <= HSEvent.EventDialProvidedNumber_AG2.ordinal())
			{
				// EventInvalid's ordinal is 0, so the id is 0x6000 plus the ordinal. For example,
				// ordinal 24 gives 0x6018. With the flag, HFP_INIT_CFM (120) gives 0x6078, and
				// EventNoiseShieldOn, reporting 175, gives 0x60af.
				id = 0x6000 + (event.ordinal() - HSEvent.EventInvalid.ordinal());
			}
			else if(event.ordinal() >= HSEvent.HFP_INIT_CFM.ordinal() && event.ordinal() <= HSEvent.HFP_CODEC_NEGOTIATION_IND.ordinal())
			{
				// The offset is counted from HFP_INIT_CFM's 120. Without the flag, HFP_CALL_IND
				// (129) gives 0x6e00 + 9 = 0x6e09. With the flag, only ordinals 186 to 194 get
				// here, so 186 gives 0x6e42 either way.
				id = 0x6e00 + (event.ordinal() - HSEvent.HFP_INIT_CFM.ordinal());
			}
		}
		// Ordinals 0 to 194 all fall in one of the two ranges. -1 therefore comes back only for an
		// event reporting an ordinal outside 0 to 194.
		return id;
	}	
	
	/**
	 * Inverse of the range mapping in GetHSEventID, giving an index into knownHSEvents. Each test
	 * checks that all bits of a mask are set, not that the id lies inside a block, so larger ids
	 * match too. 0x6100 gives 256, and 0x7fff gives 120 + 0x11ff = 4727; both are past the table.
	 * The 0x5a00 block is tested last and only with the flag. 0x5a0c fails both earlier masks
	 * (0x5a0c & 0x6000 = 0x4000) and, with the flag, gives HFP_RING_IND's 135. An id matching no mask gives
	 * EventInvalid's ordinal.
	 */
	public static int GetOrdinalFromEventId(int eventId)
	{
		 // the 0x6e00 range also matches the 0x6000 mask, so it is tested first
		 int ordinal =  ((eventId & 0x6e00) == 0x6e00) ? (HSEvent.HFP_INIT_CFM.ordinal() + (eventId - 0x6e00)) :
		 				((eventId & 0x6000) == 0x6000) ? (eventId - 0x6000) :
		 				((isUsing2010SDK == true) && (eventId == 0x5a0c)) ? HSEvent.HFP_RING_IND.ordinal() :
		 				((isUsing2010SDK == true) && ((eventId & 0x5a00) == 0x5a00)) ? (HSEvent.HFP_INIT_CFM.ordinal() + (eventId - 0x5a00)) :
						HSEvent.EventInvalid.ordinal();
		 // The result can be negative or well past 194, so callers must check it before indexing
		 // knownHSEvents. The separate 0x5a0c test is needed because the 0x5a00 formula alone
		 // would give 120 + 0x0c = 132 rather than 135. With the flag, 0x5a0f also gives 135: it
		 // fails the first two masks (0x5a0f & 0x6e00 = 0x4a00) and then gives 120 + 15.
		 return (ordinal);
	}
	
	/**
	 * Turns an id from the device into an event through GetOrdinalFromEventId and the
	 * knownHSEvents table. Any id that does not resolve to a table index gives EventInvalid.
	 * Because the result is the table entry, an event that shares an ordinal comes back as the
	 * listed one. For example, EventRingInd's id (ordinal 107) returns EventReconnectAudio.
	 */
	public static HSEvent GetHSEventFromID(String hsVersion, short event)
	{
		// EventInvalid is returned both for too-large indices and after a caught exception.
		HSEvent evt = HSEvent.EventInvalid;
		// The try block exists for negative indices, which the length test below lets through.
		try
		{
			// The short widens to int with sign extension. A value of -1 becomes 0xffffffff,
			// matches the 0x6e00 mask, and yields 120 + (-1 - 0x6e00) = -28041.
			int index = GetOrdinalFromEventId(event);
			// Only the upper bound is checked here. An index at or past 195, for example 256 from
			// 0x6100, silently leaves EventInvalid. A negative index such as -28041 passes this
			// test and throws when the array is read.
			if (index < knownHSEvents.length)
			{
				// Reading the array at a negative index throws ArrayIndexOutOfBoundsException,
				// which is a subclass of the caught IndexOutOfBoundsException.
				evt = knownHSEvents[index];
			}
		}
		catch (IndexOutOfBoundsException iobe)
		{
			// The failure is logged and evt keeps EventInvalid, so the caller never sees the
			// exception.
			Log.e("Pridarix", "GetHSEventFromID >>> IndexOutOfBoundsException: " + iobe.getMessage());
		}
		return (evt);
	}
	
	/**
	 * Event constants, each with a fixed ordinal and a name. The ordinal both indexes
	 * knownHSEvents and sets the event id. Several constants share ordinals: EventRingInd shares
	 * 107 with EventReconnectAudio, and EventPlayButtonLongPressTone shares 94 with EventTone1.
	 * Events that share an ordinal map to the same id.
	 */
	public static class HSEvent extends JBUtils.OrdinalEnum
	{
		/**
		 * The constructor is private, so only the constants below exist. GetHSEventID and
		 * ordinal() compare events with == and rely on this.
		 */
		private HSEvent (int ordinal, String name)
		{
			m_ordinal = ordinal;
			m_name = name;
		}
		
		/**
		 * Passes an empty version string, which GetHSEventID ignores. The id depends on
		 * isUsing2010SDK at the moment of the call, not at construction.
		 */
		public int id()
		{
			return (JBDeviceIds.GetHSEventID("", this));
		}
		/**
		 * Returns a different ordinal for five events while the flag is set, and the base ordinal
		 * in every other case. These values feed both the id arithmetic and the range bounds in
		 * GetHSEventID.
		 */
		public int ordinal()
		{
			// With the flag this event reports 100, the same as EventSpare2, so both get id
			// 0x6064.
			if ((isUsing2010SDK == true) && (this == EventEstablishSLCbyUser)) { return 100; } // special case for EventEstablishSLCbyUser
			// 175 and 176 are also the constructor ordinals of HFP_ENCRYPTION_KEY_REFRESH_IND and
			// HFP_SUBSCRIBER_NUMBER_CFM. Under the flag these two events therefore get 0x60af and
			// 0x60b0.
			if ((isUsing2010SDK == true) && (this == EventNoiseShieldOn)) { return 175; } // special case for EventNoiseShieldOn
			if ((isUsing2010SDK == true) && (this == EventNoiseShieldOff)) { return 176; } // special case for EventNoiseShieldOff

			// The 185 returned for EventDialProvidedNumber_AG2 is also the upper bound of the
			// first range in GetHSEventID. So these two overrides stretch that range from 119 to
			// 185 whenever the flag is set.
			if ((isUsing2010SDK == true) && (this == EventDialProvidedNumber)) { return 184; } // special case for EventDialProvidedNumber
			if ((isUsing2010SDK == true) && (this == EventDialProvidedNumber_AG2)) { return 185; } // special case for EventDialProvidedNumber_AG2
			// Without the flag, or for any other event, the base class decides the ordinal. None
			// of the overrides above apply then.
			return super.ordinal();
		}

		/**
		 * Ordinals 0 to 119 run without gaps in declaration order, matching the first 120 entries
		 * of knownHSEvents. Without the flag they map to ids 0x6000 to 0x6077.
		 */
		public static final HSEvent EventInvalid = new HSEvent(0, "EventInvalid");
		public static final HSEvent EventPowerOn = new HSEvent(1, "EventPowerOn");
		public static final HSEvent EventPowerOff = new HSEvent(2, "EventPowerOff");
		public static final HSEvent EventEnterPairing = new HSEvent(3, "EventEnterPairing");
		public static final HSEvent EventInitateVoiceDial = new HSEvent(4, "EventInitateVoiceDial");
		public static final HSEvent EventLastNumberRedial = new HSEvent(5, "EventLastNumberRedial");
		public static final HSEvent EventAnswer = new HSEvent(6, "EventAnswer");
		public static final HSEvent EventReject = new HSEvent(7, "EventReject");
		public static final HSEvent EventCancelEnd = new HSEvent(8, "EventCancelEnd");
		public static final HSEvent EventTransferToggle = new HSEvent(9, "EventTransferToggle");
		public static final HSEvent EventToggleMute = new HSEvent(10, "EventToggleMute");
		public static final HSEvent EventVolumeUp = new HSEvent(11, "EventVolumeUp");
		public static final HSEvent EventVolumeDown = new HSEvent(12, "EventVolumeDown");
		public static final HSEvent EventToggleVolume = new HSEvent(13, "EventToggleVolume");
		public static final HSEvent EventThreeWayReleaseAllHeld = new HSEvent(14, "EventThreeWayReleaseAllHeld");
		public static final HSEvent EventThreeWayAcceptWaitingReleaseActive = new HSEvent(15, "EventThreeWayAcceptWaitingReleaseActive");
		public static final HSEvent EventThreeWayAcceptWaitingHoldActive = new HSEvent(16, "EventThreeWayAcceptWaitingHoldActive");
		public static final HSEvent EventThreeWayAddHeldTo3Way = new HSEvent(17, "EventThreeWayAddHeldTo3Way");
		public static final HSEvent EventThreeWayConnect2Disconnect = new HSEvent(18, "EventThreeWayConnect2Disconnect");
		public static final HSEvent EventEnableDisableLeds = new HSEvent(19, "EventEnableDisableLeds");		
		public static final HSEvent EventResetPairedDeviceList = new HSEvent(20, "EventResetPairedDeviceList");
		public static final HSEvent EventEnterDutMode = new HSEvent(21, "EventEnterDutMode");
		public static final HSEvent EventPairingFail = new HSEvent(22, "EventPairingFail");
		public static final HSEvent EventPairingSuccessful = new HSEvent(23, "EventPairingSuccessful");
		public static final HSEvent EventSCOLinkOpen = new HSEvent(24, "EventSCOLinkOpen");
		public static final HSEvent EventSCOLinkClose = new HSEvent(25, "EventSCOLinkClose");
		public static final HSEvent EventLowBattery = new HSEvent(26, "EventLowBattery");
		public static final HSEvent EventEndOfCall = new HSEvent(27, "EventEndOfCall");
		public static final HSEvent EventEstablishSLC = new HSEvent(28, "EventEstablishSLC");
		public static final HSEvent EventComplete = new HSEvent(29, "EventComplete");
		public static final HSEvent EventTrickleCharge = new HSEvent(30, "EventTrickleCharge");
		public static final HSEvent EventAutoSwitchOff = new HSEvent(31, "EventAutoSwitchOff");
		public static final HSEvent EventFastCharge = new HSEvent(32, "EventFastCharge");
		public static final HSEvent EventOkBattery = new HSEvent(33, "EventOkBattery");
		public static final HSEvent EventChargerConnected = new HSEvent(34, "EventChargerConnected");
		public static final HSEvent EventChargerDisconnected = new HSEvent(35, "EventChargerDisconnected");
		public static final HSEvent EventSLCDisconnected = new HSEvent(36, "EventSLCDisconnected");
		public static final HSEvent EventBatteryLevelRequest = new HSEvent(37, "EventBatteryLevelRequest");
		public static final HSEvent EventLinkLoss = new HSEvent(38, "EventLinkLoss");
		public static final HSEvent EventLimboTimeout = new HSEvent(39, "EventLimboTimeout");
		public static final HSEvent EventMuteOn = new HSEvent(40, "EventMuteOn");
		public static final HSEvent EventMuteOff = new HSEvent(41, "EventMuteOff");
		public static final HSEvent EventMuteReminder = new HSEvent(42, "EventMuteReminder");
		public static final HSEvent EventResetComplete = new HSEvent(43, "EventResetComplete");
		public static final HSEvent EventEnterTXContTestMode = new HSEvent(44, "EventEnterTXContTestMode");
		public static final HSEvent EventEnterDUTState = new HSEvent(45, "EventEnterDUTState");
		public static final HSEvent EventVolumeOrientationNormal = new HSEvent(46, "EventVolumeOrientationNormal");
		public static final HSEvent EventVolumeOrientationInvert = new HSEvent(47, "EventVolumeOrientationInvert");
		public static final HSEvent EventNetworkOrServiceNotPresent = new HSEvent(48, "EventNetworkOrServiceNotPresent");
		public static final HSEvent EventNetworkOrServicePresent = new HSEvent(49, "EventNetworkOrServicePresent");
		public static final HSEvent EventEnableLEDS = new HSEvent(50, "EventEnableLEDS");
		public static final HSEvent EventDisableLEDS = new HSEvent(51, "EventDisableLEDS");
		public static final HSEvent EventSLCConnected = new HSEvent(52, "EventSLCConnected");
		public static final HSEvent EventError = new HSEvent(53, "EventError");
		public static final HSEvent EventLongTimer = new HSEvent(54, "EventLongTimer");
		public static final HSEvent EventVLongTimer = new HSEvent(55, "EventVLongTimer");
		public static final HSEvent EventEnablePowerOff = new HSEvent(56, "EventEnablePowerOff");
		public static final HSEvent EventChargeError = new HSEvent(57, "EventChargeError");
		public static final HSEvent EventPlaceIncomingCallOnHold = new HSEvent(58, "EventPlaceIncomingCallOnHold");
		public static final HSEvent EventAcceptHeldIncomingCall = new HSEvent(59, "EventAcceptHeldIncomingCall");
		public static final HSEvent EventRejectHeldIncomingCall = new HSEvent(60, "EventRejectHeldIncomingCall");
		public static final HSEvent EventCancelLedIndication = new HSEvent(61, "EventCancelLedIndication");
		public static final HSEvent EventCallAnswered = new HSEvent(62, "EventCallAnswered");
		public static final HSEvent EventChargeErrorInIdleState = new HSEvent(63, "EventChargeErrorInIdleState");
		public static final HSEvent EventReconnectFailed = new HSEvent(64, "EventReconnectFailed");
		public static final HSEvent EventGasGauge0 = new HSEvent(65, "EventGasGauge0");
		public static final HSEvent EventGasGauge1 = new HSEvent(66, "EventGasGauge1");
		public static final HSEvent EventGasGauge2 = new HSEvent(67, "EventGasGauge2");	
		public static final HSEvent EventGasGauge3 = new HSEvent(68, "EventGasGauge3");	
		public static final HSEvent EventCheckForAudioTransfer = new HSEvent(69, "EventCheckForAudioTransfer");
		public static final HSEvent EventEnterDFUMode = new HSEvent(70, "EventEnterDFUMode");
		public static final HSEvent ToggleAudioMode = new HSEvent(71, "ToggleAudioMode");
		public static final HSEvent EventEnterServiceMode = new HSEvent(72, "EventEnterServiceMode");
		public static final HSEvent EventServiceModeEntered = new HSEvent(73, "EventServiceModeEntered");
		public static final HSEvent EventAudioMessage1 = new HSEvent(74, "EventAudioMessage1");
		public static final HSEvent EventAudioMessage2 = new HSEvent(75, "EventAudioMessage2");
		public static final HSEvent EventAudioMessage3 = new HSEvent(76, "EventAudioMessage3");
		public static final HSEvent EventAudioMessage4 = new HSEvent(77, "EventAudioMessage4");
		public static final HSEvent EventCancelHSPIncomingCall = new HSEvent(78, "EventCancelHSPIncomingCall");
		public static final HSEvent EventDialStoredNumber = new HSEvent(79, "EventDialStoredNumber");
		public static final HSEvent EventCheckForLowBatt = new HSEvent(80, "EventCheckForLowBatt");
		public static final HSEvent EventBattTempOutOfRange = new HSEvent(81, "EventBattTempOutOfRange");
		public static final HSEvent EventRestoreDefaults = new HSEvent(82, "EventRestoreDefaults");
		public static final HSEvent EventChargerGasGauge0 = new HSEvent(83, "EventChargerGasGauge0");
		public static final HSEvent EventChargerGasGauge1 = new HSEvent(84, "EventChargerGasGauge1");
		public static final HSEvent EventChargerGasGauge2 = new HSEvent(85, "EventChargerGasGauge2");
		public static final HSEvent EventChargerGasGauge3 = new HSEvent(86, "EventChargerGasGauge3");
		public static final HSEvent EventContinueSlcConnectRequest = new HSEvent(87, "EventContinueSlcConnectRequest");
		public static final HSEvent EventConnectableTimeout = new HSEvent(88, "EventConnectableTimeout");
		public static final HSEvent EventLastNumberRedial_AG2 = new HSEvent(89, "EventLastNumberRedial_AG2");
		public static final HSEvent EventInitateVoiceDial_AG2 = new HSEvent(90, "EventInitateVoiceDial_AG2");
		public static final HSEvent EventConfirmationAccept = new HSEvent(91, "EventConfirmationAccept");
		public static final HSEvent EventConfirmationReject = new HSEvent(92, "EventConfirmationReject");
		public static final HSEvent EventToggleDebugKeys = new HSEvent(93, "EventToggleDebugKeys");
		public static final HSEvent EventTone1 = new HSEvent(94, "EventTone1");
		public static final HSEvent EventTone2 = new HSEvent(95, "EventTone2");
		public static final HSEvent EventSelectTTSLanguageMode = new HSEvent(96, "EventSelectTTSLanguageMode");
		public static final HSEvent EventConfirmTTSLanguage = new HSEvent(97, "EventConfirmTTSLanguage");
		public static final HSEvent EventEnableMultipoint = new HSEvent(98, "EventEnableMultipoint");
		public static final HSEvent EventDisableMultipoint = new HSEvent(99, "EventDisableMultipoint");
		public static final HSEvent EventSpare2 = new HSEvent(100, "EventSpare2");
		public static final HSEvent EventSLCConnectedAfterPowerOn = new HSEvent(101, "EventSLCConnectedAfterPowerOn");
		public static final HSEvent EventResetLEDTimeout = new HSEvent(102, "EventResetLEDTimeout");
		public static final HSEvent EventStartPagingInConnState = new HSEvent(103, "EventStartPagingInConnState");
		public static final HSEvent EventStopPagingInConnState = new HSEvent(104, "EventStopPagingInConnState");
		public static final HSEvent EventMultipointCallWaiting = new HSEvent(105, "EventMultipointCallWaiting");
		public static final HSEvent EventRefreshEncryption = new HSEvent(106, "EventRefreshEncryption");
		public static final HSEvent EventReconnectAudio = new HSEvent(107, "EventReconnectAudio");
		public static final HSEvent EventPlayLinkLossTone = new HSEvent(108, "EventPlayLinkLossTone");
		public static final HSEvent EventToggleNoiseShield = new HSEvent(109, "EventToggleNoiseShield");
		public static final HSEvent EventNoiseShieldOn = new HSEvent(110, "EventNoiseShieldOn");
		public static final HSEvent EventNoiseShieldOff = new HSEvent(111, "EventNoiseShieldOff");
		public static final HSEvent EventKeyTestInProductionLine = new HSEvent(112, "EventKeyTestInProductionLine");
		public static final HSEvent EventBootModeMassStorage = new HSEvent(113, "EventBootModeMassStorage");
		public static final HSEvent EventKeyTestInNomalMode = new HSEvent(114, "EventKeyTestInNomalMode");
		public static final HSEvent EventManualEnterUsbMode = new HSEvent(115, "EventManualEnterUsbMode");
		public static final HSEvent EventEstablishSLCbyUser = new HSEvent(116, "EventEstablishSLCbyUser");
		public static final HSEvent EventSLCLinkLossConnected = new HSEvent(117, "EventSLCLinkLossConnected");
		public static final HSEvent EventDialProvidedNumber = new HSEvent(118, "EventDialProvidedNumber");
		public static final HSEvent EventDialProvidedNumber_AG2 = new HSEvent(119, "EventDialProvidedNumber_AG2");

		/**
		 * These three reuse ordinals 169 to 171, which belong to HFP_VOICE_TAG_NUMBER_CFM,
		 * HFP_DTMF_CFM and HFP_UNRECOGNISED_AT_CMD_IND. GetHSEventID gives them fixed ids instead
		 * of computing from the ordinal. The reverse lookup of 0x60a9 gives index 169, the HFP
		 * entry.
		 */
		public static final HSEvent EventToggle3dA2dp = new HSEvent(169, "EventToggle3dA2dp");
		public static final HSEvent Event3dA2dpOn = new HSEvent(170, "Event3dA2dpOn");
		public static final HSEvent Event3dA2dpOff = new HSEvent(171, "Event3dA2dpOff");
		/**
		 * 157 and 158 are shared with HFP_RESPONSE_HOLD_STATUS_IND and HFP_LAST_NUMBER_REDIAL_CFM.
		 * Without the flag, EventAvrcpPlay gets 0x6e00 + 37 = 0x6e25, and with it 0x6000 + 157 =
		 * 0x609d.
		 */
		public static final HSEvent EventAvrcpPlay = new HSEvent(157, "EventAvrcpPlay");
		public static final HSEvent EventAvrcpPause = new HSEvent(158, "EventAvrcpPause");
		/**
		 * Same ordinal as EventReconnectAudio, so both get id 0x606b in either mode.
		 */
		public static final HSEvent EventRingInd = new HSEvent(107, "EventRingInd");
		/**
		 * 186 is past 185, so this event gets 0x6e00 + 66 = 0x6e42 with or without the flag. That
		 * is also HFP_CSR_MODIFY_INDICATORS_CFM's id.
		 */
		public static final HSEvent EventAudioSwitch = new HSEvent(186, "EventAudioSwitch"); 
		/**
		 * Shares 155 with HFP_RESPONSE_HOLD_ACCEPT_CFM and always gets the same id as that event.
		 */
		public static final HSEvent EventA2dpStartStreamAwaitingSuspendTimeout = new HSEvent(155, "EventA2dpStartStreamAwaitingSuspendTimeout");
		/**
		 * 110 is EventNoiseShieldOn's constructor number. Under the flag, EventNoiseShieldOn
		 * reports 175 instead, while this event stays at 110 and keeps id 0x606e.
		 */
		public static final HSEvent EventA2DPVolumeCycleControl = new HSEvent(110, "EventA2DPVolumeCycleControl");
		/**
		 * Shares 94 with EventTone1, so both map to 0x605e.
		 */
		public static final HSEvent EventPlayButtonLongPressTone = new HSEvent(94, "EventPlayButtonLongPressTone");

		/**
		 * HFP ordinals 120 to 194 run without gaps, matching knownHSEvents entries 120 to 194.
		 * Without the flag they map to ids 0x6e00 to 0x6e4a, offset from this first one.
		 */
		public static final HSEvent HFP_INIT_CFM = new HSEvent(120, "HFP_INIT_CFM");
		public static final HSEvent HFP_SLC_CONNECT_CFM = new HSEvent(121, "HFP_SLC_CONNECT_CFM");
		public static final HSEvent HFP_SLC_CONNECT_IND = new HSEvent(122, "HFP_SLC_CONNECT_IND");
		public static final HSEvent HFP_SLC_DISCONNECT_IND = new HSEvent(123, "HFP_SLC_DISCONNECT_IND");
		public static final HSEvent HFP_SINK_CFM = new HSEvent(124, "HFP_SINK_CFM");
		public static final HSEvent HFP_AUDIO_CONNECT_CFM = new HSEvent(125, "HFP_AUDIO_CONNECT_CFM");
		public static final HSEvent HFP_AUDIO_CONNECT_IND = new HSEvent(126, "HFP_AUDIO_CONNECT_IND");
		public static final HSEvent HFP_AUDIO_DISCONNECT_IND = new HSEvent(127, "HFP_AUDIO_DISCONNECT_IND");
		public static final HSEvent HFP_SERVICE_IND = new HSEvent(128, "HFP_SERVICE_IND");
		public static final HSEvent HFP_CALL_IND = new HSEvent(129, "HFP_CALL_IND");
		public static final HSEvent HFP_CALL_SETUP_IND = new HSEvent(130, "HFP_CALL_SETUP_IND");
		public static final HSEvent HFP_SIGNAL_IND = new HSEvent(131, "HFP_SIGNAL_IND");
		public static final HSEvent HFP_ROAM_IND = new HSEvent(132, "HFP_ROAM_IND");
		public static final HSEvent HFP_BATTCHG_IND = new HSEvent(133, "HFP_BATTCHG_IND");
		public static final HSEvent HFP_CALLHELD_IND = new HSEvent(134, "HFP_CALLHELD_IND");
		/**
		 * Without the flag this event takes the range path and gets 0x6e0f. With the flag it has
		 * the fixed id 0x5a0c, which GetOrdinalFromEventId maps back to 135.
		 */
		public static final HSEvent HFP_RING_IND = new HSEvent(135, "HFP_RING_IND");
		public static final HSEvent HFP_IN_BAND_RING_IND = new HSEvent(136, "HFP_IN_BAND_RING_IND");
		public static final HSEvent HFP_CALLER_ID_ENABLE_CFM = new HSEvent(137, "HFP_CALLER_ID_ENABLE_CFM");
		public static final HSEvent HFP_CALLER_ID_IND = new HSEvent(138, "HFP_CALLER_ID_IND");
		public static final HSEvent HFP_CALLER_ID_NAME_IND = new HSEvent(139, "HFP_CALLER_ID_NAME_IND");
		public static final HSEvent HFP_ANSWER_CALL_CFM = new HSEvent(140, "HFP_ANSWER_CALL_CFM");
		public static final HSEvent HFP_REJECT_CALL_CFM = new HSEvent(141, "HFP_REJECT_CALL_CFM");
		public static final HSEvent HFP_TERMINATE_CALL_CFM = new HSEvent(142, "HFP_TERMINATE_CALL_CFM");
		public static final HSEvent HFP_CALL_WAITING_ENABLE_CFM = new HSEvent(143, "HFP_CALL_WAITING_ENABLE_CFM");
		public static final HSEvent HFP_CALL_WAITING_IND = new HSEvent(144, "HFP_CALL_WAITING_IND");
		public static final HSEvent HFP_CALL_WAITING_NAME_IND = new HSEvent(145, "HFP_CALL_WAITING_NAME_IND");
		public static final HSEvent HFP_RELEASE_HELD_REJECT_WAITING_CALL_CFM = new HSEvent(146, "HFP_RELEASE_HELD_REJECT_WAITING_CALL_CFM");
		public static final HSEvent HFP_RELEASE_ACTIVE_ACCEPT_OTHER_CALL_CFM = new HSEvent(147, "HFP_RELEASE_ACTIVE_ACCEPT_OTHER_CALL_CFM");
		public static final HSEvent HFP_RELEASE_SPECIFIED_ACCEPT_OTHER_CALL_CFM = new HSEvent(148, "HFP_RELEASE_SPECIFIED_ACCEPT_OTHER_CALL_CFM");
		public static final HSEvent HFP_HOLD_ACTIVE_ACCEPT_OTHER_CALL_CFM = new HSEvent(149, "HFP_HOLD_ACTIVE_ACCEPT_OTHER_CALL_CFM");
		public static final HSEvent HFP_REQUEST_PRIVATE_HOLD_OTHER_CALL_CFM = new HSEvent(150, "HFP_REQUEST_PRIVATE_HOLD_OTHER_CALL_CFM");
		public static final HSEvent HFP_ADD_HELD_CALL_CFM = new HSEvent(151, "HFP_ADD_HELD_CALL_CFM");
		public static final HSEvent HFP_EXPLICIT_CALL_TRANSFER_CFM = new HSEvent(152, "HFP_EXPLICIT_CALL_TRANSFER_CFM");
		public static final HSEvent HFP_RESPONSE_HOLD_STATUS_CFM = new HSEvent(153, "HFP_RESPONSE_HOLD_STATUS_CFM");
		public static final HSEvent HFP_RESPONSE_HOLD_HELD_CFM = new HSEvent(154, "HFP_RESPONSE_HOLD_HELD_CFM");
		public static final HSEvent HFP_RESPONSE_HOLD_ACCEPT_CFM = new HSEvent(155, "HFP_RESPONSE_HOLD_ACCEPT_CFM");
		public static final HSEvent HFP_RESPONSE_HOLD_REJECT_CFM = new HSEvent(156, "HFP_RESPONSE_HOLD_REJECT_CFM");
		public static final HSEvent HFP_RESPONSE_HOLD_STATUS_IND = new HSEvent(157, "HFP_RESPONSE_HOLD_STATUS_IND");
		public static final HSEvent HFP_LAST_NUMBER_REDIAL_CFM = new HSEvent(158, "HFP_LAST_NUMBER_REDIAL_CFM");
		public static final HSEvent HFP_DIAL_NUMBER_CFM = new HSEvent(159, "HFP_DIAL_NUMBER_CFM");
		public static final HSEvent HFP_DIAL_MEMORY_CFM = new HSEvent(160, "HFP_DIAL_MEMORY_CFM");
		public static final HSEvent HFP_VOICE_RECOGNITION_ENABLE_CFM = new HSEvent(161, "HFP_VOICE_RECOGNITION_ENABLE_CFM");
		public static final HSEvent HFP_VOICE_RECOGNITION_IND = new HSEvent(162, "HFP_VOICE_RECOGNITION_IND");
		public static final HSEvent HFP_HS_BUTTON_PRESS_CFM = new HSEvent(163, "HFP_HS_BUTTON_PRESS_CFM");
		public static final HSEvent HFP_SPEAKER_VOLUME_CFM = new HSEvent(164, "HFP_SPEAKER_VOLUME_CFM");
		public static final HSEvent HFP_SPEAKER_VOLUME_IND = new HSEvent(165, "HFP_SPEAKER_VOLUME_IND");
		public static final HSEvent HFP_MICROPHONE_VOLUME_CFM = new HSEvent(166, "HFP_MICROPHONE_VOLUME_CFM");
		public static final HSEvent HFP_MICROPHONE_VOLUME_IND = new HSEvent(167, "HFP_MICROPHONE_VOLUME_IND");
		public static final HSEvent HFP_DISABLE_NREC_CFM = new HSEvent(168, "HFP_DISABLE_NREC_CFM");
		public static final HSEvent HFP_VOICE_TAG_NUMBER_CFM = new HSEvent(169, "HFP_VOICE_TAG_NUMBER_CFM");
		public static final HSEvent HFP_DTMF_CFM = new HSEvent(170, "HFP_DTMF_CFM");
		public static final HSEvent HFP_UNRECOGNISED_AT_CMD_IND = new HSEvent(171, "HFP_UNRECOGNISED_AT_CMD_IND");
		public static final HSEvent HFP_EXTRA_INDICATOR_INDEX_IND = new HSEvent(172, "HFP_EXTRA_INDICATOR_INDEX_IND");
		public static final HSEvent HFP_EXTRA_INDICATOR_UPDATE_IND = new HSEvent(173, "HFP_EXTRA_INDICATOR_UPDATE_IND");
		public static final HSEvent HFP_ENCRYPTION_CHANGE_IND = new HSEvent(174, "HFP_ENCRYPTION_CHANGE_IND");
		/**
		 * 175 and 176 are the ordinals EventNoiseShieldOn and EventNoiseShieldOff report under the
		 * flag, so those events share ids with these two.
		 */
		public static final HSEvent HFP_ENCRYPTION_KEY_REFRESH_IND = new HSEvent(175, "HFP_ENCRYPTION_KEY_REFRESH_IND");
		public static final HSEvent HFP_SUBSCRIBER_NUMBER_CFM = new HSEvent(176, "HFP_SUBSCRIBER_NUMBER_CFM");
		public static final HSEvent HFP_SUBSCRIBER_NUMBER_IND = new HSEvent(177, "HFP_SUBSCRIBER_NUMBER_IND");
		public static final HSEvent HFP_CURRENT_CALLS_CFM = new HSEvent(178, "HFP_CURRENT_CALLS_CFM");
		public static final HSEvent HFP_CURRENT_CALLS_IND = new HSEvent(179, "HFP_CURRENT_CALLS_IND");
		public static final HSEvent HFP_NETWORK_OPERATOR_IND = new HSEvent(180, "HFP_NETWORK_OPERATOR_IND");
		public static final HSEvent HFP_NETWORK_OPERATOR_CFM = new HSEvent(181, "HFP_NETWORK_OPERATOR_CFM");
		public static final HSEvent HFP_EXTENDED_ERROR_IND = new HSEvent(182, "HFP_EXTENDED_ERROR_IND");
		public static final HSEvent HFP_EXTENDED_ERROR_CFM = new HSEvent(183, "HFP_EXTENDED_ERROR_CFM");
		/**
		 * 184 and 185 are what EventDialProvidedNumber and EventDialProvidedNumber_AG2 report
		 * under the flag, so those events share ids with these two.
		 */
		public static final HSEvent HFP_CSR_SUPPORTED_FEATURES_CFM = new HSEvent(184, "HFP_CSR_SUPPORTED_FEATURES_CFM");
		public static final HSEvent HFP_CSR_TXT_IND = new HSEvent(185, "HFP_CSR_TXT_IND");
		public static final HSEvent HFP_CSR_MODIFY_INDICATORS_CFM = new HSEvent(186, "HFP_CSR_MODIFY_INDICATORS_CFM");
		public static final HSEvent HFP_CSR_NEW_SMS_IND = new HSEvent(187, "HFP_CSR_NEW_SMS_IND");
		public static final HSEvent HFP_CSR_NEW_SMS_NAME_IND = new HSEvent(188, "HFP_CSR_NEW_SMS_NAME_IND");
		public static final HSEvent HFP_CSR_SMS_CFM = new HSEvent(189, "HFP_CSR_SMS_CFM");
		public static final HSEvent HFP_CSR_MODIFY_AG_INDICATORS_IND = new HSEvent(190, "HFP_CSR_MODIFY_AG_INDICATORS_IND");
		public static final HSEvent HFP_CSR_AG_INDICATORS_DISABLE_IND = new HSEvent(191, "HFP_CSR_AG_INDICATORS_DISABLE_IND");
		public static final HSEvent HFP_CSR_AG_REQUEST_BATTERY_IND = new HSEvent(192, "HFP_CSR_AG_REQUEST_BATTERY_IND");
		public static final HSEvent HFP_CSR_FEATURE_NEGOTIATION_IND = new HSEvent(193, "HFP_CSR_FEATURE_NEGOTIATION_IND");
		/**
		 * HFP_CODEC_NEGOTIATION_IND's ordinal is the upper bound of the HFP range in GetHSEventID.
		 * A constant added after it with a higher ordinal would get id -1 from GetHSEventID and
		 * would also need a knownHSEvents entry.
		 */
		public static final HSEvent HFP_CODEC_NEGOTIATION_IND = new HSEvent(194, "HFP_CODEC_NEGOTIATION_IND"); 
		
	};
}
