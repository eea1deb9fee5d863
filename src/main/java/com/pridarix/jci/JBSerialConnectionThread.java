package com.pridarix.jci;

/**
 * The run() loop reads and parses incoming bytes while other threads call SendCommand().
 * SendCommand holds mLock for the whole exchange, so only one command at a time waits for a
 * response.
 */
public class JBSerialConnectionThread extends Thread {
	/**
	 * A value of true means that the user of this JBSerialConnectionThread
	 * instance is all done with it and the thread should go away.  The
	 * Java thread management functions are not sufficient for this because
	 * JBSerialConnectionThread implements a conditional wait for a JCI
	 * command response.
	 *
	 * We only ever get from false to true and never in reverse, so we don't
	 * bother locking access to it.
	 */
	protected volatile boolean m_attemptHalt;

	/**
	 * m_lastCommand and m_rxBuffer together comprise a lot of shared data
	 * between threads.
	 *
	 * m_lastCommand and m_commandResponse are for SendCommand() to do the
	 * equivalant of running a conditional variable wait() in one thread while
	 * some other thread can set the value that the wait() is waiting for.
	 * SendCommand() sets m_lastCommand within a block holding mLock while it
	 * issues the command and while it blocks waiting for a response to that
	 * command.  When SetCommandResponse() receives the response to a command,
	 * it sets m_commandResponse; then while holding mLock, it signals to all
	 * waiting threads by calling mLock.notifyAll().  When SendCommand()'s
	 * thread sees m_commandResponse set, it will copy the response locally
	 * and then set m_commandResponse to null again.
	 *
	 * Changes to m_lastCommand have to be consistent between the thread
	 * calling SendCommand() and the one calling AccumulateRxBytes(), or else
	 * (1) AccumulateRxBytes() will misinterpret a response and (2) worse, the
	 * caller of SendCommand() could get the wrong response.
	 */
	protected Object mLock;
	/**
	 * Null whenever no command is waiting. A command response that arrives while this is null, or
	 * that does not match it, is dropped.
	 */
	protected JciCommand m_lastCommand;
	protected JciResponse m_commandResponse;
	
	/**
	 * Receives event notifications and connection requests.
	 */
	protected JBEventHandler m_eventHandler;
	
	/**
	 * The serial port we belong to.
	 */
	protected JBSerialPort m_port;

	/**
	 * How long SendCommand() should wait before giving up when no response is
	 * received.
	 */
	protected long m_commandTimeoutMillis;

	// Holds list of registered notification client tags so we know what kinds
	// of events to handle later.
	protected short[] m_registeredNotificationClientTags;
	
	/**
	 * Only the first m_rxBufferNumValid bytes are data. The rest is spare capacity, and every
	 * valid packet starts at index 0.
	 */
	protected byte[] m_rxBuffer;
	protected int m_rxBufferNumValid;
	
	/**
	 * Registers this thread as the target of the serial port's received bytes.
	 * 
	 * @param eventHandler
	 * @param serialPort
	 */
	protected JBSerialConnectionThread(JBEventHandler eventHandler, JBSerialPort serialPort) {
		mLock = new Object();
		// Starts as an empty array, not null, so the tag list can always be copied and passed to
		// IsSynchronized.
		m_registeredNotificationClientTags = new short[0];
		m_eventHandler = eventHandler;
		m_port = serialPort;
		// This only routes received bytes to this object; no reading happens until start() runs
		// run().
		m_port.SetAccumRxBytesTarget(this);
		
		// 6000 ms, meaning a command gets six seconds to answer.
		m_commandTimeoutMillis = 6000L;
	}
	
	public void run() {
		boolean ok = true;
		while (ok && !m_attemptHalt) {
			ok = m_port.ReadAndAccumBytes();
		}
		// The port is closed and disconnect requested only after a read error. Stopping through
		// AttemptHalt leaves the port open.
		if (!ok) {
			m_eventHandler.OnRequestDisconnectBluetooth();
			m_port.Close();
		}
		JBDebug.print("shutting down thread...");
	}
	
	/**
	 * Asks the read loop in run() to stop.  Note that SendCommand will not
	 * immediately return as a result of this call.
	 */
	protected void AttemptHalt() {
		m_attemptHalt = true;
	}
	
	/**
	 * Write an array of bytes to the serial port.
	 * @return true if it was exactly able to write every byte in the passed-in
	 * array, or false if it could not write all bytes or if there was any
	 * error.
	 */
	protected boolean SendRawBytes(byte[] rawBytes) {
		boolean result = true;
		if (rawBytes == null) {
			result = false;
		} else {
			int numActuallyWritten = m_port.Write(rawBytes);
			if (numActuallyWritten < 0) {
				m_eventHandler.OnRequestDisconnectBluetooth();
				result = false;
			} else {
				result = (numActuallyWritten == rawBytes.length);
			}
		}
		return result;
	}
	
