/*
 * Drives a headset over a serial link by turning high-level requests into tagged JciCommand
 * payloads and sending them through one background connection thread. Most requests follow the
 * same path: pack little-endian fields into a byte array, wrap it with the next client tag, send
 * it with SendCommandSerial, and treat a null or non-OK response as failure. Text commands such as
 * tones and DSP toggles skip the command framing and go out as raw UTF-8 bytes through
 * SendRawBytesSerial. Both send paths lock the same mutex, so a raw write and a tagged command
 * from this object never overlap on the port. Several helpers build on each other: PowerCycle
 * relies on PostMessage, and WritePSKeyBytes calls PowerCycle before it retries once.
 */
package com.pridarix.jci;

import java.io.UnsupportedEncodingException;

public class JBSerialConnection extends JBDevicePSKeyRW {
	/**
	 * JBSerialConnection - constructor
	 * 
	 * @param eventHandler
	 *            handler for events from the connection thread
	 * @param serialPort
	 *            port to talk to the headset over; null leaves the
	 *            connection closed
	 * @param registerAll
	 */
	protected JBSerialConnection(JBEventHandler eventHandler,
			JBSerialPort serialPort, boolean registerAll) {
		// With no port there is no thread, so IsConnected reports false and every send returns
		// null or false. When a port is given, the thread is started here, so commands can be sent
		// as soon as the constructor returns.
		if (serialPort == null)
			m_connectionThread = null;
		else {
			m_connectionThread = new JBSerialConnectionThread(eventHandler,
					serialPort);
			m_connectionThread.start();
		}
	}

	protected boolean IsConnected() {
		return (m_connectionThread != null);
	}

	/**
	 * Each call hands out the previous tag plus one, starting from the field's initial
	 * (short)0xfeed value. Past Short.MAX_VALUE, Java's short arithmetic wraps the tag to
	 * Short.MIN_VALUE.
	 */
	protected short GetNextClientTag() {
		if (m_clientTag == -1)
			m_clientTag = 0;
		else
			m_clientTag++;
		return m_clientTag;
	}

	protected JciResponse SendCommandSerial(JciCommand command) {
		// The lock covers the null checks and the send, so only one command is in flight on the
		// connection thread at a time for this object.
		synchronized (m_sendCommandSerialMutex) {
			if ((m_connectionThread == null) || (command == null)) {
				return null;
			}
			return m_connectionThread.SendCommand(command);
		}
	}

