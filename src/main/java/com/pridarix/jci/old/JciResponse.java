package com.pridarix.jci.old;

import com.pridarix.jci.JBDebug;
import com.pridarix.jci.JBUtils;
import com.pridarix.jci.JciEvents;

/** Class to encapsulate an old-style BlackBean JCI response
 */
public final class JciResponse {
	
	/** Enum of the return codes */
	protected static class ReturnCode extends JBUtils.Enum {

		public final static ReturnCode Success						= new ReturnCode("Success");											
		public final static ReturnCode UnrecognizedCommand			= new ReturnCode("UnrecognizedCommand");			
		public final static ReturnCode InvalidParameter				= new ReturnCode("InvalidParameter");				  
		public final static ReturnCode DynamicMemoryAllocationFails	= new ReturnCode("DynamicMemoryAllocationFails"); 
		public final static ReturnCode CommandPayloadLenMismatch	= new ReturnCode("CommandPayloadLenMismatch");	
		public final static ReturnCode PSKeyWriteFailure			= new ReturnCode("PSKeyWriteFailure");			  
		public final static ReturnCode TooManyNotifications 		= new ReturnCode("TooManyNotifications"); 		 
		public final static ReturnCode NotificationRegistrationFailureOther = new ReturnCode("NotificationRegistrationFailureOther");
		public final static ReturnCode RegTableDoesntExist   		= new ReturnCode("RegTableDoesntExist"); 		 
		public final static ReturnCode NativeCommandTooLong			= new ReturnCode("NativeCommandTooLong");       
		public final static ReturnCode DSPnotStarted				= new ReturnCode("DSPnotStarted");           
		public final static ReturnCode UnsupportedStreamModeCommand = new ReturnCode("UnsupportedStreamModeCommand");
		public final static ReturnCode NotImplemented     			= new ReturnCode("NotImplemented"); 		
		public final static ReturnCode GeneralError					= new ReturnCode("GeneralError");
		
