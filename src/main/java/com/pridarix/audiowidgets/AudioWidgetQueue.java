/*
 * Feeds queued audio widgets to the AudioLink one at a time on a background thread. The thread
 * waits on lock while paused. Each resume lets it poll one widget, register this queue as the sink
 * listener, open the link and play the widget, and then pause again. Sink callbacks drive the next
 * step: a timeout or a long-press end stops the link and resumes only if widgets remain. A single
 * press pauses and detaches the listener. close clears running and wakes the thread so it exits.
 */
package com.pridarix.audiowidgets;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class AudioWidgetQueue implements AudioWidgetSink.IAudioWidgetSinkListener, Runnable {
  private Queue<IAudioWidget> queue = new ConcurrentLinkedQueue<IAudioWidget>();
  private Object lock = new Object();
  private Thread thread = null; // keeps running until closed
  private final AudioLink link;
  private boolean paused = true;
  private AtomicBoolean running = new AtomicBoolean();

  AudioWidgetQueue(AudioLink link) {
    super();
    this.link = link;
    // The queue starts paused, so nothing plays until resume is called.
    start(true); // pause our queue
  }

  void pause() {
    synchronized (lock) {
      AudioWidgetSink.instance().setListener(null);
      paused = true;
    }
  }
  
  void pauseAsync(){
	  Thread t = new Thread(new Runnable() {
		  @Override
		  public void run() {
			  pause();
		  }
	  });
	  t.start();
  }

  int size() {
    return queue.size();
  }

  void resume() {
    synchronized (lock) {
      if (paused) {
        paused = false;
        lock.notify();
      }
    }
  }

  void close() {
    synchronized (lock) {
      running.set(false);
      paused = false;
      lock.notify();
    }
  }

  void start(boolean pause) {
    synchronized (lock) {
      if (thread == null) {
        paused = pause;
        running.set(true);
        thread = new Thread(this, "AudioWidgetQueue");
        thread.start();
      }
    }
  }

  public void onTimeout(IAudioWidget w) {
    // With an empty queue the link is stopped with true; otherwise it is stopped with false and
    // the loop is woken for the next widget.
    if (queue.size() == 0) {
      link.stop(true);
    } else {
      link.stop(false);
      resume();
    }
  }

  public void onSinglePress(IAudioWidget w) {
    pause();
  }

  public void onLongPressEnd(IAudioWidget w) {
    onTimeout(w);
  }
  
  void push(IAudioWidget w) {
    if (w != null) queue.add(w);
  }
  
  @Override
  public void run() {
    while (true) {
      synchronized (lock) {
        if (!running.get()) {
          this.thread = null;
          break;
        } else if (paused) {
          // we are paused
          while (paused) {
            try {
              // we are paused, wait for resume to release (or whatever)
              lock.wait();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
        // The running check is repeated after waiting because close also clears paused to wake the
        // thread.
        if (!running.get()) {
          this.thread = null;
          break;
        }
      }
      // Polls outside the lock and gets null when the queue is empty; either way the loop pauses
      // again afterward.
      IAudioWidget w = queue.poll();
      if(w != null) {
        final AudioWidgetSink sink = AudioWidgetSink.instance();
        sink.setListener(this);
        link.open();
        link.play(w);
      }
      synchronized (lock) {
        paused = true;
      }
    }
  }
}