	/**
	 * Send the passed-in JciCommand.  Block until a response is successfully
	 * waited upon and then return.
	 * 
	 * @return null if the command is null, the wait is interrupted or a
	 * response is not received in time, or the response.
	 */
	protected JciResponse SendCommand(JciCommand commandToSend) {
		JciResponse responseToPassBack = null;
		if (commandToSend != null) {
			synchronized (mLock) {
				m_lastCommand = commandToSend;
				
				JBDebug.print("about to write() in SendCommand() " + m_lastCommand.GetLogString());
				byte[] bytesToSend = m_lastCommand.GetBytes();
				int numBytesToSend = bytesToSend.length;
				int numBytesActuallyWritten = m_port.Write(bytesToSend);
				if (numBytesActuallyWritten != numBytesToSend)
				{
					JBDebug.print("write() in SendCommand() returned error " + numBytesActuallyWritten);
					m_eventHandler.OnRequestDisconnectBluetooth();
				}
				else if ((numBytesToSend & 1) != 0)
				{
					// Pad an odd-length command with a zero byte
					byte[] empty = new byte[1];
					numBytesActuallyWritten = m_port.Write(empty);
					if (1 != numBytesActuallyWritten) {
						JBDebug.print("write() zeropad in SendCommand() returned error " + numBytesActuallyWritten);
						m_eventHandler.OnRequestDisconnectBluetooth();
					}
				}
	
				JBDebug.print("waiting for response...");
				long elapsedTime = 0;
				long startTime = System.currentTimeMillis();
				while (m_commandResponse == null) {
					elapsedTime = System.currentTimeMillis() - startTime;
					if (elapsedTime >= m_commandTimeoutMillis) {
						break;
					}
					try {
						// wait() releases mLock, so AccumulateRxBytes can deliver the response.
						// The loop re-checks after spurious wakeups and recomputes the remaining
						// time. The break above keeps the argument positive, because wait(0) would
						// block forever.
						mLock.wait(m_commandTimeoutMillis - elapsedTime);
					} catch (InterruptedException e) {
						// Restore the interrupted status
						Thread.currentThread().interrupt();
						// Interrupt status is restored and the caller gets null.
						m_lastCommand = null;
						m_commandResponse = null;
						return responseToPassBack;
					}
				}
				
				if (elapsedTime >= m_commandTimeoutMillis) {
					JBDebug.print("WaitTimeout() timed out");
				} else {
					responseToPassBack = m_commandResponse;
					m_commandResponse = null;
				}
				
				JBDebug.print("done waiting for response");
				// Cleared while still holding mLock, so a late response to this command is treated
				// as unexpected.
				m_lastCommand = null;
			}
		}
		return responseToPassBack;
	}
	