		/** Constructor
		 * @param name  Name for this enum result
		 */
		private ReturnCode(String name) {
			m_name = name;
		} 
	}
	
	
	/** Exception thrown when the response isn't complete */
	protected static class IncompleteException extends Exception {
		private static final long serialVersionUID = -6092371874689586100L;
	}

	
	/** Return the wire code for a return code, or 0xF0 if unknown */
	protected static byte GetReturnCodeByte(final ReturnCode returnCode) {
		// An unlisted code yields 0xF0. GeneralError is tested outside the chain and gets 0xFF.
		byte result = (byte)0xF0;	
		
		if      (returnCode == ReturnCode.Success)  						{ result = 0x00; }
		else if (returnCode == ReturnCode.UnrecognizedCommand)			{ result = 0x01;  }
		else if (returnCode == ReturnCode.InvalidParameter)  				{ result = 0x02;  }
		else if (returnCode == ReturnCode.DynamicMemoryAllocationFails)	{ result = 0x03;  }
		else if (returnCode == ReturnCode.CommandPayloadLenMismatch ) 	{ result = 0x04;  }
		else if (returnCode == ReturnCode.PSKeyWriteFailure)  			{ result = 0x09;  }
		else if (returnCode == ReturnCode.TooManyNotifications )        { result = 0x10;  }
		else if (returnCode == ReturnCode.NotificationRegistrationFailureOther )     { result = 0x11;  }
		else if (returnCode == ReturnCode.RegTableDoesntExist ) 		{ result = 0x15;  }
	    else if (returnCode == ReturnCode.NativeCommandTooLong )        { result = 0x16;  }
	    else if (returnCode == ReturnCode.DSPnotStarted )               { result = 0x17;  }
	    else if (returnCode == ReturnCode.UnsupportedStreamModeCommand ){ result = 0x18;  }
	    else if (returnCode == ReturnCode.NotImplemented )      		{ result = 0x19;  } 
		
		if (returnCode == ReturnCode.GeneralError)  { result = (byte)0xFF;  }
		return result;
	}
	
	
	/** Return the return code for a wire code; unknown codes map to GeneralError */
	protected static ReturnCode GetReturnCodeFromCode(final byte code) {
		// Every unlisted byte becomes GeneralError, so the original value is lost and logging
		// later shows 0xFF.
		ReturnCode result;
		switch (code) {
			case 0x00: result = ReturnCode.Success; break;
			case 0x01: result = ReturnCode.UnrecognizedCommand; break;
			case 0x02: result = ReturnCode.InvalidParameter; break;
			case 0x03: result = ReturnCode.DynamicMemoryAllocationFails; break;
			case 0x04: result = ReturnCode.CommandPayloadLenMismatch; break;
			case 0x09: result = ReturnCode.PSKeyWriteFailure; break;
			case 0x10: result = ReturnCode.TooManyNotifications; break;
			case 0x11: result = ReturnCode.NotificationRegistrationFailureOther ; break;
			case 0x15: result = ReturnCode.RegTableDoesntExist; break;
			case 0x16: result = ReturnCode.NativeCommandTooLong; break;
			case 0x17: result = ReturnCode.DSPnotStarted; break;
			case 0x18: result = ReturnCode.UnsupportedStreamModeCommand; break;
			case 0x19: result = ReturnCode.NotImplemented; break;
			default: result = ReturnCode.GeneralError; break; 
		}
		
		return result;					
	}
	
	
	/** Construct from some bytes
	 * 
	 * @param data          The byte data
	 * @param numDataBytes  The number of valid bytes in data
	 * 
	 * @throws IncompleteException            Throw if the response isn't complete
	 * @throws JciCommand.UnknownCommandTypeCode  When the command code is unknown
	 */		
	protected JciResponse( final byte[] data, final int numDataBytes )		
			throws IncompleteException, JciCommand.UnknownCommandTypeCode
	{    	
		// IsComplete guarantees that numDataBytes covers every byte read below, including bytes
		// 6-7 of an event.
		if (!IsComplete(data, numDataBytes)) {
			throw new IncompleteException();
		} 

		// The client tag is big-endian in bytes 0-1. Masking byte 1 stops sign extension: 0x12,
		// 0xF4 gives 0x12F4, not 0xFFF4.
		m_clientTag = (short) (( ( short ) data[0] << 8 )  | ( ( short ) data[1] & 0xFF));
		// A response carries the tag first and the type at byte 2. IsComplete has already rejected
		// unknown codes, so this cannot throw here.
		m_responseType = JciCommand.GetCommandTypeFromCode( data[2] );
		m_returnCode = GetReturnCodeFromCode( data[3] );
		m_responseAttribute = data[4];
		
		// Byte 5 holds the unsigned payload length in 16-bit words
		final int numPayloadWords = data[5] & 0xFF;
		int numPayloadBytes; 
		int payloadStartByte;
		if (IsEvent()) {			
			// In an event the first payload word is the message ID, stored low byte first: 0x34,
			// 0x12 gives 0x1234.
			m_eventMessageID = (short)(0xFF & (short) data[6] | ((short) data[7]) << 8);
			if (numPayloadWords >= 1) {
				// The ID word is removed from the count, so 3 words give 4 payload bytes starting
				// at byte 8.
				numPayloadBytes = (numPayloadWords - 1)*2;	 			
			} else {
				// With a zero word count the ID is still read from bytes 6-7, which IsComplete
				// requires for every event.
				numPayloadBytes = 0;
			}
			payloadStartByte = 8;
		} else {			
			m_eventMessageID = 0;
			numPayloadBytes = numPayloadWords * 2;			
			payloadStartByte = 6;
		}
		
	    // The payload length is always even. An empty payload is stored as null, never as a
	    // zero-length array.
	    if (numPayloadBytes > 0) {
	        final byte[] tempBytes = new byte[ numPayloadBytes ];
	        
	        System.arraycopy(data, payloadStartByte, tempBytes, 0, numPayloadBytes);
	        m_payloadBytes = JBUtils.swab(tempBytes);
	    } else {
	        m_payloadBytes = null;
	    }	
	}

	
	/** Check whether a set of received bytes constitute a complete but not necessarily valid response
	 * @param data          The byte data
	 * @param numDataBytes  The number of valid bytes in data
	 */
	protected static boolean IsComplete(final byte[] data, final int numDataBytes) {
		boolean result = false;
		// An unknown type code returns false instead of throwing, so a garbled stream looks
		// incomplete to the caller.
		if (data != null && numDataBytes >= 6 && data[4] == 0) {						   // Reserved field must be 0     
			JciCommand.CommandType type;
			try {
				type = JciCommand.GetCommandTypeFromCode(data[2]);
			} catch(JciCommand.UnknownCommandTypeCode e) { return result; }
						
			// Events need the eight bytes that hold the message ID. Every type needs the six
			// header bytes plus twice the word count, so 3 words need 12 bytes.
			if ((type != JciCommand.CommandType.EventNotification || numDataBytes >= 8) &&
				( numDataBytes >= ((data[5] & 0xFF) * 2) + 6))					
			{ result = true; }		
		}
		return result;
	} 
	
	
	/** Check whether a set of received bytes are synchronized with respect to a given command to which the response is expected 
	 * @param data                             The byte data
	 * @param lastCommand                      The last command sent out that an incoming response is expected or null if none
	 * @param registeredNotificationClientTags Set of client tags that are valid for notifications or null for none
	 */
	protected static boolean IsSynchronized(final byte[] data, final JciCommand lastCommand, final short[] registeredNotificationClientTags) {
		// Null data, or too few bytes to read the tag and type, count as synchronized because
		// nothing yet contradicts the expected response.
		boolean result = true;
		if (data != null && data.length >= 3) {
			JciCommand.CommandType responseType;
			try { responseType = JciCommand.GetCommandTypeFromCode(data[2]); }
			catch(JciCommand.UnknownCommandTypeCode e) { return false; }
			
			final short clientTag  = (short) (((short) data[0] << 8) | ((short) data[1] & 0xFF));
			
			// Events don't answer lastCommand. They are accepted only if their tag is registered,
			// and a null list accepts none.
			if (responseType == JciCommand.CommandType.EventNotification) {
				result = false;
				// Events are matched against the registered notification client tags
				for (int i = 0; registeredNotificationClientTags != null && i < registeredNotificationClientTags.length; ++i) {
					if (clientTag == registeredNotificationClientTags[i]) { result = true; break; }
				} 
			} else {		
				// Any other response must echo both the client tag and the type of the last
				// command sent.
				if (lastCommand == null) { 	// No previous command?
					result = false;
				} else if (!(clientTag == lastCommand.GetClientTag() && responseType == lastCommand.GetCommandType())) {  
					result = false;					
				}
			}		
		}
		return result;
	}

	
	/** Is the response an "OK" result? */
	protected boolean IsOK() {return( m_returnCode == ReturnCode.Success && m_responseAttribute == 0 ); }
	
