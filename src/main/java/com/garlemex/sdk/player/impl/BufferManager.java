package com.garlemex.sdk.player.impl;

import com.garlemex.sdk.player.event.BufferState;
import com.garlemex.sdk.player.networkcheck.NetworkStateChecker;
import com.garlemex.sdk.player.networkcheck.NetworkStateListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class BufferManager extends AbstractBufferManager {

    /**
     * 50KiB
     */
    private static final int READ_BYTES = 50*1024;
    
    /**
     * Max errors in row count accepted during download until raising an
     * exception to the upper layer.
     */
    private static final int MAX_ERRORS = 3;
    
    /**
     * Path of the buffer file which receives the downloaded data.
     */
    private final String bufferFilePath;

    /**
     * The state of this buffer.
     */
    private volatile BufferState state;
    
    /**
     * The <code>URI</code> to get the content.
     */
    private final URI uri;
    
    /**
     * The <code>HttpClient</code> used to get the content.
     */
    private HttpClient httpClient = null;
    
    /**
     * Length of the track.
     */
    private long trackLength = 0L;
    
    /**
     * True when the last response carried the whole content (HTTP 200).
     */
    private boolean completeResponse = false;
    
    /**
     * The running download task, null once the manager is stopped.
     */
    private DownloadTask downloadTask;

    /**
     * Minimum progress increase, in percent, before the progress is reported.
     */
    private static final double PROGRESS_STEP = 3;
    
    /**
     * The last reported progress percent of the buffering during download
     * . This progress percent is reported to listeners evenly
     * every 3 percent.
     */
    private double lastProgress = 0;
    
    
    /**
     * The buffering percent of the downloaded content. It is a real number
     * between 0 and 100 where 100 means that the content is fully buffered.
     */
    private double progress = 0;
    
    /**
     * The length of data received from Deezer server. Incrementally updated in
     * method {@link #copyStream(InputStream, OutputStream)}.<br/>
     * <b>Warning</b>: the trackLength can be different from
     * <code>receivedBytes</code> as the file can be uncomplete, if Deezer
     * servers close the connection before sending all of its data.
     *  
     */
    private long receivedBytes = 0;
    
    /**
     * Synchronization point between {@link NetworkStateHandler} and
     * {@link DownloadTask} in order to communicate network state and
     * network download task actual state.
     */
    private final Object lock = new Object();

    /**
     * Checks the network availability, may be null.
     */
    private final NetworkStateChecker networkStateChecker;

    /**
     * The headers written at the beginning of the buffer file.
     */
    private final byte[] headers;
    
    /**
     * Instantiates a new buffer with the given client (to have an unified
     * client between streaming and buffering if needed). This class will use
     * headers to be the first buffered data.
     * 
     * @param uriString The url as a {@link String} to load.
     * @param headers The headers which will be put at the beginning of the
     *            file.
     * @param pathBufferFile Path on the disk to write the buffer file.
     * @param networkStateChecker Checker used to pause the download while the
     *            network is unavailable, may be null.
     * @throws URISyntaxException If the urlString cannot be transformed to a
     *             {@link URI}.
     */
    public BufferManager(final HttpClient httpClient,
            final String uriString,
            final byte[] headers,
            final String pathBufferFile,
            final NetworkStateChecker networkStateChecker)
            throws URISyntaxException {
        this(httpClient, new URI(uriString), headers, pathBufferFile, networkStateChecker);
    }

    /**
     * Instantiates a new buffer with the given client (to have an unified
     * client between streaming and buffering if needed).
     * 
     * @param client The {@link HttpClient} which download the bytes on the disk.
     * @param uri The url to load.
     * @param headers The headers which will be put at the beginning of the file.
     * @param pathBufferFile Path on the disk to write the buffer file.
     */
    private BufferManager(final HttpClient client,
            final URI uri,
            final byte[] headers,
            final String pathBufferFile,
            final NetworkStateChecker networkStateChecker) {
        super();
        if (client == null) {
            throw new InvalidParameterException("Null httpClient are not supported.");
        }
        if (uri == null) {
            throw new InvalidParameterException("Null uri are not supported.");
        }
        if (pathBufferFile == null) {
            throw new InvalidParameterException("Null pathBufferFile are not supported.");
        }
        if (headers == null) {
            throw new InvalidParameterException("Null header are not supported.");
        }
        // Starts PAUSED, so the download thread blocks until start() or a network event sets
        // STARTED.
        this.state = BufferState.PAUSED;
        this.httpClient = client;
        this.uri = uri;
        this.bufferFilePath = pathBufferFile;
        this.networkStateChecker = networkStateChecker;
        
        // Listen to network changes to pause/resume the download
        if (networkStateChecker != null) {
            // Registered before start(), so network changes are tracked from construction on.
            networkStateChecker.setNetworkStateListener(new NetworkStateHandler());
        }
        // Defensive copy, so later changes to the caller's array do not alter what is written to
        // the file.
        this.headers = new byte[headers.length];
        System.arraycopy(headers, 0, this.headers, 0, headers.length);
    }
    
    @Override
    public final long getTotalSize() {
        // Before the first response trackLength is 0, so this is just the header length.
        return this.trackLength + this.headers.length;
    }
    
    /**
     * Read data from the uri and write them to the out stream.
     * 
     * @param in Stream to read the bytes from.
     * @param out Stream used to write bytes.
     * @return Data received from Deezer servers.
     * @throws IOException If an error occurs during download, or if writing the
     *             data can't be done.
     */
    private long copyStream(final InputStream in, final OutputStream out)
    throws IOException {
        final long localReceivedBytes = this.receivedBytes;
        final byte[] buffer = new byte[READ_BYTES];
        int i = in.read(buffer);
        while (i != -1) {
            // Headers go out exactly once, just before the first chunk of the first successful
            // read, so they always open the buffer file.
            if (this.receivedBytes == 0) {
                // write the headers first
                out.write(this.headers);
            }
            this.receivedBytes += i;
            if (this.trackLength != 0) {
                // progress is a percentage
                this.progress = (100.0 * (double)this.receivedBytes / (double)this.trackLength);
                if (this.progress - this.lastProgress >= PROGRESS_STEP) {
                    this.lastProgress = this.progress;
                    notifyProgress(this.lastProgress);
                }
            }
            out.write(buffer, 0, i);
            i = in.read(buffer);
        }

        return this.receivedBytes - localReceivedBytes;
    }
    
    /**
     * Downloads the range [from, to[ of the url into the out stream.
     * 
     * @param url
     * @param out
     * @param from
     * @param to
     * @return the length of data received.
     */
    private long downloadRange(final URI url, final OutputStream out, final long from, final long to) {
        // get the data from Deezer servers
        InputStream is = null;
        long read = 0;
        // define a range
        final HttpGet get = new HttpGet(url);
        final HttpParams params = new BasicHttpParams();
        
        get.setParams(params);
        // Both connection and read timeouts are 30 seconds, after which the IOException goes to
        // the download task, which retries or stops the buffer.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        // The HTTP Range end is inclusive, so the exclusive bound "to" is reduced by one; for
        // example, from 0 and to 500000 send "bytes=0-499999".
        get.setHeader("Range", "bytes="+from+"-"+(to - 1));
        try {
            is = openStream(get);
        } catch (ClientProtocolException cpe) {
            notifyError(cpe, this.progress);
            setState(BufferState.STOPPED);
        } catch (IllegalStateException ise) {
            /*
            * An error indicates that something bad happened and that we must
            * stop trying to download bytes.
            */
            notifyError(ise, this.progress);
            setState(BufferState.STOPPED);
        } catch (IOException ioe) {
            // an I/O error, handed to the download task which retries or stops
            throw new RuntimeException(ioe);
        }
        
        if (is != null) {
            try {
                read = copyStream(is, out);
                // Matches a full 200 response or a known length; otherwise the loop ends through
                // errors or cancellation.
                if (this.completeResponse || this.receivedBytes == this.trackLength) {    
                    // We have received all bytes
                    setState(BufferState.STOPPED);
                }
            } catch (FileNotFoundException fnfe) {
                notifyError(fnfe, this.progress);
                setState(BufferState.STOPPED);
            } catch (IOException ioe) {
                /*
                * An I/O error is handed to the download task, which retries
                * or stops.
                */
                throw new RuntimeException(ioe);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ioe) {
                    // No need for further processing.
                }
            }
        }
        
        // Returns 0 when the request is rejected; in that case the state has already been set to
        // STOPPED.
        return read;
    }

    /**
     * Tries to parse the <code>Content-Range</code> part of the
     * HTTP response.
     * <p>
     * @param res
     * @return the length of the file.
     */
    private long parseTrackLength(final HttpResponse res) {
        long value = 0L;
        try {
            final Header contentRange = res.getFirstHeader("Content-Range");
            if (contentRange != null) {
                final String range = contentRange.getValue();
                // Takes the total after the last '/', so "bytes 0-499999/1234567" yields 1234567.
                // A total above Integer.MAX_VALUE, a "*" total or a malformed value fails to parse
                // and leaves 0.
                value = Integer.parseInt(range.substring(range.lastIndexOf('/') + 1));
            }
        } catch (Exception e) {
            // no usable Content-Range, the length stays unknown
        }
        return value;
    }
    
    /**
     * Sends a {@link HttpGet} request with the {@link HttpClient}.
     * <p>
     * It also allows to detect if the data must be decoded.
     * 
     * @return the {@link InputStream}
     * @throws IOException 
     * @throws ClientProtocolException 
     */
    private InputStream openStream(final HttpGet get)
    throws IOException, ClientProtocolException {
        HttpResponse response = null;
        try {
            response = this.httpClient.execute(get);
            final StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() != HttpStatus.SC_OK
                    && statusLine.getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
                // Drains the entity so the pooled connection is released before the error is
                // thrown.
                consumeResponse(response);
                throw new IOException("Url could not be resolved on Deezer servers." +
                        " Received http response code: " + statusLine.getStatusCode());
            }
            
            this.completeResponse = statusLine.getStatusCode() == HttpStatus.SC_OK;
            // Deduce the track length from the Content-Range header
            this.trackLength = parseTrackLength(response);
            
            // see if we receive a GZipped stream
            InputStream is = response.getEntity().getContent();
            final Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null) {
                if (contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
            }
            return is;
        } catch (IllegalStateException ise) {
            // Releases the connection on failure; the response is null if execute itself threw.
            consumeResponse(response);
            throw ise;
        } catch (IOException ioe) {
            consumeResponse(response);
            throw ioe;
        }
    }
    
    /**
     * Sets the buffer state.
     * @param newState The {@link BufferState} to set.
     */
    private synchronized void setState(final BufferState newState) {
        if (newState == null) {
            throw new IllegalStateException("BufferManager can't have a null state.");
        }
        // Setting the current state again is a no-op, so the final setState(STOPPED) in run() is
        // harmless after an earlier stop.
        if ((this.state == newState)) {
            // Do nothing
            return;
        }
        // Once STOPPED, any change to a different state is reported and thrown. Callers must check
        // for STOPPED first, as NetworkStateHandler does.
        if (this.state == BufferState.STOPPED) {
            final IllegalStateException e = new IllegalStateException("BufferManager can't change state" +
                    " after having entered stopped state.");
            notifyError(e, this.progress);
            throw e;
        }
        this.state = newState;
        // Wakes the download thread blocked in run() while the state was PAUSED.
        if (newState == BufferState.STARTED) {
            try {
                // Signal monitor that state has changed
                synchronized (this.lock) {
                    this.lock.notifyAll();
                }
            } catch (IllegalStateException e) {
                // Nothing to do here.
            }
        } else if (newState == BufferState.STOPPED) {
            // if the buffer enters the stopped state,
            // cancel the download task.
            if (this.downloadTask != null) {
                this.downloadTask.cancel();
            }
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }
        notifyStateChanged(newState, this.progress);
    }

    /**
     * @param response The {@link HttpResponse} to consume
     * @throws IOException 
     */
    private static void consumeResponse(final HttpResponse response)
    throws IOException {
        if ((response != null) && (response.getEntity() != null)) {
            // make sure the connection is free
            response.getEntity().consumeContent();
        }
    }
    
    /**
     * Core download task executed on its own thread scrapping data from
     * the {@link URI} passed as parameter in constructor to produce the local
     * buffer file.
     */
    private final class DownloadTask implements Runnable {
        
        /**
         * The URL to use for querying content.
         */
        private final URI uri;

        /**
         * The current output stream inside the local file.
         */
        private OutputStream output = null;
        
        /**
         * Set to true when the buffer file download must be cancelled. 
         */
        private volatile boolean cancelled = false;
        
        /**
         * Standard constructor taking the {@link URI} to fetch and
         * initializing the local file output stream for storing retrieved
         * data.
         * 
         * @param uri
         * @throws IOException
         */
        public DownloadTask(final URI uri)
        throws IOException {
            this.uri = uri;
            // init last received progress
            lastProgress = 0;
            // init receivedBytes
            receivedBytes = 0;
            // creating the buffer file
            final File file = new File(bufferFilePath);
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    // the file could not be created
                    throw new IOException("Impossible to create buffer file.");
                }
            }
            // A non-append FileOutputStream truncates any existing buffer file, so each start
            // rewrites it from the headers.
            this.output = new FileOutputStream(bufferFilePath);
        }
     
        /**
         * Cancel the download task.
         * <p>
         * The {@link #output} stream is closed once the download loop exits.
         */
        public void cancel() {
            this.cancelled  = true;
        }
        
        /**
         * Will download content by steps of 500KB from Deezer servers
         * into the local file managed by this {@link BufferManager},
         * waiting while the network is unavailable.
         * <p>
         * WARNING: This runnable is run on its own thread.
         */
        @Override
        public final void run() {
            int errorCount = 0;
            // init the from and to
            long from = 0;
            // Chunks are 500,000 bytes (decimal), independent of the READ_BYTES read buffer.
            long to = 500 * 1000;
            
            while (!this.cancelled && state != BufferState.STOPPED) {
                synchronized (lock) {
                    // If paused (network interrupted) wait on the monitor
                    while (state == BufferState.PAUSED) {
                        try {
                            lock.wait();
                        } catch (final InterruptedException e) {
                            notifyError(e, progress);
                        }
                    }
                }
                if (this.cancelled || state == BufferState.STOPPED) {
                    break;
                }
                // Download next part
                try {
                    final long read = downloadRange(this.uri, this.output, from, to);
                    if (read != 0) {
                        // we did not attain the end yet
                        errorCount = 0;
                    }
                } catch (final Exception e) {
                    // Failures while PAUSED are not counted. Otherwise three consecutive counted
                    // failures stop the buffer, and any range that returns data resets the count.
                    if (state == BufferState.PAUSED) {
                        /*
                         * Can happen if the network get unplugged during
                         * the reading from Deezer servers.
                         * We need to resume the downloading in that case
                         * instead of stopping.
                         * Will try to redownload the same range again at the
                         * end of this run method.
                         */
                    } else {
                        errorCount++;
                        if (errorCount >= MAX_ERRORS) {
                            notifyError(e, progress);
                            setState(BufferState.STOPPED);
                        }
                    }
                }
                // Setup next attempt
                from = receivedBytes;
                to = from + 500 * 1000;
            }
            
            // Close the stream to the local file
            if (this.output != null) {
                try {    
                    this.output.close();
                } catch (final IOException e) {
                    notifyError(e, progress);
                }
            }

            // we force the state to STOPPED
            setState(BufferState.STOPPED);
        }
    }
    
    @Override
    public final void start() {
        // Download said file on a separated thread
        try {
            this.downloadTask = new DownloadTask(this.uri);
            // Create the thread
            final Thread dTask = new Thread(this.downloadTask);
            // Start the download thread
            dTask.start();
            // The thread starts while the state is PAUSED and only proceeds once STARTED is set
            // here or by a later network event.
            if ((this.networkStateChecker != null) && !this.networkStateChecker.isNetworkAvailable()) {
                setState(BufferState.PAUSED);
            } else {
                setState(BufferState.STARTED);
            }
        } catch (final Exception e) {
            // Covers failure to create or open the buffer file; no thread has been started in that
            // case.
            notifyError(e, this.progress);
            setState(BufferState.STOPPED);
        }
    }

    @Override
    public final void stop() {
        if (this.downloadTask != null) {
            this.downloadTask.cancel();
            // Cleared before setState so that the STOPPED branch there does not cancel the task a
            // second time; calling stop() again does nothing.
            this.downloadTask = null;
            setState(BufferState.STOPPED);
        }
    }
    
    /* -------------------------------------------------------------------------
       Inner class: NetworkStateHandler
       - Listen network state and trigger pause/resume download.
       ------------------------------------------------------------------------- */
    private final class NetworkStateHandler implements NetworkStateListener {

        @Override
        public final void networkStateChanged(final boolean connected) {

            // Guards against setState throwing for a change after STOPPED.
            synchronized (BufferManager.this) {
                if (state != BufferState.STOPPED) {
                    // Only change state if it has not been stopped yet
                    setState(connected ? BufferState.STARTED : BufferState.PAUSED);
                }
            }
        }
    }
}
