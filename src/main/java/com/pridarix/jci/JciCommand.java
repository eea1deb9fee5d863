/*
 * Describes one request to the headset and packs it into the bytes written to the serial port.
 * GetBytes builds a 6-byte header of marker, type code, big-endian client tag and payload length
 * in 16-bit words, then appends the payload. GetCommandTypeByte and GetCommandTypeFromCode
 * translate between CommandType constants and wire codes, so the two tables must stay in step.
 * JBSerialConnectionThread.SendCommand writes GetBytes and pads odd lengths with a zero byte.
 * AccumulateRxBytes accepts a response only if its client tag and response type equal GetClientTag
 * and GetCommandType of the command being waited on.
 */
package com.pridarix.jci;

/**
 * A JciCommand represents a request we make of the headset.
 *
 * A JciCommand serves two purposes:
 * 1.) It, broadly speaking, holds the command type, the unique client tag, and
 *     payload bytes if any.
 * 2.) It has rules on how to pack these values to bytes.
 */
public final class JciCommand {
	
	// ************************************************************
	// ************************************************************
	// Static methods

	protected static class UnknownCommandTypeCode extends Exception {
		
		private static final long serialVersionUID = -8456338661376523004L;

		public UnknownCommandTypeCode() {
			super();
		}
	}
	
	/**
	 * Compares by identity against each constant in turn. A null or unlisted type yields -1, and
	 * GetBytes writes that -1 into the frame as it is. No constant maps to codes 4, 9, 11, 14 or
	 * 15.
	 */
	protected static byte GetCommandTypeByte(CommandType commandType) {
		byte commandTypeByte = (byte)-1; // unknown command type
		if (commandType == CommandType.GetHeadsetVersion) {
			commandTypeByte = 1;
		}
		else if (commandType == CommandType.ReadPSKey) {
			commandTypeByte = 2;
		}
		else if (commandType == CommandType.WritePSKey) {
			commandTypeByte = 3;
		}
		else if (commandType == CommandType.PostMessage) {
			commandTypeByte = 5;
		}
		else if (commandType == CommandType.CancelMessage) {
			commandTypeByte = 6;
		}
		else if (commandType == CommandType.RegisterNotification) {
			commandTypeByte = 7;
		}
		else if (commandType == CommandType.CancelNotification) {
			commandTypeByte = 8;
		}
		else if (commandType == CommandType.EventNotification) {
			commandTypeByte = 10;
		}
		else if (commandType == CommandType.ResetHeadsetJCI) {
			commandTypeByte = 12;
		}
		else if (commandType == CommandType.ReadHeadsetInternalData) {
			commandTypeByte = 13;
		}
		else if (commandType == CommandType.ChangeHeadsetFriendlyName) {
			commandTypeByte = 16;
		}
		else if (commandType == CommandType.ConfigureLED) {
			commandTypeByte = 17;
		}
		return commandTypeByte;
	}
	
	/**
	 * Inverse of GetCommandTypeByte. Every code not listed, including the -1 fallback above,
	 * throws UnknownCommandTypeCode rather than returning null, so callers must catch it.
	 */
	protected static CommandType GetCommandTypeFromCode(byte commandCode) throws UnknownCommandTypeCode {
		CommandType type = null;
		switch (commandCode) {
		case 1:
			type = CommandType.GetHeadsetVersion;
			break;
		case 2:
			type = CommandType.ReadPSKey;
			break;
		case 3:
			type = CommandType.WritePSKey;
			break;
		case 5:
			type = CommandType.PostMessage;
			break;
		case 6:
			type = CommandType.CancelMessage;
			break;
		case 7:
			type = CommandType.RegisterNotification;
			break;
		case 8:
			type = CommandType.CancelNotification;
			break;
		case 10:
			type = CommandType.EventNotification;
			break;
		case 12:
			type = CommandType.ResetHeadsetJCI;
			break;
		case 13:
			type = CommandType.ReadHeadsetInternalData;
			break;
		case 16:
			type = CommandType.ChangeHeadsetFriendlyName;
			break;
		case 17:
			type = CommandType.ConfigureLED;
			break;
		default:
			throw new UnknownCommandTypeCode();
		}
		return type;
	}
	