	/**
	 * Accumulates received bytes and parses them into JCI responses and
	 * events.  This is done as a convenience to subclasses so that they don't
	 * have to maintain their own buffer of incoming bytes.
	 */
	protected void AccumulateRxBytes(byte[] recvdBytes) {
		// If first time through then m_rxBuffer is null.  Grow the buffer
		// whenever the new bytes don't fit.
		if (m_rxBuffer == null || m_rxBuffer.length < m_rxBufferNumValid + recvdBytes.length) {
			// Doubling the needed size keeps regrowth rare: 10 valid bytes plus 6 new ones gives a
			// capacity of 32.
			int newCapacity = (m_rxBufferNumValid + recvdBytes.length) * 2;
			byte[] tempBuffer = new byte[newCapacity];
			if (m_rxBuffer != null) {
				System.arraycopy(m_rxBuffer, 0, tempBuffer, 0, m_rxBufferNumValid);
			}
			m_rxBuffer = tempBuffer;
		}
		System.arraycopy(recvdBytes, 0, m_rxBuffer, m_rxBufferNumValid, recvdBytes.length);
		m_rxBufferNumValid += recvdBytes.length;
		
		// Now that we have at least 4 bytes, we can check whether the buffer
		// starts with a JCI packet.
		if (m_rxBufferNumValid >= 4) {
			synchronized (mLock) {
				// Inside the same lock and while re-calling
				// JciResponse.IsSynchronized(), re-read member variables
				// m_lastCommand and m_registeredNotificationClientTags.  This is
				// so events that might be coming in after more "register
				// for notification" commands are issued by SendCommand can still
				// be matched with a valid recipient.
				while (m_rxBufferNumValid >= 4) {
					if (JciResponse.IsSynchronized(m_rxBuffer, m_lastCommand, m_registeredNotificationClientTags)) {
						break;
					}
					JBDebug.print("Attempting to resynchronize JCI parsing by discarding non-JCI byte: 0x" + Integer.toHexString(((int)m_rxBuffer[0])&0xFF));
					// Shifts the buffer left by one byte; the pre-decrement makes the copy length
					// the new valid count.
					System.arraycopy(m_rxBuffer, 1, m_rxBuffer, 0, --m_rxBufferNumValid);
				}
			}
		}
		
		// We have enough data to create a JciResponse.  Do it.
		while (JciResponse.IsComplete(m_rxBuffer, m_rxBufferNumValid)) {
			JciResponse response;
			try {
				response = new JciResponse(m_rxBuffer, m_rxBufferNumValid);
			} catch (Exception exception) {
				exception.printStackTrace();
				System.arraycopy(m_rxBuffer, 1, m_rxBuffer, 0, --m_rxBufferNumValid);
				return;
			}
			int numBytes = response.GetNumBytes();
			
			if (response.IsEvent()) {
				JBDebug.print("Got event: " + response.GetLogString());
				ReceiveEvent(response);
			}
			else {
				// Response to a command: pass it on only if it matches the
				// command currently waiting for a response.
				short commandClientTag;
				synchronized (mLock) {
					boolean OK2Assign = m_lastCommand!=null;
					if (OK2Assign) {
						commandClientTag = m_lastCommand.GetClientTag();
						// Both the client tag and the command type must match before the waiting
						// SendCommand is given the response.
						OK2Assign = response.GetClientTag() == commandClientTag && response.GetResponseType() == m_lastCommand.GetCommandType();
						if (OK2Assign) {
							JBDebug.print("Got expected command response: " + response.GetLogString());
							SetCommandResponse(response);
						}
						else {
							JBDebug.print("Got unexpected command response (ignoring it): " + response.GetLogString());
						}
					}
				}
			}
			
			// Remove response bytes from the receive buffer.
			System.arraycopy(m_rxBuffer, numBytes, m_rxBuffer, 0, m_rxBufferNumValid - numBytes);
			m_rxBufferNumValid -= numBytes;
		}
	}
	
	
	/**
	 * This is called from AccumulateRxBytes.  It hands the response on to
	 * the thread waiting in SendCommand().
	 */
	protected void SetCommandResponse(JciResponse response) {
		// Set before notifyAll, so the woken SendCommand sees it non-null. Callers already hold
		// mLock, and the inner synchronized block re-enters it.
		m_commandResponse = response;
	
		// If the user issued a register for notifications command then this
		// response's ClientTag will become a valid one the user will
		// receive notification messages for.
		if (response.GetResponseType() == JciCommand.CommandType.RegisterNotification && response.IsOK()) {
			// The array is replaced rather than changed in place. A repeated tag is appended
			// again.
			short[] newTagList = new short[m_registeredNotificationClientTags.length + 1];
			System.arraycopy(m_registeredNotificationClientTags, 0, newTagList, 0, m_registeredNotificationClientTags.length);
			newTagList[m_registeredNotificationClientTags.length] = response.GetClientTag();
			m_registeredNotificationClientTags = newTagList;
		}
		
		JBDebug.print("SetCommandResponse before signaling the SendCommand thread");
		synchronized (mLock) {
			// Wake up whoever is waiting
			mLock.notifyAll();
			JBDebug.print("SetCommandResponse after signaling the SendCommand thread");
		}
	}

  protected void ReceiveEvent(JciResponse event)
  {
		JBDeviceIds.HSEvent hsEventType = JBDeviceIds.GetHSEventFromID("", event.GetEventMessageID());
		JBDebug.print("Received JCI event: 0x" + Integer.toHexString(((int)event.GetEventMessageID())&0xFFFF) + " " + hsEventType.toString());
			
		if (null != m_eventHandler) {
			m_eventHandler.OnHeadsetEvent(event.GetEventMessageID(), hsEventType.toString());
	    // OnHeadsetEvent has already been called for every event; these calls add specific
	    // notifications for the event types below.
	    if (hsEventType == JBDeviceIds.HSEvent.HFP_RING_IND) {
			  m_eventHandler.OnIncomingCallRing();
			} else if (hsEventType == JBDeviceIds.HSEvent.EventCallAnswered || hsEventType == JBDeviceIds.HSEvent.HFP_AUDIO_CONNECT_IND) {
			  m_eventHandler.OnIncomingCallStarted();
			} else if (hsEventType == JBDeviceIds.HSEvent.EventEndOfCall || hsEventType == JBDeviceIds.HSEvent.HFP_REJECT_CALL_CFM || hsEventType == JBDeviceIds.HSEvent.HFP_AUDIO_DISCONNECT_IND) {
			  m_eventHandler.OnCallEnded();
			} else if (hsEventType == JBDeviceIds.HSEvent.EventPowerOff) {
			  m_eventHandler.OnRequestDisconnectBluetooth();
			}
		}
  }
}
