package com.pridarix.jci.old;

import com.pridarix.jci.JBDebug;
import com.pridarix.jci.JBEventHandler;

/**
 * A class representing a connection to a Pridarix device that can send commands
 * and receive responses. Runs as a thread that continually listens for the
 * reception of bytes on the specified serial port. Received events are passed
 * to a JBEventHandler.
 */
public class JBSerialConnectionThread extends Thread
{
    protected JBEventHandler m_eventHandler;
    protected JBSerialPort m_port;
    // Object for synchronizing reception and sending of command responses
    protected Object mLock = new Object();
    /**
     * Starts as an empty array, never null, so its length can always be read. On growth it is
     * replaced with a copy, not changed in place.
     */
    protected short[] m_registeredNotificationClientTags = new short[0];
    protected byte[] m_rxBuffer;
    protected int m_rxBufferNumValid;
    protected JciCommand m_lastCommand;
    protected JciResponse m_commandResponse;
    protected long m_commandTimeoutMillis;
    protected volatile boolean m_attemptHalt;

    /**
     * Creates a JBSerialConnectionThread object on the specified JBEventHandler
     * and serial port. The constructor sets the event handler in response to
     * this device and sets the JBSerialConnectionThread as the target for
     * received bytes using m_port.SetAccumRxBytesTarget.
     * 
     * @param eventHandler
     *            The JBEventHandler object on which to call callback methods in
     *            response to this device
     * @param port
     *            The serial port on which to listen for device responses
     */
    protected JBSerialConnectionThread(JBEventHandler eventHandler, JBSerialPort port)
    {
        super();

        m_eventHandler = eventHandler;
        m_port = port;

        // Registers this thread as the port's receiver. Until this runs, the port's
        // InternalAccumulateRxBytes returns false and delivers nothing.
        port.SetAccumRxBytesTarget(this);

        // set default command timeout
        m_commandTimeoutMillis = 6000;
    }

    /**
     * Loops until a read fails or a halt is requested. The halt flag is checked only between
     * reads, so a blocking read delays the halt. The port is closed only after a failed read, not
     * after a halt.
     */
    public void run()
    {
        boolean goodFd = true;
        while (goodFd && !m_attemptHalt)
        {
            goodFd = m_port.ReadAndAccumBytes();
        }
        if (!goodFd)
        {
            m_port.Close();
        }

        JBDebug.print("shutting down thread...");
    }

    /**
     * Requests the shutdown of the serial connection thread.
     */
    protected void AttemptHalt()
    {
        m_attemptHalt = true;
    }

    /**
     * Sends the specified array of raw bytes on the device's serial port.
     * 
     * @param bytes
     *            An array containing the bytes to send
     * @return true if the write was completely successful; false otherwise
     */
    protected boolean SendRawBytes(byte[] bytes)
    {
        boolean writeIsGood = false;

        if (bytes != null)
        {
            int writeError = m_port.Write(bytes);
            // A partial write counts as failure. A null array returns false without writing.
            if (writeError >= 0 && writeError == bytes.length)
            {
                writeIsGood = true;
            }
        }

        return (writeIsGood);
    }