	/** Return the return code */
	protected ReturnCode GetReturnCode() { return m_returnCode; }
	
	/** Is this response an event */
	protected boolean IsEvent()								{ return (m_responseType == JciCommand.CommandType.EventNotification); }
				
	/** Return the client tag */
	protected short GetClientTag() { return m_clientTag; }
	
	/** Return the command type */
	protected JciCommand.CommandType GetResponseType() { return m_responseType; }
	
	/** Return the event message ID or 0x0000 if not an event */
	protected short GetEventMessageID() { return m_eventMessageID; } 
	
	/** Get the total number of bytes in the response */
	protected int GetNumBytes() {
		// For events this equals the 6 + 2 × words bytes that IsComplete required, because the ID
		// word is counted in the header. The exception is a zero-word event, which occupies 8
		// bytes.
		return (IsEvent() ? 8 : 6) + GetNumPayloadBytes();
	}
	
	/** Get the number of payload bytes */
	protected int GetNumPayloadBytes() { return (m_payloadBytes == null ? 0 : m_payloadBytes.length); }
	
	/** Get a copy of the payload bytes or null if none */
	protected byte[] GetPayloadBytes() {
		// A copy is returned so callers cannot alter the stored payload.
		byte[] result;
		if (m_payloadBytes == null) {
			result = null;
		} else {		
			result = new byte[m_payloadBytes.length];
			System.arraycopy(m_payloadBytes, 0, result, 0, m_payloadBytes.length);
		}
		return result;
	}
	
	
	/** Get a string for logging this response */
	protected String GetLogString() {
		// This returns null when debugging is off.
		if (!JBDebug.ENABLED) return null;
		
		String result = "JciResponse: type=" + JciCommand.GetCommandTypeByte(m_responseType) + "(" + m_responseType + ")";
		result += " clientTag=0x" + Integer.toHexString(m_clientTag & 0xFFFF);
		result += " responseAttribute=0x" + Integer.toHexString(m_responseAttribute & 0xFF);
		result += " returnCode=0x" + Integer.toHexString(JciResponse.GetReturnCodeByte(m_returnCode)&0xFF) +"(" + m_returnCode + ")"; 
		result += "  eventMessageID=0x" + Integer.toHexString(m_eventMessageID & 0xFFFF);
		// An ID of 0 means the response is not an event, so no event name is looked up.
		if (m_eventMessageID != 0) {                    
			result += "(" + JciEvents.GetHSEventFromID( m_eventMessageID ) + ") ";
		}    
		if (m_payloadBytes == null)      { result += " with no payload bytes"; }
		else {
    		result += " with " + m_payloadBytes.length + " payload bytes: ";
    		result += JBUtils.FormatHex(m_payloadBytes, "");
		}
    	
		return result;
	}
	
	
	/// Member data
	protected final short m_clientTag;                             ///< Client tag
	protected final JciCommand.CommandType m_responseType;  ///< Response type, same as corresponding command type 
	protected final ReturnCode m_returnCode;                       ///< Return code from headset
	protected final byte m_responseAttribute;                       ///< Response attribute.  0 indicates success
	protected final short m_eventMessageID;                        ///< Message ID if this is an event  
	protected final byte[] m_payloadBytes;                         ///< Bytes for this response's payload or null if none
}


/* EOF */
