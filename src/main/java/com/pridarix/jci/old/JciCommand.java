package com.pridarix.jci.old;

import com.pridarix.jci.JBDebug;
import com.pridarix.jci.JBUtils;

/** Class to encapsulate an old-style BlackBean command
 */
public final class JciCommand {
	
	/** Enum of all the command types (wire codes 0, 4, 9, 11, 14 and 15 are unused) */
	protected static class CommandType extends JBUtils.Enum {
		/**
		 * The constructor is private, so these constants are the only instances and every mapping
		 * below can compare them with ==.
		 */
		public final static CommandType GetHeadsetVersion		= new CommandType("GetHeadsetVersion");	
		public final static CommandType ReadPSKey				= new CommandType("ReadPSKey");		
		public final static CommandType WritePSKey				= new CommandType("WritePSKey");			
		public final static CommandType PostMessage				= new CommandType("PostMessage");		
		public final static CommandType CancelMessage			= new CommandType("CancelMessage");				
		public final static CommandType RegisterNotification	= new CommandType("RegisterNotification");	
		public final static CommandType CancelNotification		= new CommandType("CancelNotification");	
		public final static CommandType EventNotification		= new CommandType("EventNotification");	
		public final static CommandType ResetHeadsetJCI			= new CommandType("ResetHeadsetJCI");																		
		public final static CommandType ReadHeadsetInternalData	= new CommandType("ReadHeadsetInternalData");	
		public final static CommandType ChangeHeadsetFriendlyName	= new CommandType("ChangeHeadsetFriendlyName");						
		public final static CommandType ConfigureLED			= new CommandType("ConfigureLED");	

		/** Constructor
		 * @param name  Name for this enum result
		 */
		private CommandType(String name) {
			m_name = name;
		} 
	}
		
	
	/** Exception thrown when an unknown command type code is encountered */
	protected static class UnknownCommandTypeCode extends Exception {
		private static final long serialVersionUID = -8456338661376523004L;
	}
	
	
	/** Return the wire code for a command type, or 0xFF if unknown */
	protected static byte GetCommandTypeByte(final CommandType type) {		
		// 0xFF marks a type with no wire code. GetCommandTypeFromCode rejects it, so both mappings
		// must be edited together for each code to round-trip.
		byte result = (byte)0xFF;	
    	if (type == CommandType.GetHeadsetVersion) 		{ result = 1; }
    	else if (type == CommandType.ReadPSKey)  		{ result = 2; }
    	else if (type == CommandType.WritePSKey) 		{ result = 3; }
    	else if (type == CommandType.PostMessage)  		{ result = 5; }
    	else if (type == CommandType.CancelMessage)		{ result = 6; }
    	else if (type == CommandType.RegisterNotification )	{ result = 7; }
    	else if (type == CommandType.CancelNotification ) 	{ result = 8; }
    	else if (type == CommandType.EventNotification) 	{ result = 10; }
    	else if (type == CommandType.ResetHeadsetJCI)   	{ result = 12; }
    	else if (type == CommandType.ReadHeadsetInternalData)      { result = 13; }
    	else if (type == CommandType.ChangeHeadsetFriendlyName)   { result = 16; }
    	else if (type == CommandType.ConfigureLED)         { result = 17; }
    	return result;
	}
	
	
	/** Return the command type for a wire code */
	protected static CommandType GetCommandTypeFromCode(final byte code) throws UnknownCommandTypeCode {		
		CommandType result;
		switch (code) {
			case 1:		result = CommandType.GetHeadsetVersion; 		break;
			case 2:		result = CommandType.ReadPSKey;					break;
			case 3:		result = CommandType.WritePSKey;				break;
			case 5:		result = CommandType.PostMessage;				break;
			case 6:		result = CommandType.CancelMessage;				break;
			case 7:		result = CommandType.RegisterNotification;		break;
			case 8:		result = CommandType.CancelNotification;		break;
			case 10:	result = CommandType.EventNotification;			break;
			case 12: 	result = CommandType.ResetHeadsetJCI;			break;
			case 13: 	result = CommandType.ReadHeadsetInternalData; 	break;
			case 16: 	result = CommandType.ChangeHeadsetFriendlyName; break;
			case 17: 	result = CommandType.ConfigureLED; 				break;
			default: throw new UnknownCommandTypeCode();
		}
		return result; 
	}
	
	
	/** Construct from constituent parts
	 * 
	 * @param type         Command type
	 * @param clientTag    Client tag
	 * @param payloadBytes Payload bytes or null for none
	 */
	protected JciCommand(final CommandType type, final short clientTag, final byte[] payloadBytes ) { 		
		// The payload array is kept by reference, so later changes by the caller show up in what
		// GetBytes sends.
		m_type = type;		
		m_clientTag = clientTag; 		
		m_payloadBytes = payloadBytes;		
	}
	
	
	/** Return the client tag */
	protected short GetClientTag() { return m_clientTag; }
	
	
	/** Return the command type */
	protected CommandType GetCommandType() { return m_type; }
	
	
	/** Return the bytes to send over the wire for this command  */ 		
	protected byte[] GetBytes() { 		
		
		final int payloadLength;
		if (m_payloadBytes == null) 	{ payloadLength = 0; } 	
		else 							{ payloadLength = m_payloadBytes.length; } 			
		
		final byte[] result = new byte[payloadLength + 6];		
    	result[0] = (byte) 0xA0; 					// Magic number	    	
    	// A command puts the type at byte 1 and the client tag at bytes 2-3, high byte first: tag
    	// 0x1234 gives 0x12, 0x34. A response orders these fields differently.
    	result[1] = JciCommand.GetCommandTypeByte(m_type); 
    	result[2] = (byte) ((m_clientTag >> 8) & 255); 
    	result[3] = (byte) (m_clientTag & 255);		
    	result[4] = 0; 								// Reserved field    	    	
    	// The length is counted in 16-bit words, rounded up: 5 payload bytes give (5+1)/2 = 3. One
    	// byte holds at most 255 words, which is 510 bytes.
    	result[5] = (byte) ((payloadLength + 1) / 2);    	// Increase to next word if needed 		
    	if (m_payloadBytes != null) {  		
    		System.arraycopy(m_payloadBytes, 0, result, 6, m_payloadBytes.length);   	
    	} 		    	  		
		return result; 		
	}

	
	/** Get a string for logging the command */
	protected String GetLogString() {   
		// This returns null when debugging is off, so callers must check the result before using
		// it.
		if (!JBDebug.ENABLED) return null;
		String result = "JciCommand: type=" + JciCommand.GetCommandTypeByte(GetCommandType()) + "(" + m_type + ")";
		result += " clientTag=0x" + Integer.toHexString( m_clientTag & 0xFFFF);
		   	    
		if (m_payloadBytes == null)      { result += " with no payload bytes"; }
		else {
    		result += " with " + m_payloadBytes.length + " payload bytes: ";    				
    		result += JBUtils.FormatHex(m_payloadBytes, "");
		}
    	result += " Raw bytes: ";
    	// The whole wire image is built again just for the log.
    	result += JBUtils.FormatHex(GetBytes(), "");    	
    	return result;
	}
	        
	
	/// Member data
	protected final CommandType m_type;     ///< Command type
	protected final short m_clientTag;      ///< Client tag
	protected final byte[] m_payloadBytes;  ///< Bytes for this command's payload or null if none
}

/* EOF */