	// ************************************************************
	// ************************************************************
	// Member data
	
	protected final CommandType m_type;
	/**
	 * Together with m_type, this is the key that decides whether an incoming response belongs to
	 * this command.
	 */
	protected final short m_clientTag;
	/**
	 * May be null, meaning no payload. The constructor stores the caller's array reference, so
	 * changes to that array show up in later GetBytes calls.
	 */
	protected final byte[] m_payloadBytes;
	
	// ************************************************************
	// ************************************************************
	// All methods.
	
	protected JciCommand(CommandType commandType, short clientTag, byte[] payloadBytes) {
		m_type = commandType;
		m_clientTag = clientTag;
		m_payloadBytes = payloadBytes;
	}
	
	protected short GetClientTag() {
		return m_clientTag;
	}
	
	protected CommandType GetCommandType() {
		return m_type;
	}
	
	protected byte[] GetBytes() {
		int numPayloadBytes = (m_payloadBytes == null) ? 0 : m_payloadBytes.length;
		// Example: WritePSKey, tag 0x1234 and a 3-byte payload give A0 03 12 34 00 02 followed by
		// the 3 bytes, 9 bytes in all. SendCommand then pads this to 10 bytes.
		byte[] result = new byte[6 + numPayloadBytes];
		result[0] = (byte)0xA0;
		result[1] = GetCommandTypeByte(m_type);
		// The high byte goes first; a negative tag such as 0xFFFE is split the same way, because
		// of the masks.
		result[2] = (byte)((m_clientTag >> 8) & 0xFF);
		result[3] = (byte)(m_clientTag & 0xFF);
		result[4] = 0;
		// Payload length in 16-bit words, rounded up.
		result[5] = (byte)((numPayloadBytes + 1) / 2);
		if (m_payloadBytes != null) {
			System.arraycopy(m_payloadBytes, 0, result, 6, m_payloadBytes.length);
		}
		return result;
	}
	
	protected String GetLogString() {
	    // Building this string calls GetBytes again, so the work is skipped when debug output is
	    // off and callers then receive null.
	    if (!JBDebug.ENABLED) {
	    	return null;
	    }
		String logString = "JciCommand: type=" + GetCommandTypeByte(GetCommandType()) + "(" + m_type + ") clientTag=0x" + Integer.toHexString(((int)m_clientTag)&0xFFFF);
		if (m_payloadBytes == null) {
			logString += " with no payload bytes";
		} else {
			logString += " with " + m_payloadBytes.length + " payload bytes: ";
			logString += JBUtils.FormatHex(m_payloadBytes, "");
		}
		logString += " Raw bytes: ";
		logString += JBUtils.FormatHex(GetBytes(), "");
		return logString;
	}
	
	// ************************************************************
	// ************************************************************
	// Command types

	/**
	 * An enumeration of all the known JCI command types.
	 */
	protected static class CommandType extends JBUtils.Enum {
		/**
		 * Each constant is a separate instance, and the mapping methods and response matching
		 * compare these by reference. Adding a type therefore needs a case in both
		 * GetCommandTypeByte and GetCommandTypeFromCode.
		 */
		public static final CommandType GetHeadsetVersion = new CommandType("GetHeadsetVersion");
		public static final CommandType ReadPSKey = new CommandType("ReadPSKey");
		public static final CommandType WritePSKey = new CommandType("WritePSKey");
		public static final CommandType PostMessage = new CommandType("PostMessage");
		public static final CommandType CancelMessage = new CommandType("CancelMessage");
		public static final CommandType RegisterNotification = new CommandType("RegisterNotification");
		public static final CommandType CancelNotification = new CommandType("CancelNotification");
		public static final CommandType EventNotification = new CommandType("EventNotification");
		public static final CommandType ResetHeadsetJCI = new CommandType("ResetHeadsetJCI");
		public static final CommandType ReadHeadsetInternalData = new CommandType("ReadHeadsetInternalData");
		public static final CommandType ChangeHeadsetFriendlyName = new CommandType("ChangeHeadsetFriendlyName");
		public static final CommandType ConfigureLED = new CommandType("ConfigureLED");
		
		private CommandType(String name) {
			m_name = name;
		}
	}
}