	protected boolean SendRawBytesSerial(byte[] nativeCommand) {
		if ((m_connectionThread != null) && (nativeCommand != null)) {
			// This uses the same mutex as SendCommandSerial, so raw text commands cannot
			// interleave with framed commands.
			synchronized (m_sendCommandSerialMutex) {
				return m_connectionThread.SendRawBytes(nativeCommand);
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns 0 for a failed send, a missing payload, or an unmatched string reply. It returns the
	 * decoded short for a 2-byte payload, and 1 when the byte-swapped payload reads as the
	 * expected marker string.
	 */
	protected int GetHeadsetVersion() {
		int headsetVersion = 0;
		JBDebug.print("GetHeadsetVersion");
		JciCommand command = new JciCommand(
				JciCommand.CommandType.GetHeadsetVersion, GetNextClientTag(),
				null);
		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK()))
			JBDebug
					.print("GetHeadsetVersion SendCommandSerial failed: "
							+ ((response == null) ? "null" : response
									.GetLogString()));
		else {
			byte[] payloadBytes = response.GetPayloadBytes();
			if (payloadBytes != null) {
				try {
					if (payloadBytes.length == 2) {
						headsetVersion = (int) JBUtils
								.ShortFromBytes(payloadBytes);
					} else {
						// A longer payload is byte-swapped before it is decoded as UTF-8, which
						// matches the word-swapped layout used when payloads are written.
						payloadBytes = JBUtils.swab(payloadBytes);
						String hsVersionString = new String(payloadBytes,
								"UTF8");
						if (hsVersionString.equals("JciVersionString"))
							headsetVersion = 1;
						else
							headsetVersion = 0;
					}
				} catch (java.io.UnsupportedEncodingException e) {
				}
			}
		}
		return headsetVersion;
	}

	@Override
	protected boolean WritePSKeyBytes(int psKeyAddressRelative,
			int psKeyAddressBase, byte[] bytesToWrite, boolean recurseOkay) {
		if (bytesToWrite == null) {
			return false;
		}

		// Payload layout is a 2-byte little-endian key address, then the data padded to whole
		// 16-bit words. For example, 3 data bytes give 2 + 3 + 1 = 6 payload bytes.
		int numBytes = (bytesToWrite == null) ? 0 : bytesToWrite.length;
		int numPayloadBytes = 2 + numBytes + ((numBytes & 1) != 0 ? 1 : 0);

		byte[] commandPayloadBytes = new byte[numPayloadBytes];
		commandPayloadBytes[0] = (byte) (psKeyAddressRelative & 0xff);
		commandPayloadBytes[1] = (byte) ((psKeyAddressRelative >> 8) & 0xff);
		JBUtils.SwapBytesWithWordZeroPadding(commandPayloadBytes, 2,
				bytesToWrite);

		JBDebug.print("WritePSKeyBytes");
		JciCommand command = new JciCommand(
				JciCommand.CommandType.WritePSKey, GetNextClientTag(),
				commandPayloadBytes);
		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK())) {
			JBDebug
					.print("WritePSKeyBytes SendCommandSerial failed: "
							+ ((response == null) ? "null" : response
									.GetLogString()));
			// A retry happens only when the headset reports PSKeyWriteFailure. The headset is
			// power cycled, then the write is repeated once with recurseOkay false, so the
			// recursion is at most one level deep.
			if (recurseOkay && (response != null)
					&& (response.GetReturnCode() == JciResponse.ReturnCode.PSKeyWriteFailure)) {
				JBDebug.print("write psKey failed, will attempt to restart now");
				boolean restartedOK = PowerCycle();
				if (!restartedOK)
					return false;
				return WritePSKeyBytes(psKeyAddressRelative, psKeyAddressBase,
						bytesToWrite, false);
			}
			return false;
		}
		return true;
	}

	@Override
	protected byte[] ReadPSKeyBytes(int psKeyAddress, int numBytesToRead) {
		byte[] resultPayloadBytes = null;
		int numPayloadBytes = 4;
		byte[] commandPayloadBytes = new byte[numPayloadBytes];

		commandPayloadBytes[0] = (byte) (psKeyAddress & 0xff);
		commandPayloadBytes[1] = (byte) ((psKeyAddress >> 8) & 0xff);
		// The requested byte count is rounded up to whole words. For example, 5 bytes asks for (5
		// + 1) / 2 = 3 words.
		commandPayloadBytes[2] = (byte) ((numBytesToRead + 1) / 2); // length
		// in 16-bit words
		commandPayloadBytes[3] = 0;

		JBDebug.print("ReadPSKeyBytes");
		JciCommand command = new JciCommand(JciCommand.CommandType.ReadPSKey,
				GetNextClientTag(), commandPayloadBytes);
		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK())) {
			JBDebug
					.print("ReadPSKeyBytes SendCommandSerial failed: "
							+ ((response == null) ? "null" : response
									.GetLogString()));
			return null;
		}
		// The payload is returned as the connection delivered it. It is not trimmed to
		// numBytesToRead and not byte-swapped back.
		resultPayloadBytes = response.GetPayloadBytes();
		return resultPayloadBytes;
	}

	protected boolean HSNativeCommand(byte[] nativeCommand) {
		JBDebug.print("HSNativeCommand " + JBUtils.FormatHex(nativeCommand, " "));
		return SendRawBytesSerial(nativeCommand);
	}

	protected boolean PostMessage(JBDeviceIds.HSEvent HSEvent,
			byte[] payloadBytes, int secondsToWait) {
		// The wait is stored in a single payload byte, so values above 255 are refused before
		// anything is sent.
		if (secondsToWait > 255) {
			return false;
		}
		// The event is mapped to a numeric ID using m_hsVersion. An unmapped event (negative) or
		// an ID too large for the 2-byte field is refused.
		int messageID = (int) JBDeviceIds.GetHSEventID(m_hsVersion, HSEvent);
		if ((messageID < 0) || (messageID > 0xffff)) {
			return false;
		}

		int numMessageBytes = (payloadBytes == null) ? 0 : payloadBytes.length;
		// The message data must already be whole 16-bit words. Byte 2 carries the word count, so 4
		// message bytes give 8 payload bytes with byte 2 equal to 2.
		if ((numMessageBytes % 2) != 0) {
			return false;
		}
		int numPayloadBytes = 4 + numMessageBytes + (numMessageBytes & 1);
		byte[] commandPayloadBytes = new byte[numPayloadBytes];
		commandPayloadBytes[0] = (byte) (messageID & 0xff);
		commandPayloadBytes[1] = (byte) ((messageID >> 8) & 0xff);
		commandPayloadBytes[2] = (byte) (numMessageBytes / 2 & 0xff);
		commandPayloadBytes[3] = (byte) (secondsToWait);
		// Message data is copied after the 4-byte header through the word-swapping helper, the
		// same way WritePSKeyBytes copies its data.
		JBUtils.SwapBytesWithWordZeroPadding(commandPayloadBytes, 4,
				payloadBytes);

		JBDebug.print("PostMessage");
		JciCommand command = new JciCommand(JciCommand.CommandType.PostMessage,
				GetNextClientTag(), commandPayloadBytes);
		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK())) {
			JBDebug.print("PostMessage SendCommandSerial failed: "
					+ ((response == null) ? "null" : response.GetLogString()));
			return false;
		}
		return true;
	}

	/**
	 * Uses the same event-to-ID mapping and range check as PostMessage, then sends only the 2-byte
	 * little-endian ID.
	 */
	protected boolean CancelMessage(JBDeviceIds.HSEvent HSEvent) {
		int messageID = (int) JBDeviceIds.GetHSEventID(m_hsVersion, HSEvent);
		if ((messageID < 0) || (messageID > 0xffff))
			return false;

		int numPayloadBytes = 2;
		byte[] commandPayloadBytes = new byte[numPayloadBytes];
		commandPayloadBytes[0] = (byte) (messageID & 0xff);
		commandPayloadBytes[1] = (byte) ((messageID >> 8) & 0xff);

		JBDebug.print("CancelMessage");
		JciCommand command = new JciCommand(
				JciCommand.CommandType.CancelMessage, GetNextClientTag(),
				commandPayloadBytes);
		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK())) {
			JBDebug
					.print("CancelMessage SendCommandSerial failed: "
							+ ((response == null) ? "null" : response
									.GetLogString()));
			return false;
		}
		return true;
	}

	public boolean RegisterNotification(short messageIDbase,
			short messageIDmask, boolean exclusiveMask) {
		// Payload is the base ID, then the mask, each as 2 little-endian bytes, then a filter byte
		// that is always 0 here, then an options byte whose bit 0 is the exclusive flag.
		byte filter = (byte) 0;
		byte options = exclusiveMask ? (byte) 0x1 : (byte) 0;
		int numPayloadBytes = 6;
		byte[] commandPayloadBytes = new byte[numPayloadBytes];
		commandPayloadBytes[0] = (byte) (messageIDbase & 0xff);
		commandPayloadBytes[1] = (byte) ((messageIDbase >> 8) & 0xff);
		commandPayloadBytes[2] = (byte) (messageIDmask & 0xff);
		commandPayloadBytes[3] = (byte) ((messageIDmask >> 8) & 0xff);
		commandPayloadBytes[4] = filter;
		commandPayloadBytes[5] = options;
		JBDebug.print("RegisterNotification");
		JciCommand command = new JciCommand(
				JciCommand.CommandType.RegisterNotification,
				GetNextClientTag(), commandPayloadBytes);

		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK())) {
			JBDebug
					.print("RegisterNotification SendCommandSerial failed: "
							+ ((response == null) ? "null" : response
									.GetLogString()));
			return false;
		}

		return true;
	}

	public boolean CancelNotification(short messageIDbase,
			short messageIDmask) {
		// The base and mask must match the values used at registration; the shared helpers below
		// pass identical pairs to both calls.
		int numPayloadBytes = 4;
		byte[] commandPayloadBytes = new byte[numPayloadBytes];
		commandPayloadBytes[0] = (byte) (messageIDbase & 0xff);
		commandPayloadBytes[1] = (byte) ((messageIDbase >> 8) & 0xff);
		commandPayloadBytes[2] = (byte) (messageIDmask & 0xff);
		commandPayloadBytes[3] = (byte) ((messageIDmask >> 8) & 0xff);

		JBDebug.print("CancelNotification");
		JciCommand command = new JciCommand(
				JciCommand.CommandType.CancelNotification,
				GetNextClientTag(), commandPayloadBytes);

		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK())) {
			JBDebug
					.print("CancelNotification SendCommandSerial failed: "
							+ ((response == null) ? "null" : response
									.GetLogString()));
			return false;
		}

		return true;
	}

	protected boolean ResetHeadsetJCI(boolean cancelThisJbCmClient, boolean wipe) {
		// Bit 0 carries cancelThisJbCmClient and bit 1 carries wipe. For example,
		// ResetRegistrations passes true, true, which gives flags 3, sent as bytes 0x03, 0x00.
		short resetFlags = (short) (((cancelThisJbCmClient ? (short) 1 : 0)) | (((wipe ? (short) 1
				: 0) << 1)));

		int numPayloadBytes = 2;
		byte[] commandPayloadBytes = new byte[numPayloadBytes];
		commandPayloadBytes[0] = (byte) (resetFlags & 0xff);
		commandPayloadBytes[1] = (byte) ((resetFlags >> 8) & 0xff);

		JBDebug.print("ResetHeadsetJCI");
		JciCommand command = new JciCommand(
				JciCommand.CommandType.ResetHeadsetJCI, GetNextClientTag(),
				commandPayloadBytes);
		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK())) {
			JBDebug
					.print("ResetHeadsetJCI SendCommandSerial failed: "
							+ ((response == null) ? "null" : response
									.GetLogString()));
			return false;
		}
		return true;
	}

	protected static byte GetHeadsetInternalDataTypeCode(
			HeadsetInternalDataType dataType) {
		// Maps the four known types to codes 1 to 4. Any other value, including null, falls
		// through to 0xff.
		byte code = (byte) 0xff;
		if (dataType == HeadsetInternalDataType.volume)
			code = (byte) 1;
		else if (dataType == HeadsetInternalDataType.hfpState)
			code = (byte) 2;
		else if (dataType == HeadsetInternalDataType.batteryMillivolts)
			code = (byte) 3;
		else if (dataType == HeadsetInternalDataType.batteryTalkTimeMinutes)
			code = (byte) 4;
		return code;
	}

	protected Short ReadHeadsetInternalData(HeadsetInternalDataType dataType) {
		Short resultValue = null;
		int numPayloadBytes = 2;
		byte[] commandPayloadBytes = new byte[numPayloadBytes];
		commandPayloadBytes[0] = GetHeadsetInternalDataTypeCode(dataType);
		commandPayloadBytes[1] = 0;

		JBDebug.print("ReadHeadsetInternalData");
		JciCommand command = new JciCommand(
				JciCommand.CommandType.ReadHeadsetInternalData,
				GetNextClientTag(), commandPayloadBytes);

		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK())) {
			JBDebug
					.print("ReadHeadsetInternalData SendCommandSerial failed: "
							+ ((response == null) ? "null" : response
									.GetLogString()));
			return null;
		}
		// The first two payload bytes are combined high byte first. For example, 0x12 then 0x34
		// give 0x1234. The low byte is masked so a negative byte cannot sign-extend over the high
		// byte. A payload shorter than 2 bytes yields null.
		if (response.GetNumPayloadBytes() >= 2) {
			byte[] resultPayloadBytes = response.GetPayloadBytes();
			if (resultPayloadBytes != null)
				resultValue = new Short((short) ((((short) resultPayloadBytes[0]) << 8)
						| (((short) resultPayloadBytes[1]) & 0xff)));
		}
		return resultValue;
	}

	protected boolean ChangeHeadsetFriendlyName(String friendlyNameString) {
		// A null name is sent as an empty name rather than refused.
		if (friendlyNameString == null)
			friendlyNameString = new String();
		byte[] friendlyNameBytes = new byte[0];
		try {
			friendlyNameBytes = friendlyNameString.getBytes("UTF8");
		} catch (java.io.UnsupportedEncodingException e) {
		}
		// The encoded name must be under 32 bytes. Lengths are measured in UTF-8 bytes, not
		// characters.
		if (friendlyNameBytes.length >= 32)
			return false;

		// One byte is added for a terminator, and the count is raised to an odd number so the
		// length byte plus the name fill whole words. For example, "abc" gives 3 + 1 = 4, then 5,
		// for a 6-byte payload with byte 0 equal to 5. The unused trailing bytes stay zero from
		// array creation.
		int numNameBytes = friendlyNameBytes.length + 1;
		if ((numNameBytes % 2) == 0)
			numNameBytes++;
		int numPayloadBytes = 1 + numNameBytes;
		byte[] commandPayloadBytes = new byte[numPayloadBytes];
		commandPayloadBytes[0] = (byte) numNameBytes;
		System.arraycopy(friendlyNameBytes, 0, commandPayloadBytes, 1,
				friendlyNameBytes.length);

		JBDebug.print("ChangeHeadsetFriendlyName");
		JciCommand command = new JciCommand(
				JciCommand.CommandType.ChangeHeadsetFriendlyName,
				GetNextClientTag(), commandPayloadBytes);

		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK())) {
			JBDebug.print("ChangeHeadsetFriendlyName SendCommandSerial failed: "
					+ ((response == null) ? "null" : response.GetLogString()));
			return false;
		}
		return true;
	}

	protected boolean ConfigureLED(short dimDutyCycle0, short dimPeriod0,
			short timeOnPeriod0, short dimDutyCycle1, short dimPeriod1,
			short timeOnPeriod1) {
		// The six values are packed in argument order as 2-byte little-endian fields: the three
		// settings for LED 0, then the three for LED 1.
		int numPayloadBytes = 12;
		byte[] commandPayloadBytes = new byte[numPayloadBytes];
		commandPayloadBytes[0] = (byte) (dimDutyCycle0 & 0xff);
		commandPayloadBytes[1] = (byte) ((dimDutyCycle0 >> 8) & 0xff);
		commandPayloadBytes[2] = (byte) (dimPeriod0 & 0xff);
		commandPayloadBytes[3] = (byte) ((dimPeriod0 >> 8) & 0xff);
		commandPayloadBytes[4] = (byte) (timeOnPeriod0 & 0xff);
		commandPayloadBytes[5] = (byte) ((timeOnPeriod0 >> 8) & 0xff);
		commandPayloadBytes[6] = (byte) (dimDutyCycle1 & 0xff);
		commandPayloadBytes[7] = (byte) ((dimDutyCycle1 >> 8) & 0xff);
		commandPayloadBytes[8] = (byte) (dimPeriod1 & 0xff);
		commandPayloadBytes[9] = (byte) ((dimPeriod1 >> 8) & 0xff);
		commandPayloadBytes[10] = (byte) (timeOnPeriod1 & 0xff);
		commandPayloadBytes[11] = (byte) ((timeOnPeriod1 >> 8) & 0xff);

		JBDebug.print("ConfigureLED");
		JciCommand command = new JciCommand(
				JciCommand.CommandType.ConfigureLED, GetNextClientTag(),
				commandPayloadBytes);

		JciResponse response = SendCommandSerial(command);
		if ((response == null) || (!response.IsOK())) {
			JBDebug.print("ConfigureLED SendCommandSerial failed: "
					+ ((response == null) ? "null" : response.GetLogString()));
			return false;
		}
		return true;
	}

	public boolean ResetRegistrations() {
		return ResetHeadsetJCI(true, true);
	}

	/**
	 * When registerAll is false nothing is sent and the flag is still set to true. The HFP
	 * registration is attempted only if the user registration succeeded.
	 */
	protected boolean InitHeadsetRegistrations(boolean registerAll) {
		boolean success = true;

		if (registerAll && success)
			success = RegisterUserNotifications(false); // not exclusive

		if (registerAll && success)
			success = RegisterHfpNotifications(false); // not exclusive

		m_headsetRegistrationsInited = success;
		return success;
	}

	/**
	 * Registers the 0x6000 ID block under mask 0xff00; CancelUserNotifications removes the same
	 * pair.
	 */
	public boolean RegisterUserNotifications(boolean exclusiveMask) {
		return RegisterNotification((short) 0x6000, (short) 0xff00,
				exclusiveMask);
	}

	public boolean CancelUserNotifications() {
		return CancelNotification((short) 0x6000, (short) 0xff00);
	}

	/**
	 * Registers the 0x6e00 ID block under mask 0xff00; CancelHfpNotifications removes the same
	 * pair.
	 */
	public boolean RegisterHfpNotifications(boolean exclusiveMask) {
		return RegisterNotification((short) 0x6e00, (short) 0xff00,
				exclusiveMask);
	}

	public boolean CancelHfpNotifications() {
		return CancelNotification((short) 0x6e00, (short) 0xff00);
	}

	protected Integer GetBatteryMillivolts() {
		Short value = ReadHeadsetInternalData(HeadsetInternalDataType.batteryMillivolts);
		if (value == null)
			return null;
		// Masking with 0xffff reads the signed short as unsigned, so a raw value of -1 becomes
		// 65535 instead of a negative voltage.
		return new Integer(0xffff & value.shortValue());
	}

	protected Integer GetBatteryTalkTimeMinutes() {
		Integer talkTimeMinutes = null;
		Short value = ReadHeadsetInternalData(HeadsetInternalDataType.batteryTalkTimeMinutes);
		if (value != null)
			talkTimeMinutes = new Integer(0xffff & value.shortValue());
		return talkTimeMinutes;
	}

	protected int[] GetVolumeLevel() /* 2 volume values, one for each AG */
	{
		Short internalResult = ReadHeadsetInternalData(HeadsetInternalDataType.volume);
		if (internalResult == null)
			return null;
		// Index 0 takes the high byte of the internal value and index 1 the low byte. For example,
		// 0x0A05 gives {10, 5}.
		int[] volumeLevels = new int[] {
				((internalResult.shortValue() & 0xff00) >> 8),
				(internalResult.shortValue() & 0xff) };
		return volumeLevels;
	}

	protected JBDeviceIds.HSState[] GetHfpStates() /* 2 HFP states, one for each AG */
	{
		Short internalResult = ReadHeadsetInternalData(HeadsetInternalDataType.hfpState);
		if (internalResult == null)
			return null;
		// The two states are split the same way as the volume levels: high byte to index 0, low
		// byte to index 1.
		JBDeviceIds.HSState[] HSStates = new JBDeviceIds.HSState[] {
				JBDeviceIds.GetHSStateFromCode((byte) ((internalResult
						.shortValue() & 0xff00) >> 8)),
				JBDeviceIds.GetHSStateFromCode((byte) (internalResult
						.shortValue() & 0xff)) };

		return HSStates;
	}

	protected boolean IsHeadsetCallInProgress() {
		JBDeviceIds.HSState[] hfpStates = GetHfpStates();
		if (hfpStates == null)
			return false;
		JBDebug.print("HFP state for primary AG: " + hfpStates[0]);
		JBDebug.print("HFP state for secondary AG: " + hfpStates[1]);
		// A call counts as in progress if either state is anything other than Limbo. A failed read
		// reports false.
		return ((hfpStates[0] != JBDeviceIds.HSState.Limbo) || (hfpStates[1] != JBDeviceIds.HSState.Limbo));
	}

	protected boolean PowerCycle() {
		boolean result = true;
		// The power-off event is posted with no payload and a zero wait. The caller then blocks
		// for the fixed delay, and an interrupt only cuts that delay short while the result stays
		// true.
		if (!PostMessage(JBDeviceIds.HSEvent.EventPowerOff, null, 0)) {
			JBDebug
					.print("PowerCycle(): attempt to send EventPowerOff failed");
			result = false;
		} else
		{
			try {
				// give the headset 10 seconds to power off
				Thread.sleep(10000);
			} catch (InterruptedException x) {
			}
		}
		return result;
	}

	protected boolean SetLocateOn() {
		byte[] nativeCommand;
		boolean result1, result2, result3;

		nativeCommand = null;
		try {
			nativeCommand = (new String("@dsp=1\r")).getBytes("UTF8");
		}
		catch (java.io.UnsupportedEncodingException e) {
		}
		// Each of the three text commands is sent even if an earlier one fails, with a 50 ms pause
		// between sends. The method returns true only if all three sends succeeded.
		result1 = HSNativeCommand(nativeCommand);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}

		nativeCommand = null;
		try {
			nativeCommand = (new String("rmp=7,6,-30,0,10,6\r"))
					.getBytes("UTF8");
		}
		catch (java.io.UnsupportedEncodingException e) {
		}
		result2 = HSNativeCommand(nativeCommand);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}

		nativeCommand = null;
		try {
			nativeCommand = (new String("swp=6,1500,3500,1,-10,6\r"))
					.getBytes("UTF8");
		}
		catch (java.io.UnsupportedEncodingException e) {
		}
		result3 = HSNativeCommand(nativeCommand);

		return (result1 && result2 && result3);
	}

	protected boolean SetLocateOff() {
		byte[] nativeCommand;
		nativeCommand = null;
		try {
			nativeCommand = (new String("nop=6\r")).getBytes("UTF8");
		}
		catch (java.io.UnsupportedEncodingException e) {
		}
		return HSNativeCommand(nativeCommand);
	}

	protected boolean PlaySIN(int freq, int gainDb) {
		// The string is built from the two numbers. For example, freq 1000 and gainDb -10 produce
		// "SIN=6,1000,-10,6\r".
		String command = new String("SIN=6," + freq + "," + gainDb + ",6\r");
		byte[] nativeCommand;

		nativeCommand = null;
		try {
			nativeCommand = command.getBytes("UTF8");
		}
		catch (java.io.UnsupportedEncodingException e) {
		}
		return HSNativeCommand(nativeCommand);
	}

	/**
	 * The tone string is sent as-is, so the caller must include any line terminator the headset
	 * expects.
	 */
	protected boolean PlayTone(String tone) {
		byte[] nativeCommand;

		nativeCommand = null;
		try {
			nativeCommand = tone.getBytes("UTF8");
		}
		catch (java.io.UnsupportedEncodingException e) {
		}
		return HSNativeCommand(nativeCommand);
	}

	protected boolean EnableDSP(boolean enable) {
		String enableString = enable ? "1" : "0";

		String command = new String("@dsp=" + enableString + "\r");
		byte[] nativeCommand;

		nativeCommand = null;
		try {
			nativeCommand = command.getBytes("UTF8");
		}
		catch (java.io.UnsupportedEncodingException e) {
		}
		return HSNativeCommand(nativeCommand);
	}

	protected boolean DialPhoneNumber(byte[] phoneNumber, int pairedDevicePriority) {
		if ((phoneNumber != null) && (pairedDevicePriority >= 0)
				&& (pairedDevicePriority < 8)) {
			// The message is a 2-byte big-endian count of digits plus one, then one word per digit
			// with the digit in the odd byte, then a trailing zero word. For example, 3 digits
			// give 10 bytes, with digits at indexes 3, 5 and 7. The size is always even, so it
			// passes PostMessage's word check.
			int numMessageBytes = (phoneNumber.length + 1) * 2 + 2;
			byte[] messageBytes = new byte[numMessageBytes];
			messageBytes[0] = (byte) ((phoneNumber.length + 1) >> 8 & 0xff);
			messageBytes[1] = (byte) ((phoneNumber.length + 1) & 0xff);
			for (int ii = 0; ii < phoneNumber.length; ++ii)
				messageBytes[3 + ii * 2] = phoneNumber[ii];
			// Priority 0 selects the event for the first paired device; priorities 1 to 7 all
			// select the second-device event.
			return PostMessage(
					(pairedDevicePriority == 0) ? JBDeviceIds.HSEvent.EventDialProvidedNumber
							: JBDeviceIds.HSEvent.EventDialProvidedNumber_AG2,
					messageBytes, 0);
		}
		return false;
	}

	/**
	 * Posts a bare event with no payload and a zero wait; InitiateVoiceDial below works the same
	 * way.
	 */
	protected boolean EstablishConnection() {
		return PostMessage(
				JBDeviceIds.HSEvent.EventEstablishSLCbyUser, null, 0);
	}

	protected boolean InitiateVoiceDial() {
		return PostMessage(
				JBDeviceIds.HSEvent.EventInitateVoiceDial, null, 0);
	}

	/**
	 * Steps through fixed LED patterns one second apart and stops at the first ConfigureLED
	 * failure. Each pattern is left showing for a second before the next one is sent.
	 */
	protected boolean RunTestLED() throws InterruptedException {
		if (!ConfigureLED((short) 0xfff, (short) 1, (short) 0, (short) 0,
				(short) 0, (short) 0)) // turn on LED 0 at full brightness
			return false;
		Thread.sleep(1000);
		if (!ConfigureLED((short) 0xfff, (short) 1, (short) 0, (short) 0xfff,
				(short) 1, (short) 0)) // turn on both LEDs at full brightness
			return false;
		Thread.sleep(1000);
		if (!ConfigureLED((short) 0, (short) 0, (short) 0, (short) 0xfff,
				(short) 1, (short) 0)) // turn on LED 1 only at full brightness
			return false;
		Thread.sleep(1000);
		if (!ConfigureLED((short) 0, (short) 0, (short) 0, (short) 0,
				(short) 0, (short) 0)) // turn all LEDs off
			return false;
		Thread.sleep(1000);
		if (!ConfigureLED((short) 0xff, (short) 4, (short) 4, (short) 0xf,
				(short) 2, (short) 2)) // turn on both LEDs dimmed and
			// flashing
			return false;
		Thread.sleep(1000);
		if (!ConfigureLED((short) 0, (short) 0, (short) 0, (short) 0,
				(short) 0, (short) 0)) // turn all LEDs off again
			return false;
		Thread.sleep(1000);
		return true;
	}

	/**
	 * Reads each internal value in turn, logging it, and returns false at the first read that
	 * fails. A headset version of 0 also counts as a failure.
	 */
	protected boolean RunTestReadHSInternalData() {
		Integer batteryTalkTimeMinutes = GetBatteryTalkTimeMinutes();
		if (batteryTalkTimeMinutes == null)
			return false;
		else
			JBDebug.print("talk time in minutes is "
					+ batteryTalkTimeMinutes.intValue());

		Integer batteryMillivolts = GetBatteryMillivolts();
		if (batteryMillivolts == null)
			return false;
		else
			JBDebug.print("batteryMillivolts is "
					+ batteryMillivolts.intValue());

		JBDeviceIds.HSState[] hfpStates = GetHfpStates();
		if (hfpStates == null)
			return false;
		else
			JBDebug.print("hfpStates are " + hfpStates[0] + " and "
					+ hfpStates[1]);

		int[] volumeLevels = GetVolumeLevel();
		if (volumeLevels == null)
			return false;
		else
			JBDebug.print("volumeLevels are " + volumeLevels[0] + " and "
					+ volumeLevels[1]);

		int headsetVersion = GetHeadsetVersion();
		if (headsetVersion == 0)
			return false;
		else
			JBDebug.print("headsetVersion is " + headsetVersion);

		return true;
	}

	//////////////////////////////////
	///// Protected variables
	//////////////////////////////////

	protected JBSerialConnectionThread m_connectionThread;
	/**
	 * Shared lock for both send paths. It must be the same object in both, or raw and framed sends
	 * could interleave.
	 */
	protected Object m_sendCommandSerialMutex = new Object();
	/**
	 * Seed for GetNextClientTag. The first tag handed out is one more than this value.
	 */
	protected short m_clientTag = (short) 0xfeed;
	/**
	 * Set only by InitHeadsetRegistrations, to that call's result.
	 */
	protected boolean m_headsetRegistrationsInited = false;
	/**
	 * Used by PostMessage and CancelMessage to choose the numeric event IDs.
	 */
	protected String m_hsVersion;

	/**
	 * Identifies which internal value ReadHeadsetInternalData requests. The private constructor
	 * limits the instances to the four constants, which GetHeadsetInternalDataTypeCode maps to
	 * wire codes.
	 */
	protected static class HeadsetInternalDataType extends JBUtils.Enum {
		public static final HeadsetInternalDataType volume = new HeadsetInternalDataType(
				"volume");
		public static final HeadsetInternalDataType hfpState = new HeadsetInternalDataType(
				"hfpState");
		public static final HeadsetInternalDataType batteryMillivolts = new HeadsetInternalDataType(
				"batteryMillivolts");
		public static final HeadsetInternalDataType batteryTalkTimeMinutes = new HeadsetInternalDataType(
				"batteryTalkTimeMinutes");

		private HeadsetInternalDataType(String name) {
			super();
			super.m_name = name;
		}
	}
}
