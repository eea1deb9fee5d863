package com.pridarix.jci;

/**
 * A JBSerialPort is the base class that serial ports implement.
 */
public abstract class JBSerialPort {
	
	/**
	 * To have a simple class structure we are stuck with a two-stage object
	 * creation: the serial connection managing thread and the serial port
	 * code are each their own thing, and the thread registers itself here
	 * through SetAccumRxBytesTarget().
	 */
	protected JBSerialConnectionThread m_serialConnectionThread;

	/**
	 * This function will internally call SerialConnectionThread.AccumulateRxBytes()
	 * in order to let that thread handle these raw bytes.
	 */
	protected boolean InternalAccumulateRxBytes(byte[] recvdBytes) {
		// Received bytes are discarded, and false returned, until a JBSerialConnectionThread
		// registers itself.
		if (m_serialConnectionThread == null) {
			return false;
		}
		// Parsing and event callbacks run on the thread that called this method.
		m_serialConnectionThread.AccumulateRxBytes(recvdBytes);
		return true;
	}
	
	protected void SetAccumRxBytesTarget(JBSerialConnectionThread serialConnectionThread) {
		m_serialConnectionThread = serialConnectionThread;
	}
	
	public abstract void Close();
	
	/**
	 * Reads the available bytes and accumulates them.
	 * 
	 * @return true if successful, or false if error.
	 */
	protected abstract boolean ReadAndAccumBytes();
	
	/**
	 * @return a negative value on error, else the number of bytes written
	 */
	protected abstract int Write(byte[] bytes);
}
