package com.pridarix.jci.old;

/**
 * Base for a byte transport. Subclasses implement Write, ReadAndAccumBytes and Close, and pass
 * received bytes to InternalAccumulateRxBytes.
 */
public abstract class JBSerialPort
{

    /**
     * The serial connection thread receiving bytes via this port.
     */
    protected JBSerialConnectionThread m_serialConnectionThread;

    // ************************************ Methods called by
    // the JBSerialConnectionThread that was instantiated with this port

    /**
     * Sets the JBSerialConnectionThread that will receive the bytes. Called by
     * JBSerialConnectionThread when it is instantiated with this port.
     *@param serialConnectionThread The JBSerialConnectionThread that will receive the bytes.
     */
    protected void SetAccumRxBytesTarget(JBSerialConnectionThread serialConnectionThread)
    {
        m_serialConnectionThread = serialConnectionThread;
    }

    // ************************ Internal JBSerialConnectionThread methods

    /**
     * Passes received bytes to the serial connection thread of this port.
     * @return false if no serial connection thread has been set; true otherwise
     */
    protected boolean InternalAccumulateRxBytes(byte[] rxBytes)
    {
        boolean goodToGo = true;
        if (m_serialConnectionThread == null)
        {
            goodToGo = false;
        }
        else
        {
            m_serialConnectionThread.AccumulateRxBytes(rxBytes);
            goodToGo = true;
        }

        return goodToGo;
    }

    // ************************ Methods that must be implemented in port subclasses

    /**
     * Sends bytes to the serial port.
     * 
     * @param array  The bytes to send
     * @return the number of bytes written, or a negative value on error
     */
    protected abstract int Write(byte[] array);

    /**
     * Called by the thread running the serial port to block and continually
     * read in received bytes from the serial port stream.
     * @return true if we were able to attempt to read bytes; false otherwise
     */
    protected abstract boolean ReadAndAccumBytes();

    /**
     * Closes the serial port.
     */
    public abstract void Close();

}
