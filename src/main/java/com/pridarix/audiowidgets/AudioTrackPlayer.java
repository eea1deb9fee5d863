/*
 * Plays a WAV stream through an AudioTrack in streaming mode on a dedicated handler thread. Each
 * play call opens an input stream, either from the sink's file descriptor or from a raw resource,
 * and wraps it in an AudioStream that parses a WaveHeader and builds the track. The AudioStream is
 * then posted to the handler. Its run method writes the data in buffer-sized chunks and reports
 * onStart after the first write. It then sleeps out the rest of the clip's duration before
 * reporting onTimeout, and any failure reports onError. Calling stop, or a failed run, leads to
 * release, which quits the player's shared handler looper.
 */
package com.pridarix.audiowidgets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;

import com.pridarix.util.JBLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @implNote 	
 *  This is used for lower level audio playing to allow for quick audio cue
 *  playing.
 */
abstract class AudioTrackPlayer extends IAudioWidgetPlayer {
  private static final String TAG = AudioTrackPlayer.class.getSimpleName();
  private final String uid;
  private AudioStream stream;
  private Handler handler;
  private ParcelFileDescriptor pfd;
  
  public AudioTrackPlayer(Context ctx) {
    super(ctx);
    // The uid is read from the sink once and tags every callback from this player.
    this.uid = sink.getUid();
    // The HandlerThread gives the stream its own looper, so header parsing output and blocking
    // writes run off the caller's thread.
    HandlerThread thread = new HandlerThread("audiotrack_looper");
    thread.start();
    this.handler = new Handler(thread.getLooper());
  }
  
  @Override
  /**
   * @implNote Starts playing a stream from a Parcel FileDescriptor.
   */
  public void play(int streamType) throws Exception {
    JBLog.d(TAG, "AudioTrackPlayer >>> start");
    
    pfd = sink.getFd();
    // AutoCloseInputStream closes pfd when fis is closed.
    FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
    try {
      stream = new AudioStream(fis, streamType);
    } catch (Exception e) {
      fis.close();
      throw e;
    }
    if (stream != null && this.handler != null) {
      this.handler.post(stream);
      Thread.yield();
    } else JBLog.e(TAG, "AudioTrackPlayer.start > stream == null || handler == null");
  }
  
  public void play(int id, int streamType) throws Exception {
    JBLog.d(TAG, "AudioTrackPlayer >>> start");
    AssetFileDescriptor fdescript = this.context.getResources().openRawResourceFd(id);
    FileInputStream fis = fdescript.createInputStream();
    try {
      stream = new AudioStream(fis, streamType);
    } catch (Exception e) {
      fis.close();
      throw e;
    }
    if (stream != null && this.handler != null) {
      this.handler.post(stream);
      Thread.yield();
    } else JBLog.e(TAG, "AudioTrackPlayer.start > stream == null || handler == null");
  }
  
  @Override
  public void stop() {
    JBLog.d(TAG, "AudioTrackPlayer >>> stop");
    // A local copy keeps the null check and the call on the same object even if stream is
    // reassigned concurrently.
    AudioStream stream = this.stream;
    if (stream != null) stream.stop();
  }
  
  class AudioStream implements Runnable {
    private int bufferSize;
    /**
     * volatile because the write loop on the handler thread reads it while stop sets it from
     * another thread.
     */
    private volatile boolean quiting = false;
    private InputStream is;
    private WaveHeader header;
    private AudioTrack track;
    private final int streamType;
    
    AudioStream(InputStream is, int streamType) throws Exception {
      super();
      this.is = is;
      this.header = new WaveHeader(is);
      this.streamType = streamType;
      createPlayer();
    }
    