    /**
     * Sends the specified JCI command on the device's serial port.
     * 
     * @param command
     *            The JciCommand object to send
     * @return The response to the command, or null if the command could not be
     *         sent or the timeout for receiving a response expires
     */
    protected JciResponse SendCommand(JciCommand command)
    {
        JciResponse response = null;
        if (command != null)
        {
            // The whole send-and-wait runs under mLock, so only one command is in flight at a
            // time. m_lastCommand is what the receive path matches responses against.
            synchronized (mLock)
            {
                m_lastCommand = command;

                JBDebug.print("about to write() in SendCommand() " + m_lastCommand.GetLogString());
                byte[] commandBytes = m_lastCommand.GetBytes();
                int numCommandBytes = commandBytes.length;

                int writeError = m_port.Write(commandBytes);
                if (writeError != numCommandBytes)
                {
                    JBDebug.print("write() in SendCommand() returned error " + writeError);
                }
                else if ((numCommandBytes & 1) != 0)
                {
                    // write a pad byte to even up our writes
                    byte[] zeroByte = new byte[1];
                    writeError = m_port.Write(zeroByte);
                    if (1 != writeError)
                    {
                        JBDebug.print("write() zeropad in SendCommand() returned error " + writeError);
                    }
                }

                JBDebug.print("waiting for response...");
                long timeWaited = 0;
                long startTimeMillis = System.currentTimeMillis();
                // The wait can end early, through a notifyAll or a spurious wakeup. So the loop
                // rechecks for a response and waits only for the remaining time. For example, with
                // a 6000 ms timeout and a wakeup at 2500 ms, the next wait is 3500 ms.
                while (true)
                {
                    if (m_commandResponse != null)
                    {
                        break;
                    }
                    timeWaited = System.currentTimeMillis() - startTimeMillis;
                    if (timeWaited >= m_commandTimeoutMillis)
                    {
                        break;
                    }
                    try
                    {
                        // wait releases mLock. That lets the receiving thread enter its
                        // synchronized blocks and deliver the response.
                        mLock.wait(m_commandTimeoutMillis - timeWaited);
                    } catch (InterruptedException ieException)
                    {
                        // Restores the interrupt flag so callers further up can still see the
                        // interrupt.
                        Thread.currentThread().interrupt();
                        m_lastCommand = null;
                        m_commandResponse = null;
                        return null;
                    }
                }

                // timeWaited is updated only before a wait. A response found at the top of the
                // loop is therefore accepted, not treated as a timeout.
                if (timeWaited >= m_commandTimeoutMillis)
                {
                    JBDebug.print("WaitTimeout() timed out");
                    response = null;
                }
                else
                {
                    response = m_commandResponse;
                    // Cleared so the next SendCommand does not take this response as its own.
                    m_commandResponse = null;
                }
                JBDebug.print("done waiting for response");

                // With no pending command, later command responses are dropped in
                // AccumulateRxBytes.
                m_lastCommand = null;
            }
        }
        return response;
    }

    /**
     * Accumulates the specified received bytes, and processes the received
     * bytes as appropriate. The implementation generally calls
     * SetCommandResponse or ReceiveEvent.
     * 
     *@param bytes The bytes that have been received on the serial port to accumulate
     */
    protected void AccumulateRxBytes(byte[] bytes)
    {
        // Grows to twice the needed size to limit reallocation. For example, 3 valid bytes plus 5
        // new ones give a 16-byte buffer. The buffer never shrinks, and bytes must not be null.
        if (m_rxBuffer == null || m_rxBuffer.length < m_rxBufferNumValid + bytes.length)
        {
            // expand the buffer
            int requiredCapacity = 2 * (m_rxBufferNumValid + bytes.length);

            byte[] newBuffer = new byte[requiredCapacity];

            if (m_rxBuffer != null)
            {
                System.arraycopy(m_rxBuffer, 0, newBuffer, 0, m_rxBufferNumValid);
            }

            m_rxBuffer = newBuffer;
        }

        System.arraycopy(bytes, 0, m_rxBuffer, m_rxBufferNumValid, bytes.length);
        m_rxBufferNumValid += bytes.length;

        // re-synchronize with the response stream, discarding non-response
        // bytes if necessary
        if (m_rxBufferNumValid >= 4)
        {
            // The sync check reads m_lastCommand and the tag array, so it holds mLock to see them
            // consistent with SendCommand.
            synchronized (mLock)
            {
                // At least 4 bytes are needed before the sync test runs. With fewer, bytes stay
                // buffered until more arrive.
                while (m_rxBufferNumValid >= 4
                        && !JciResponse.IsSynchronized(m_rxBuffer, m_lastCommand,
                                m_registeredNotificationClientTags))
                {
                    JBDebug.print("Attempting to resynchronize JCI parsing by discarding non-JCI byte: 0x"
                            + Integer.toHexString(m_rxBuffer[0] & 0xFF));

                    // discard the first byte and resume trying to synchronize
                    m_rxBufferNumValid--;
                    // Drops one byte at a time until the head of the buffer looks like the start
                    // of a message.
                    System.arraycopy(m_rxBuffer, 1, m_rxBuffer, 0, m_rxBufferNumValid);
                }
            }
        }

        // now the buffer should contain a complete response message, if one has
        // been fully received
        while (JciResponse.IsComplete(m_rxBuffer, m_rxBufferNumValid))
        {
            JciResponse response = null;
            try
            {
                response = new JciResponse(m_rxBuffer, m_rxBufferNumValid);
            } catch (Exception e)
            {
                // should not happen because isComplete did not return false
                e.printStackTrace();
                return;
            }
            int numBytesInMessage = response.GetNumBytes();

            // Events are dispatched outside mLock, so handler callbacks never hold up a waiting
            // SendCommand.
            if (response.IsEvent())
            {
                JBDebug.print("Got event: " + response.GetLogString());
                ReceiveEvent(response);
            }
            else
            {
                synchronized (mLock)
                {
                    if (m_lastCommand != null)
                    {
                        // A response is accepted only if both its client tag and its type match
                        // the pending command. A mismatch is dropped and SendCommand keeps
                        // waiting.
                        if (response.GetClientTag() == m_lastCommand.GetClientTag()
                                && response.GetResponseType() == m_lastCommand.GetCommandType())
                        {
                            JBDebug.print("Got expected command response: " + response.GetLogString());
                            // This is called while mLock is held. Java monitors are reentrant, so
                            // SetCommandResponse's own synchronized block does not deadlock.
                            SetCommandResponse(response);
                        }
                        else
                        {
                            JBDebug.print("Got unexpected command response (ignoring it): "
                                    + response.GetLogString());
                        }
                    }
                }
            }

            // remove the message bytes from the buffer
            System.arraycopy(m_rxBuffer, numBytesInMessage, m_rxBuffer, 0, m_rxBufferNumValid - numBytesInMessage);
            // The message's bytes are removed whether it was delivered, ignored or was an event.
            m_rxBufferNumValid -= numBytesInMessage;
        }
        // else we haven't received all of a message yet
    }

