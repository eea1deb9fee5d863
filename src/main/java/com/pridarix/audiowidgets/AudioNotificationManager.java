/*
 * Queues spoken audio notifications and plays them one at a time through an AudioLink on a
 * dedicated HandlerThread, while reacting to Bluetooth, SCO, phone-state and service connection
 * broadcasts. playMessage and playToast add items to a concurrent queue, and autoplay items start
 * playback at once via playNow or playFeedback. playQueue starts manual playback of the whole
 * queue. Each playback task hands a QueuePlayerImpl to the link, and its playNext reposts the
 * player on the handler, where run takes the next queued item. Every posted task is bracketed by
 * acquireWakeLock before posting and releaseWakeLock at its end. initialize must run before use,
 * and uninitialize stops the thread and drops any held locks.
 */
package com.pridarix.audiowidgets;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pridarix.jci.JBDeviceIds;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

//------------------------------------------------------------------------------
class AudioNotificationManager
      implements IAudioNotificationManager
{
   //  Constants.

   private final String TAG = "Pridarix";

   //  Instance data.

   private ConcurrentLinkedQueue<AudioNotification> queue = new ConcurrentLinkedQueue<AudioNotification>();
   /**
    * Every posted task runs serially on this thread's looper through handler, so link operations
    * never run concurrently with each other.
    */
   private HandlerThread thread;
   private Handler handler;
   private PridarixService service;
   private PowerManager.WakeLock wakeLock;
   private BluetoothReceiver receiver;
   private AudioLink audioLink;
   /**
    * Set by stop() and cleared by each play entry point. Each QueuePlayerImpl.run step checks it
    * first, so a stop takes effect at the next step rather than mid-item.
    */
   private AtomicBoolean stopPlayback = new AtomicBoolean();
   /**
    * Incremented on each acquire and decremented only when a release succeeds; it is read only for
    * log output.
    */
   private int wakeLockCount;

   //---------------------------------------------------------------------------

   private class Connect
         implements Runnable
   {

      //  Instance data.

      private final Message msg;

      //------------------------------------------------------------------------

      Connect(String id, Messenger replyTo)
      {
         // The reply messenger and the device id in bundle key "id" ride on the message so that
         // audioLink.connect receives them with the request.
         msg = Message.obtain(null, 7);
         msg.replyTo = replyTo;
         Bundle b = new Bundle();
         b.putString("id", id);
         msg.setData(b);
      }

      //------------------------------------------------------------------------

      Connect()
      {
         // A null message is what initialize and the ACL-connected broadcast use to reconnect
         // without a requester to answer.
         this.msg = null;
      }

      //------------------------------------------------------------------------

      @Override
      public void run()
      {
         // Releases the wake lock that postConnect took before posting this task.
         audioLink.connect(msg);
         releaseWakeLock();
      }
   }

   //---------------------------------------------------------------------------

   private class QueuePlayerImpl
         implements IQueuePlayer
   {

      //  Instance data.

      private Iterator<AudioNotification> itr;
      /**
       * An autoplay player plays only items flagged autoplay. A manual player plays every
       * unexpired item and then the time and battery announcement.
       */
      private final boolean autoPlay;
      private final boolean isFeedback;
      /**
       * The item currently playing. It is read and cleared only inside synchronized methods, so
       * button presses and stop see a consistent value.
       */
      private AudioNotification an;
      /**
       * Becomes true when stop is called or the queue runs out. Once it is true, playNext closes
       * the link instead of stepping.
       */
      private AtomicBoolean done = new AtomicBoolean();

      //------------------------------------------------------------------------

      QueuePlayerImpl(boolean autoPlay)
      {
         // The ConcurrentLinkedQueue iterator is weakly consistent, so items added after the
         // player is created may still be reached. itr.remove in run takes expired items out of
         // the shared queue.
         this.itr = queue.iterator();
         this.autoPlay = autoPlay;
         isFeedback = false;
      }

      //------------------------------------------------------------------------

      QueuePlayerImpl(boolean autoPlay, boolean isReply)
      {
         this.itr = queue.iterator();
         this.autoPlay = autoPlay;
         this.isFeedback = isReply;
      }

      //------------------------------------------------------------------------
      // IQueuePlayer Methods
      //------------------------------------------------------------------------

      //------------------------------------------------------------------------

      @Override
      public boolean isAutoPlay()
      {
         return autoPlay;
      }

      //------------------------------------------------------------------------

      @Override
      public boolean isFeedback()
      {
         return isFeedback;
      }

      //------------------------------------------------------------------------

      @Override
      public boolean playNext()
      {
         boolean retVal = true;

         // Returning false tells the caller playback is over. Closing the link and rescheduling
         // the purge are posted rather than run inline.
         if (done.get())
         {
            postLinkClose();
            postPurge();
            retVal = false;
         }
         else
         {
            // This lock is balanced by the releaseWakeLock at the end of run.
            acquireWakeLock();
            handler.post(this);
         }

         return retVal;
      }

      //------------------------------------------------------------------------

      @Override
      public synchronized void stop()
      {
         // done is set before the current item stops, so any playNext triggered by that stop ends
         // playback instead of advancing.
         done.set(true);

         if (an != null)
         {
            an.stop(false);
            an = null;
         }
      }

      //------------------------------------------------------------------------

      @Override
      public synchronized void onSinglePress()
      {
         if (an != null)
         {
            an.onSinglePress();
         }
      }

      //------------------------------------------------------------------------

      @Override
      public synchronized void onLongPressStart()
      {
         if (an != null)
         {
            an.onLongPressStart();
         }
      }

      //------------------------------------------------------------------------

      @Override
      public synchronized void onLongPressEnd()
      {
         if (an != null)
         {
            an.onLongPressEnd();
         }
      }

      //------------------------------------------------------------------------
      // Runnable Methods
      //------------------------------------------------------------------------

      //------------------------------------------------------------------------

      @Override
      public synchronized void run()
      {

         // After a manager-level stop(), the link is closed here and the lock taken by playNext is
         // released, without touching the queue.
         if (stopPlayback.get())
         {
            audioLink.stop(true);
            audioLink.close();
            releaseWakeLock();
         }
         else
         {
            Log.d(TAG, "AudioNotificationManager >>> Opening link ...");
            // The link is opened on every step, not only the first.
            audioLink.open();

            if (itr.hasNext())
            {
               an = itr.next();
            }
            else
            {
               an = null;
            }

            if (an != null)
            {
               // An expired item is dropped and finished, and the service notification is
               // refreshed. Nothing plays in this step and playNext is not called from this
               // branch.
               if (an.isExpired())
               {
                  itr.remove();
                  an.stop(true);
                  an.finish();
                  an = null;
                  service.updateNotification();
               }
               else if (autoPlay && !an.isAutoPlay())
               {
                  // Non-autoplay items stay queued for a later playQueue. The player skips them by
                  // reposting itself, and that nested playNext takes its own wake lock.
                  playNext();
               }
               else
               {
                  // Played from the queue: no press for details.
                  if (!autoPlay)
                  {
                     an.disablePressforDetails();
                  }
                  an.load();
                  Log.d(TAG, "AudioNotificationManager >>> Playing notification ...");
                  an.play();
               }
            }
            else if (!done.getAndSet(true))
            {
               // getAndSet makes the end-of-queue branch run only once per player. An autoplay
               // player simply closes the link; a manual player finishes with a time and battery
               // announcement.
               if (autoPlay)
               {
                  audioLink.stop(true);
                  audioLink.close();
               }
               else
               {
                  Log.d(TAG, "AudioNotificationManager >>> Playing time & battery ...");
                  // The announcement is never queued. It is kept in an so that stop and the press
                  // handlers reach it.
                  an = new AudioNotification(service, audioLink, AudioNotificationManager.this);
                  an.loadTime(service.getButtonOption(), false);
                  an.play();
               }
            }

            // Balances the acquire in playNext for every path through the else branch.
            releaseWakeLock();
         }
      }

      //------------------------------------------------------------------------

   }

   //---------------------------------------------------------------------------

   private class HeadsetEvent
         implements Runnable
   {

      //  Instance data.

      private int event;

      //------------------------------------------------------------------------

      HeadsetEvent(int event)
      {
         // Taken here because OnHeadsetEvent posts the instance straight away.
         this.event = event;
         // The wake lock is taken at construction and released in run(), or in uninitialize if
         // the queued task is discarded, so every instance must be posted.
         acquireWakeLock();
      }

      //------------------------------------------------------------------------
      // Runnable Methods
      //------------------------------------------------------------------------

      //------------------------------------------------------------------------

      @Override
      public void run()
      {
         // A user-established service-level connection plays a tone only when nothing is queued.
         // The event is forwarded to the link in every case.
         if (queue.size() == 0 && JBDeviceIds.HSEvent.EventEstablishSLCbyUser.id() == event)
            audioLink.playTone();
         audioLink.onHeadsetEvent(event);

         Log.i(TAG, "AudioNotificationManager >>> Exiting thread loop (3)");
         releaseWakeLock();
      }

      //------------------------------------------------------------------------

   }

   //---------------------------------------------------------------------------

   private class BluetoothReceiver
         extends BroadcastReceiver
   {

      //------------------------------------------------------------------------

      void register()
      {
         // The filter covers media button, A2DP sink, bond, ACL, SCO audio, phone state and the
         // service's own connection-state broadcast. The receiver is registered on the service
         // context, so unregister must be called on the same service.
         IntentFilter filter = new IntentFilter();
         filter.addAction(Intent.ACTION_MEDIA_BUTTON);
         filter.addAction("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
         filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
         filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
         filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
         filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
         filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
         filter.addAction("com.pridarix.audiowidgets.PridarixService.CONNECTION_STATE");
         service.registerReceiver(this, filter);
      }

      //------------------------------------------------------------------------

      void unregister()
      {
         service.unregisterReceiver(this);
      }

      //------------------------------------------------------------------------

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (action != null)
         {
            if (Intent.ACTION_MEDIA_BUTTON.equals(action))
            {
               // Media button events are only logged.
               String key = intent.getExtras().getString(Intent.EXTRA_KEY_EVENT);
               Log.e(TAG, "AudioNotificationManager >>> Media button: " + key);
            }
            else if ("android.bluetooth.a2dp.action.SINK_STATE_CHANGED".equals(action))
            {
               BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               int state = intent.getExtras().getInt("android.bluetooth.a2dp.extra.SINK_STATE");
               Log.i(TAG, "AudioNotificationManager >>> A2DP sink state changed: " + device.getName() + ", state: " + state);

               // Only devices whose address starts with this prefix have their A2DP sink changes
               // forwarded to the link.
               if (device.getAddress().startsWith("00:21:3C:"))
               {
                  audioLink.onA2dpSinkStateChange(state);
               }
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
               BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               // Bond changes are logged but not acted on.
               int previous = intent.getExtras().getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
               int current = intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE);
               Log.i(TAG, "AudioNotificationManager >>> Bond state changed: " + device.getName() + ", previous: " + previous + ", current: " + current);
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {
               BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               Log.i(TAG, "AudioNotificationManager >>> ACL connected: " + device.getName());

               // An ACL connection from a matching, already bonded device triggers a reconnect
               // with no requester. Unbonded devices are ignored.
               if (device.getAddress().startsWith("00:21:3C:"))
               {
                  Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

                  if (bondedDevices.contains(device)) {
                  	postConnect(null);
                  }
               }
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
               BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               Log.i(TAG, "AudioNotificationManager >>> ACL disconnected: " + device.getName());
            }
            else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action))
            {
               int state = intent.getExtras().getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
               Log.i(TAG, "AudioNotificationManager >>> SCO state changed: " + state);
               // The SCO audio state integer is passed to the link unchanged.
               audioLink.onScoAudioStateChange(state);
            }
            else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action))
            {
               String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
               Log.i(TAG, "AudioNotificationManager >>> Phone state changed: " + phoneState);
               audioLink.onPhonseStateChange(phoneState);
            }
            else if ("com.pridarix.audiowidgets.PridarixService.CONNECTION_STATE".equals(action))
            {
               // Both "connected" and "disconnected" purge expired items and push the new state to
               // the service notification. A missing or other value does nothing.
               String connected = intent.getStringExtra("state");

               if (connected != null)
               {
                  if ("disconnected".equals(connected))
                  {
                     purgeNow();
                     service.updateNotification(false);
                  }
                  else if ("connected".equals(connected))
                  {
                     purgeNow();
                     service.updateNotification(true);
                  }
               }
            }
         }
      }

      //------------------------------------------------------------------------

   }

   //---------------------------------------------------------------------------
   // Public Methods
   //---------------------------------------------------------------------------

   //---------------------------------------------------------------------------
   // Constructors
   //---------------------------------------------------------------------------

   //------------------------------------------------------------------------

   AudioNotificationManager(PridarixService service)
   {
      // Created here but registered only by initialize.
      receiver = new BluetoothReceiver();

      this.service = service;

      audioLink = new AudioLink(service, this);

      PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
      // A partial wake lock keeps the CPU running while the screen is off. Android wake locks are
      // reference-counted by default, so each acquire needs its own release.
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

      thread = new HandlerThread("AudioNotificationManager");

      wakeLockCount = 0;

      // The thread must be started before getLooper, which waits until the looper exists.
      thread.start();
      Thread.yield();

      handler = new Handler(thread.getLooper());
   }

   //------------------------------------------------------------------------
   // IAudioNotificationManager Methods
   //------------------------------------------------------------------------

   //------------------------------------------------------------------------

   @Override
   public void acquireWakeLock()
   {
      // The count rises before acquire, so it reflects the attempt even if acquire throws.
      wakeLockCount++;
      wakeLock.acquire();
      try
      {
         // Logs the stack frame at index 3 with the count. Any failure of that lookup is caught
         // and only logged.
         StackTraceElement elem[] = Thread.currentThread().getStackTrace();
         String n = elem[3].toString();
         Log.e(TAG, "acquireWakeLock >>> ("+wakeLockCount +") > " + n);
      }
      catch(Exception e1)
      {
         Log.e(TAG, "acquireWakeLock >>> Exception: " + e1.getMessage());
      }
   }

   //------------------------------------------------------------------------

   @Override
   public void releaseWakeLock()
   {
      try
      {
         // release throws when the lock is not held. That exception is caught, and the count drops
         // only after a successful release.
         wakeLock.release();
         wakeLockCount--;
      }
      catch (Exception e)
      {
         Log.e(TAG, "releaseWakeLock >>> Exception: " + e.getMessage());
      }

      try
      {
         StackTraceElement elem[] = Thread.currentThread().getStackTrace();
         String n = elem[3].toString();
         Log.e(TAG, "releaseWakeLock >>> ("+wakeLockCount +") > " + n);
      }
      catch(Exception e1)
      {
         Log.e(TAG, "releaseWakeLock >>> Exception: " + e1.getMessage());
      }
   }

   //------------------------------------------------------------------------

   @Override
   public void playQueue()
   {
      Log.i(TAG, "AudioNotificationManager >>> Playing queued notifications (" + queue.size() + ") ...");
      // Clearing the flag keeps an earlier stop() from closing the new player on its first step.
      stopPlayback.set(false);
      acquireWakeLock();

      handler.post(new Runnable()
      {

         @Override
         public void run()
         {
            audioLink.open();
            // A manual player plays every unexpired queued item and then announces time and
            // battery.
            audioLink.play(new QueuePlayerImpl(false));
            releaseWakeLock();
         }

      });
   }

   //------------------------------------------------------------------------

   @Override
   public void playNow()
   {
      Log.e(TAG, "AudioNotificationManager >>> Playing now ...");
      stopPlayback.set(false);
      acquireWakeLock();

      handler.post(new Runnable()
      {

         @Override
         public void run()
         {
            audioLink.open();
            // An autoplay player plays only autoplay items and closes the link when the queue is
            // exhausted.
            audioLink.play(new QueuePlayerImpl(true));
            releaseWakeLock();
         }

      });
   }

   //------------------------------------------------------------------------

   private void playFeedback()
   {
      Log.e(TAG, "AudioNotificationManager >>> Playing feedback ...");
      stopPlayback.set(false);
      acquireWakeLock();

      handler.post(new Runnable()
      {

         @Override
         public void run()
         {
            audioLink.open();
            // Same as playNow, except the player reports isFeedback as true.
            audioLink.play(new QueuePlayerImpl(true, true));
            releaseWakeLock();
         }

      });
   }

   //------------------------------------------------------------------------

   @Override
   public void postTask(Runnable r, int delay)
   {
      // The task runs on the handler thread after the delay in milliseconds.
      handler.postDelayed(r, delay);
   }

   //------------------------------------------------------------------------

   @Override
   public void cancelTask(Runnable r)
   {
      // Removes only pending posts of this exact Runnable instance.
      handler.removeCallbacks(r);
   }

   //------------------------------------------------------------------------

   @Override
   public void startVoiceDialer()
   {
      Intent startVoiceRecognitionIntent = new Intent(Intent.ACTION_VOICE_COMMAND);
      // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service context.
      startVoiceRecognitionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      service.startActivity(startVoiceRecognitionIntent);
   }

   //------------------------------------------------------------------------

   @Override
   public void dial(String phone)
   {
      Intent callIntent = new Intent(Intent.ACTION_CALL);
      callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      callIntent.setData(Uri.parse("tel:" + phone));
      service.startActivity(callIntent);
   }

   //------------------------------------------------------------------------
   // Headset Event Methods
   //------------------------------------------------------------------------

   //------------------------------------------------------------------------

   @Override
   public void OnHeadsetEvent(short messageID, String messageLogName)
   {
      // SCO-link-open events are first offered to audioLink.onScoLinkOpen and are posted only if
      // it returns false. Every other event is always posted.
      if ((JBDeviceIds.HSEvent.EventSCOLinkOpen.id() != messageID) || !audioLink.onScoLinkOpen())
      {
         handler.post(new HeadsetEvent(messageID));
      }
   }

   //------------------------------------------------------------------------

   @Override
   public void OnHfpActivity()
   {
      // unimplemented
   }

   //------------------------------------------------------------------------

   @Override
   public void OnButton(int buttonID)
   {
      // unimplemented
   }

   //------------------------------------------------------------------------

   @Override
   public void OnIncomingCallRing()
   {
      // unimplemented
   }

   //------------------------------------------------------------------------

   @Override
   public void OnIncomingCallStarted()
   {
      // unimplemented
   }

   //------------------------------------------------------------------------

   @Override
   public void OnCallEnded()
   {
      // unimplemented
   }

   //------------------------------------------------------------------------

   @Override
   public void OnConnectionStateChange()
   {
      // unimplemented
   }

   //------------------------------------------------------------------------

   @Override
   public void OnRequestDisconnectBluetooth()
   {
      // Follows the same thread check and wake lock bracketing as any other postDisconnect call.
      postDisconnect();
   }

   //------------------------------------------------------------------------

   @Override
   public void OnConnectionAttemptFailed()
   {
      // unimplemented
   }

   //------------------------------------------------------------------------



   //---------------------------------------------------------------------------
   // Package Methods
   //---------------------------------------------------------------------------

   //------------------------------------------------------------------------

   void initialize()
   {
      // The receiver is registered before the first connection attempt is posted.
      receiver.register();
      postConnect(null);
   }

   //------------------------------------------------------------------------

   void uninitialize()
   {
      // Quitting the looper discards tasks that have not yet run.
      thread.getLooper().quit();

      // Discarded tasks never release the wake lock they were posted with, so it is released here.
      while (wakeLock.isHeld())
      {
         releaseWakeLock();
      }

      // The queue is cleared without calling finish on its items, and the receiver is unregistered
      // last.
      queue.clear();
      audioLink.disconnect();

      receiver.unregister();
   }

   //------------------------------------------------------------------------

   int playMessage(Message msg)
   {
      boolean reject = false;

      // Returns 1 on rejection and 0 on acceptance. A request is rejected when creation fails, or
      // when the item has no expiry while the link is disconnected.
      AudioNotification an = AudioNotification.createDialog(service, audioLink, this, msg);

      reject = reject || (an == null);
      // The short-circuit || skips an.noExpiry() when an is null, so a failed creation cannot
      // throw here.
      reject = reject || (an.noExpiry() && !audioLink.isConnected());

      if (!reject)
      {
         // The item is queued before playback starts, so the new player's iterator can reach it.
         addNotification(an);

         if (an.isAutoPlay())
         {
            Log.d(TAG, "Playing message now > " + an.getToastText());
            // Feedback items go through playFeedback, and other autoplay items go through playNow.
            // Non-autoplay items just wait in the queue.
            if (an.isFeedback())
               playFeedback();
            else
               playNow();
         }
      }

      return reject ? 1 : 0;
   }

   //------------------------------------------------------------------------

   int playToast(Message msg)
   {
      boolean reject = false;

      // Mirrors playMessage, but builds the item with createToast. It returns 1 on rejection and 0
      // on acceptance.
      AudioNotification an = AudioNotification.createToast(service, audioLink, this, msg);

      reject = reject || (an == null);
      reject = reject || (an.noExpiry() && !audioLink.isConnected());

      if (!reject)
      {
         addNotification(an);

         if (an.isAutoPlay())
         {
            Log.d(TAG, "Playing toast now > " + an.getToastText());
            if (an.isFeedback())
               playFeedback();
            else
               playNow();
         }
      }

      return reject ? 1 : 0;
   }

   //------------------------------------------------------------------------

   void stop()
   {
      // The link is stopped immediately, and the flag makes the next player step close the link.
      stopPlayback.set(true);
      audioLink.stop(true);
   }

   //------------------------------------------------------------------------

   void cancel(String id)
   {
      AudioNotification n;

      Iterator<AudioNotification> itr = queue.iterator();

      while (itr.hasNext())
      {
         n = itr.next();

         // The match depends on AudioNotification.equals accepting the id string. Only the first
         // match is stopped and removed.
         if (n.equals(id))
         {
            n.stop(n.isFeedback());
            itr.remove();
            break;
         }
      }

      // The notification is refreshed even when no item matched.
      service.updateNotification();
   }

   //------------------------------------------------------------------------

   int postDeviceInfo(Message msg)
   {
      int retVal = 1;

      // The purge is rescheduled on every call, including for a null message.
      postPurge();

      if (msg == null)
      {
         retVal = 1;
      }
      else
      {
         retVal = 0;

         // Passes the message's "id" and reply messenger on to Connect.
         postConnect(msg);
      }

      return retVal;
   }

   //------------------------------------------------------------------------

   void postDisconnect()
   {
      acquireWakeLock();

      // When already on the handler thread, the disconnect runs inline instead of waiting behind
      // queued tasks. The lock is still taken and released for balance.
      if (Thread.currentThread().getId() == thread.getId())
      {
         if (audioLink != null)
         {
            audioLink.disconnect();
         }

         releaseWakeLock();
      }
      else
      {
         handler.post(new Runnable()
         {

            @Override
            public void run()
            {
               if (audioLink != null)
               {
                  audioLink.disconnect();
               }

               releaseWakeLock();
            }
         });
      }
   }

   //------------------------------------------------------------------------
   // Private Methods
   //------------------------------------------------------------------------

   //------------------------------------------------------------------------

   private void addNotification(AudioNotification an)
   {
      queue.add(an);
   }

   //------------------------------------------------------------------------

   private void postConnect(Message msg)
   {
      // Connect.run releases this lock after the connect attempt.
      acquireWakeLock();

      if (msg != null)
      {
         handler.post(new Connect(msg.getData().getString("id"), msg.replyTo));
      }
      else
      {
         handler.post(new Connect());
      }
   }

   //------------------------------------------------------------------------

   private void postLinkClose()
   {
      // The lock is released at the end of the posted close.
      acquireWakeLock();

      handler.post(new Runnable()
      {

         @Override
         public void run()
         {
            Log.i(TAG, "AudioNotificationManager >>> Closing link ...");
            audioLink.stop(true);
            audioLink.close();
            releaseWakeLock();
         }

      });
   }

   //------------------------------------------------------------------------

   private void postPurge()
   {
      AudioNotification next = null;

      // Find next expiring notification.
      for (AudioNotification n : queue)
      {
         // Only non-autoplay items with a non-negative expiration count. For expirations at
         // now+5000 and now+2000, the second is chosen, giving a delay of 2000 ms.
         if ((n.getExpiration() >= 0) && !n.isAutoPlay())
         {
            if (next == null)
            {
               next = n;
            }
            else if (n.getExpiration() < next.getExpiration())
            {
               next = n;
            }
         }
      }

      // Schedule a purge at the next expiration.
      if (next != null)
      {
         // An expiration already in the past gives a negative delay, and the purge then runs as
         // soon as the handler is free.
         long delay = next.getExpiration() - System.currentTimeMillis();
         handler.postDelayed(new Runnable()
         {

            @Override
            public void run()
            {
               Log.i(TAG, "AudioNotificationManager >>> Purge ...");
               purgeNow();
               service.updateNotification();
               // After purging, the task schedules the next purge for whichever item now expires
               // first. When no candidate remains, nothing more is scheduled.
               postPurge();
            }

         }, delay);
      }
   }

   //------------------------------------------------------------------------

   private void purgeNow()
   {
      Iterator<AudioNotification> itr = queue.iterator();

      while (itr.hasNext())
      {
         AudioNotification n = itr.next();

         // Each expired item is finished before it is removed. The concurrent queue allows this to
         // run from the receiver's thread as well as the handler thread.
         if (n.isExpired())
         {
            n.finish();
            itr.remove();
         }
      }
   }

   //------------------------------------------------------------------------

   void purgeAll()
   {
      // Unlike purgeNow, this clears the queue without calling finish on any item.
      queue.clear();
   }

   //------------------------------------------------------------------------

   String getNotificationText()
   {
      String text = null;

      // Returns null when the link is disconnected or the queue is empty. One item gives its toast
      // text; three items give "3 notifications waiting".
      if (audioLink.isConnected() && queue.size() > 0)
      {
         if (queue.size() == 1)
         {
            // peek can return null if another thread emptied the queue after the size check.
            AudioNotification n = queue.peek();

            if (n != null)
            {
               text = n.getToastText();
            }
         }
         else
         {
            text = new String(Integer.toString(queue.size()) + " notifications waiting");
         }
      }

      return text;
   }

   //------------------------------------------------------------------------

   PridarixDevice getDevice()
   {
      // Returns null only when no link exists.
      return audioLink == null ? null : audioLink.getDevice();
   }

   //------------------------------------------------------------------------

}