    private void createPlayer() {
      if (this.header != null) {
        final int rate = this.header.getSampleRate();
        // Any channel count other than 2 is treated as mono, and any bit depth other than 16 as
        // 8-bit.
        final int channel = this.header.getNumChannels() == 2 ?
            AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        final int audioFormat = this.header.getBitsPerSample() == 16 ? 
            AudioFormat.ENCODING_PCM_16BIT :
            AudioFormat.ENCODING_PCM_8BIT;
        
        this.header.getSubchunk2Size();
        // Twice the platform minimum; for example, a minimum of 3,528 bytes gives 7,056. The same
        // size is used for each read in play.
        this.bufferSize = 2 * AudioTrack.getMinBufferSize(
            rate,
            channel,
            audioFormat);
        
        this.track = new AudioTrack(
            this.streamType,
            rate,
            channel,
            audioFormat,
            this.bufferSize,
            AudioTrack.MODE_STREAM);
      }
    }
    void stop() {
      release();
    }
    /**
     * Synchronized and guarded by quiting, so release runs once even when both stop and run call
     * it; the write loop also locks this, so the track is never released mid-write.
     */
    private synchronized void release() {
      if (!this.quiting) {
        this.quiting = true;
        handler.getLooper().quit();
        if (this.track != null) {
          try {
            final int state = this.track.getState();
            // Stops only a track that is initialized and not already stopped, avoiding
            // IllegalStateException.
            if (state != AudioTrack.STATE_UNINITIALIZED && this.track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
              this.track.stop();
          } catch (IllegalStateException e) {
            JBLog.e(TAG, "AudioTrackPlayer > IllegalStateException: "+e.getMessage());
          }
          this.track.release();
        }
      }
    }
    
    /**
     * Returns false after reporting onError for a missing or uninitialized track, a failed start,
     * or a failed read or write. Otherwise it streams the whole input and returns true.
     */
    private boolean play() {      
      if (this.track == null) {
        JBLog.e(TAG, "AudioTrackPlayer >>> Track is null");
        onError(uid);
        return false;
      } else
        JBLog.d(TAG, "AudioTrackPlayer >>> Output sample rate: " + AudioTrack.getNativeOutputSampleRate(this.streamType) + ", max volume: "+AudioTrack.getMaxVolume());
      if(this.track.getState() != AudioTrack.STATE_INITIALIZED) {
        JBLog.e(TAG, "AudioTrackPlayer >>> Track not initialized");
        onError(uid);
        return false;
      }
      try {
        if (this.track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
          // not stopped yet, so stop before playing again
          this.track.stop();
        }
        this.track.setStereoVolume(1, 1);
        // Start playback before streaming data into the track.
        this.track.play();
      } catch (IllegalStateException e) {
        JBLog.e(TAG, "AudioTrackPlayer > IllegalStateException: "+e.getMessage());
        onError(uid);
        return false;
      }
      
      boolean started = false;
      final int size = this.bufferSize;
      try {
        byte[] data = new byte[size];
        int idx = this.is.read(data);
        // The loop ends when read returns 0 or -1, or once release sets quiting.
        while (!quiting && idx > 0) {
          synchronized (this) {
            // Rechecking quiting under the lock pairs with release, so no write reaches a released
            // track.
            if (quiting) break;
            this.track.write(data, 0, idx);
          }
          if (!started) {
            started = true;
            onStart(uid);
          }
          idx = this.is.read(data);
        }
      } catch (IllegalStateException e) {
        JBLog.e(TAG, "AudioTrackPlayer > IllegalStateException: "+e.getMessage());
        onError(uid);
        return false;
      } catch (IOException e) {
        JBLog.e(TAG, "AudioTrackPlayer > IOException: "+e.getMessage());
        onError(uid);
        return false;
      }
      this.track.flush();
      return true;
    }
    
    private void closeInput() {
      if (this.is == null) return;
      try {
        this.is.close();
      } catch (IOException e) {
        JBLog.e(TAG, "AudioTrackPlayer > IOException: "+e.getMessage());
      }
    }
    
    @Override
    public void run() {
      if (this.track == null || this.is == null || this.header.getSubchunk2Size() == 0) {
        // lets get out of here...
        onError(uid);
        closeInput();
        release();
        return;
      }
      final long tsBegin = System.currentTimeMillis();
      final long audioLength = this.header.getSubchunk2Size();
      // Duration in ms is data bytes divided by byte rate, times 1000; for example, 88,200 bytes
      // at 44,100 bytes/s gives 2000 ms.
      final long duration = (long) ((float)audioLength / (float)this.header.getByteRate() * 1000);
      final boolean played = play();
      closeInput();
      if (!played) {
        release(); // this stream is useless now
      } else {
        // The track may still be playing buffered data when the write loop ends, so the remaining
        // time is slept before onTimeout. A delay of zero or less becomes 5 ms.
        final long delay = duration - (System.currentTimeMillis() - tsBegin);
        JBLog.i(TAG, "AudioTrackPlayer >>> duration: "+duration+", delay: "+delay);
        final long timeout = delay <= 0 ? 5 : delay;
        synchronized (this) {
          if (quiting) {
            JBLog.w(TAG, "AudioTrackPlayer >>> Handler already dead");
            return;
          }
        }
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // onTimeout is skipped when stop released the stream during the sleep.
        if (!quiting) onTimeout(uid);
      }
    }
  }
}
