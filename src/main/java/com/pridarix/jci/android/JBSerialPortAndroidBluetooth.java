/*
 * Adapts a Bluetooth socket to the JBSerialPort base class: the constructor takes the socket's
 * streams, ReadAndAccumBytes passes input one byte at a time to InternalAccumulateRxBytes, Write
 * sends and flushes, and Close closes the socket.
 */
package com.pridarix.jci.android;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.pridarix.jci.old.JBSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JBSerialPortAndroidBluetooth extends JBSerialPort {


	private String TAG = JBSerialPortAndroidBluetooth.class.getSimpleName();
	
	protected BluetoothSocket m_socket;	

	protected InputStream m_inputStream;
	protected OutputStream m_outputStream;

	public JBSerialPortAndroidBluetooth(BluetoothSocket s) throws Exception{
		m_socket = s;
		m_inputStream = m_socket.getInputStream();

		m_outputStream = m_socket.getOutputStream();
		
	}
	
	
	@Override
	public synchronized void Close() {
		Log.d(TAG, "JBSerialPortAndroidBluetooth >>> close");

		try {
			if (m_socket !=  null)
				m_socket.close();
		} catch (IOException e) {
			Log.w(TAG, "JBSerialPortAndroidBluetooth.Close() >>> IOException: " + e.getMessage());
		}

		// Cleared even when close threw, so a second Close skips the socket.
		m_socket = null;

	}

	@Override
	protected boolean ReadAndAccumBytes() {
		boolean success = false;
		byte[] readBuffer = new byte[1]; // read one byte at a time
		int bytesRead;

		// A one-byte read returns 1 on data, so reading goes on until a read throws, the stream
		// ends or a read returns 0; only the last gives true.
		do {
			try {
				bytesRead = m_inputStream.read(readBuffer);
			} catch (IOException e) {
				Log.w(TAG, "JBSerialPortAndroidBluetooth.ReadAndAccumBytes >>> IOException: " + e.getMessage());
				return success;
			}
			if (bytesRead > 0) {
				InternalAccumulateRxBytes(readBuffer);
			} else if (bytesRead < 0) {
				Log.w(TAG, "JBSerialPortAndroidBluetooth >>> Serial port read failed errno=" + bytesRead);
				return success;
			}
		} while (bytesRead == readBuffer.length);

		success = true;
		return success;	
	}

	@Override
	protected int Write(byte[] data) {

		// Reports data.length on success and -1 if the write or the flush throws; the flush is
		// tried even after a failed write.
		int bytesWritten = data.length;
		try {
			m_outputStream.write(data);
		} catch (IOException e) {
			bytesWritten = -1;
			Log.w(TAG, "JBSerialPortAndroidBluetooth.Write(1) >>> IOException: " + e.getMessage());

		}
		try {
			m_outputStream.flush();
		} catch (IOException e) {
			bytesWritten = -1;
			Log.w(TAG, "JBSerialPortAndroidBluetooth.Write(2) >>> IOException: " + e.getMessage());
		}

		return bytesWritten;
	}

}
