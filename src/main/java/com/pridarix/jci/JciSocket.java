/*
 * Runs a JCI request/response link over an Android Bluetooth socket. The constructor wraps the
 * socket's streams and starts a reader thread. That thread feeds each received byte to
 * AccumulateRxBytes, which frames events and command responses in a growing receive buffer. Events
 * go straight to the HSEventListener, while a response is stored into the JciResponse that
 * SendCommand is blocked on, with mLock carrying the handoff between the two threads. A read or
 * write failure goes through onSocketError, and the reader then closes both streams and the
 * socket.
 */
package com.pridarix.jci;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JciSocket {
    private static final String TAG = JciSocket.class.getSimpleName();
    
    /**
     * Callbacks run on the reader thread for events and read failures, and on the sending thread
     * when a write fails.
     */
    protected interface HSEventListener {
        public void onEventReceived(short eventcode);
        public void onSocketError();
    }
    
  // JCI socket I/O.
    private BluetoothSocket m_socket;
    /**
     * Guards m_socket so close() and the reader's shutdown cannot both close it; whichever takes
     * the lock first closes it and sets it to null.
     */
    private Object socketLock = new Object();
    private InputStream m_inputStream;
    private OutputStream m_outputStream;
    private boolean m_attemptHalt;
    private Thread thread;
    private Runnable socketReader = new Runnable() {
        @Override
        public void run() {
            try {
                while (!m_attemptHalt) {
                    byte[] readBuffer = new byte[1]; // read one byte at a time
                    int bytesRead;

                    // With a one-byte buffer a successful read returns 1, so this loop only leaves
                    // through a return; closing the socket from close() is what makes a blocked
                    // read throw and the thread end.
                    do {
                        try {
                            bytesRead = m_inputStream.read(readBuffer);
                        } catch (IOException e) {
                            Log.w(TAG, "run >>> IOException: " + e.getMessage());
                            onSocketError();
                            return;
                        }
                        if (bytesRead > 0) {
                            AccumulateRxBytes(readBuffer);
                        } else if (bytesRead <= 0) {
                            Log.w(TAG, "run >>> Serial port read failed errno=" + bytesRead);
                            onSocketError();
                            return;
                        }
                    } while (bytesRead == readBuffer.length);
                }
            } finally {
                // Runs on every exit of the reader, so the streams and socket are released whether
                // it stopped on an exception or end of stream.
                try {
                    m_outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    m_inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                synchronized(socketLock) {
                    if (m_socket != null) {
                        try {
                            m_socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        m_socket = null;
                    }
                }
                Log.w(TAG, "Shutting down thread...");
            }
        }
    };

    // Values received from the JCI socket.
    protected byte[] m_rxBuffer;
    protected int m_rxBufferNumValid;
    /**
     * Shared by the reader and SendCommand: it guards m_currentRequest, m_waitingResponse and the
     * response's ready flag, and is the monitor SendCommand waits on.
     */
    protected Object mLock = new Object(); 
    protected HSEventListener m_eventHandler;

    // Commands sent to the JCI socket.
    protected long m_commandTimeoutMillis;
    protected JciRequest m_currentRequest;
    protected JciResponse m_waitingResponse;
    
    protected JciSocket(HSEventListener eventHandler, BluetoothSocket socket) throws IOException
    {
        m_eventHandler = eventHandler;
        m_socket = socket;

        // The 32-byte buffer lets the reader's single-byte reads be served from memory instead of
        // one socket read per byte.
        m_inputStream = new BufferedInputStream(socket.getInputStream(), 32);
        m_outputStream = socket.getOutputStream();

        m_commandTimeoutMillis = 6000;

        // The streams must be assigned before start() because the reader uses them at once; bytes
        // arriving before the first command are already parsed.
        thread = new Thread(socketReader);
        thread.start();
    }
    /**
     * Sets the halt flag and closes the socket; the reader's blocked read then fails, it calls
     * onSocketError and closes the streams in its finally block.
     */
    protected void close() {
        m_attemptHalt = true;
        synchronized(socketLock) {
            if (m_socket != null) {
                try {
                    m_socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }   
                m_socket = null;
            }
        }
    }
    /**
     * Tells the listener first, then sets the halt flag under mLock and calls notifyAll so a
     * SendCommand blocked in wait wakes, sees the halt and returns false.
     */
    private void onSocketError() {
        if (m_eventHandler != null) {
            m_eventHandler.onSocketError();
        }
        synchronized (this.mLock) {
            m_attemptHalt = true;
            mLock.notifyAll();
        }
    }
    /**
     * Sends bytes with no padding and no response wait; returns false for null data, a missing
     * stream or a failed write, the last also calling onSocketError.
     */
    protected boolean SendRawBytes(byte[] data) {
        boolean success = false;
        if (data != null && m_outputStream != null) {
            try {
                m_outputStream.write(data);
                success = true;
            } catch (IOException e) {
                onSocketError();
            }
        }
        return success;
    }
    /**
     * Being synchronized on the instance allows one outstanding command at a time, so a single
     * request/response pair is enough. Blocks until the reader marks the response ready, the link
     * halts or m_commandTimeoutMillis passes.
     */
    protected synchronized boolean SendCommand(JciRequest commandToSend, JciResponse waitingResponse) {
        boolean success = false;

        if (commandToSend == null || waitingResponse == null) {
            return success;
        }

        // Holding mLock across the write means the reader cannot match a reply before the pair is
        // registered; wait() below releases it so the reader can fill in the response.
        synchronized(mLock) {
            this.m_currentRequest = commandToSend;
            this.m_waitingResponse = waitingResponse;

            byte[] data = commandToSend.getBytes();
            try {
                m_outputStream.write(data);

                // Pad with 0 byte to make sure we write a multiple of two bytes
                if ((data.length & 0x1) != 0) {
                    // For example a 5-byte request goes out as 6 bytes, the last one zero.
                    byte[] spaceFill = new byte[1];
                    spaceFill[0] = 0;
                    m_outputStream.write(spaceFill);
                }
            } catch (IOException e) {
                onSocketError();
                return false;
            }

            // Now wait for the response (or fail)
            long startTime = System.currentTimeMillis();
            long currentElapsedMillis = 0;
            // Ready is rechecked after each wakeup, since notifyAll also fires on halts; each wait
            // uses only the remaining time, e.g. after 2500 ms of 6000 it waits at most 3500 ms.
            while (!waitingResponse.ready && !m_attemptHalt) {
                currentElapsedMillis = System.currentTimeMillis() - startTime;
                if (currentElapsedMillis >= m_commandTimeoutMillis) {
                    break;
                }
                try {
                    mLock.wait(m_commandTimeoutMillis - currentElapsedMillis);
                } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                }
            }

            // Success means the loop ended with time left and no halt, which leaves only the
            // response being ready.
            if (currentElapsedMillis >= m_commandTimeoutMillis) {
                JBDebug.print("WaitTimeout() timed out");
            } else {
                if (m_attemptHalt) {
                    JBDebug.print("Halt attempted");
                } else {
                    success = true;
                }
            }
            JBDebug.print("done waiting for response");
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                Thread.dumpStack();
                Log.e(TAG, "Bluetooth socket i/o should not occur on main thread!!!");
            }
            // Once cleared, later non-event frames find no outstanding command and are dropped.
            this.m_currentRequest = null;
            this.m_waitingResponse = null;
        }
        return success;
    }

    // Process a chunk of JCI bytes read by the socket reader thread.
    protected void AccumulateRxBytes(byte[] data) {
        // Grows to twice the needed size, copying only valid bytes: the first byte makes a 2-byte
        // buffer, and a full 2-byte buffer plus one byte becomes (2+1)*2 = 6.
        if (m_rxBuffer == null || m_rxBuffer.length < m_rxBufferNumValid + data.length) {
            int newLen = (m_rxBufferNumValid + data.length) * 2;
            byte[] newBuffer = new byte[newLen];
            if (m_rxBuffer != null) {
                System.arraycopy(m_rxBuffer, 0, newBuffer, 0, m_rxBufferNumValid);
            }
            m_rxBuffer = newBuffer;
        }
        System.arraycopy(data, 0, m_rxBuffer, m_rxBufferNumValid, data.length);
        m_rxBufferNumValid += data.length;

        // Nothing is parsed until a 4-byte header is present; with single-byte reads each call
        // adds one byte, so at most one frame completes per call.
        if (m_rxBufferNumValid >= 4) {	// at least header (4)
            EventResponse event = new EventResponse();
            synchronized (mLock) {
                event.read(m_rxBuffer);

                // Discard leading bytes if they're not valid command response / event data.  This also gives
                // us one last chance at synchronizing with the JCI byte stream.
                while (m_rxBufferNumValid >= 4 && !event.isSynchronized(m_currentRequest)) {
                    // Each pass drops the front byte by shifting the rest left one place; it stops
                    // when isSynchronized accepts the buffer for the current request or fewer than
                    // 4 bytes remain.
                    JBDebug.print("Attempting to resynchronize JCI parsing by discarding non-JCI byte: 0x" + Integer.toHexString(m_rxBuffer[0] & 0xff));
                    System.arraycopy(m_rxBuffer, 1, m_rxBuffer, 0, --m_rxBufferNumValid);
                }
            }

            // Process any event or wait for command response
            if (event.isComplete(m_rxBufferNumValid)) {
                // isComplete compares the frame length with the valid byte count; size() is how
                // many bytes this frame occupies and are removed below.
                int numResponseBytes = event.size();

                // Events are delivered whether or not a command is outstanding, and the listener
                // runs without mLock held.
                if (event.isEvent()) {
                    if (m_eventHandler != null) {
                        m_eventHandler.onEventReceived(event.event);
                    }
                    JBDebug.print("Got event: " + event.toString() + "\r\n" + JBUtils.FormatHex(m_rxBuffer, m_rxBufferNumValid, ""));
                } else {
                    // For this to be the response to a command we must have an outstanding one.
                    synchronized (mLock) {
                        // A response with no command waiting, or one isValid rejects for the
                        // current request, is dropped without waking the sender.
                        if (m_waitingResponse != null) {
                            m_waitingResponse.read(m_rxBuffer);
                            if (m_waitingResponse.isValid(m_currentRequest)) {
                                m_waitingResponse.ready = true;
                                mLock.notifyAll();
                                JBDebug.print("Got expected command response: " + m_waitingResponse.toString() + "\r\n" + JBUtils.FormatHex(m_rxBuffer, m_rxBufferNumValid,  ""));
                            } else {
                                JBDebug.print("Got unexpected command response (ignoring it): ");
                            }
                        }
                    }
                }

                // Finished with this response: discard before looping.
                System.arraycopy(m_rxBuffer, numResponseBytes, m_rxBuffer, 0, m_rxBufferNumValid - numResponseBytes);
                // Bytes after the frame stay for the next call, e.g. 10 valid bytes and an 8-byte
                // frame leave 2.
                m_rxBufferNumValid -= numResponseBytes;
            }
        }
    }
    
}