    /**
     * Sets the specified command response and notifies the thread calling
     * SendCommand of its arrival
     * 
     * @param response
     *            The JciResponse object representing the command response that
     *            has been received
     */
    protected void SetCommandResponse(JciResponse response)
    {
        m_commandResponse = response;

        // A successful RegisterNotification response adds its client tag. Later messages carrying
        // that tag can then pass the sync check.
        if (response.GetResponseType() == JciCommand.CommandType.RegisterNotification && response.IsOK())
        {
            short[] newNotificationClientTags = new short[m_registeredNotificationClientTags.length + 1];
            System.arraycopy(m_registeredNotificationClientTags, 0, newNotificationClientTags, 0,
                    m_registeredNotificationClientTags.length);
            newNotificationClientTags[m_registeredNotificationClientTags.length] = response.GetClientTag();
            m_registeredNotificationClientTags = newNotificationClientTags;
        }

        JBDebug.print("SetCommandResponse before signaling the SendCommand thread");

        synchronized (mLock)
        {
            // notify the waiting thread that we have a response
            mLock.notifyAll();
            JBDebug.print("SetCommandResponse after signaling the SendCommand thread");
        }

    }

    /**
     * Processes the specified received event and calls the appropriate callback
     * methods on the registered event handler.
     * 
     * @param event
     *            The JciResponse object representing the event that has been
     *            received
     */
    protected void ReceiveEvent(JciResponse event)
    {
        JBDeviceIds.HSEvent anEnum = JBDeviceIds.GetHSEventFromID("", event.GetEventMessageID());
        // The ID is masked to 16 bits so a negative short prints as 4 hex digits.
        JBDebug.print("Received JCI event: 0x" + Integer.toHexString(event.GetEventMessageID() & 0xFFFF) + " "
                + anEnum.toString());

        if (m_eventHandler != null)
        {
            // Only ring, call start (answer or audio connect) and call end (end, reject or audio
            // disconnect) reach the handler. All other events are only logged.
            if (anEnum == JBDeviceIds.HSEvent.HFP_RING_IND)
            {
                m_eventHandler.OnIncomingCallRing();
            }
            else if (anEnum == JBDeviceIds.HSEvent.EventCallAnswered || anEnum == JBDeviceIds.HSEvent.HFP_AUDIO_CONNECT_IND)
            {
                m_eventHandler.OnIncomingCallStarted();
            }
            else if (anEnum == JBDeviceIds.HSEvent.EventEndOfCall || anEnum == JBDeviceIds.HSEvent.HFP_REJECT_CALL_CFM
                    || anEnum == JBDeviceIds.HSEvent.HFP_AUDIO_DISCONNECT_IND)
            {
                m_eventHandler.OnCallEnded();
            }
            else if (anEnum == JBDeviceIds.HSEvent.EventPowerOff)
            {
                // no action for power off
            }
        }
    }
}
