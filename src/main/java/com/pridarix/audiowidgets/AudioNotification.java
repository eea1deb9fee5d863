package com.pridarix.audiowidgets;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.pridarix.R;
import com.pridarix.logging.Metrics;

import java.util.Calendar;

import junit.framework.Assert;

class AudioNotification implements PridarixAudioPlayer.OnCompletionListener, PridarixAudioPlayer.OnErrorListener {

    public static final int DEFAULT_DIALOG_TIMEOUT = 5000; // 5 seconds

    public enum Type { DIALOG, TOAST }
    
    private static final String TAG = "Pridarix";

    private AudioLink link;
    private Context context;
    private Messenger replyTo = null;
    private String id;
    private Type type;

    // Event type specific
    private long expiration;
    private String toastText;
    private String startUrl;
    private String timeoutUrl;
    private String dismissUrl;
    private String acceptUrl;
    private String instructionUrl;
    private String audioUrl;
    private int acceptTimeout;
    private TimeoutTask timeoutTask;
    private boolean pressForDetails;
    private boolean noAction;
    private boolean noEndTone;
    private boolean isFeedback;

    private long originalExpiration;

    private PridarixAudioPlayer startPlayer;
    private PridarixAudioPlayer promptPlayer;
    private PridarixAudioPlayer acceptPlayer;
    private PridarixAudioPlayer dismissPlayer;
    private PridarixAudioPlayer timeoutPlayer;
    private Toast toast;

    private boolean autoplay;
    private boolean awaitingVoiceDialEvent = false;

    private IAudioNotificationManager anm;

    private boolean playing = false;

    private Handler mFakeLongpressEndHandler = null;

    AudioNotification(Context context, AudioLink link, IAudioNotificationManager anm) {
        this.context = context;
        this.link = link;
        this.anm = anm;
        this.dismissPlayer = null;
        this.mFakeLongpressEndHandler = new Handler();
    }

    static AudioNotification createDialog(Context context, AudioLink link, IAudioNotificationManager anm, Message msg) {
        return new AudioNotification(context, link, anm).createFromMessage(msg, Type.DIALOG);
    }
    
    static AudioNotification createToast(Context context, AudioLink link, IAudioNotificationManager anm, Message msg) {
        return new AudioNotification(context, link, anm).createFromMessage(msg, Type.TOAST);
    }
    
    private AudioNotification createFromMessage(Message msg, Type type) {
        AudioNotification notif = null;
        this.type = type;
        this.replyTo = msg.replyTo;
        this.audioUrl = msg.getData().getString("audio_url");
        this.startUrl = msg.getData().getString("start_url");
        this.timeoutUrl = msg.getData().getString("timeout_url");
        this.dismissUrl = msg.getData().getString("dismiss_url");
        this.acceptUrl = msg.getData().getString("accept_url");
        this.instructionUrl = msg.getData().getString("instruction_url"); 
        this.acceptTimeout = msg.getData().getInt("accept_timeout");
        if (this.acceptTimeout == 0) {
            this.acceptTimeout = DEFAULT_DIALOG_TIMEOUT;
        }
        this.toastText = msg.getData().getString("text");
        this.expiration = msg.getData().getLong("expiration");
        this.id = msg.getData().getString("id");
        this.pressForDetails = msg.getData().getBoolean("press_for_details");
        this.autoplay = msg.getData().getBoolean("autoplay");  
        this.noAction = msg.getData().getBoolean("no_action");  
        this.noEndTone = msg.getData().getBoolean("no_endtone");
        this.isFeedback = msg.getData().getBoolean("is_feedback");

        if (isValid()) {
            notif = this;
        } else {
            Log.w(TAG, "AudioNotification >>> Invalid notification");
        }

        return notif;
    }

    void loadTime(int prefix, boolean use24hour) {
         // Build toast notification
        type = Type.TOAST;
        replyTo = null;
        audioUrl = getTimeUrl(prefix, use24hour);
        startUrl = ""; 
        timeoutUrl = "";
        dismissUrl = ""; 
        acceptUrl = "";
        
        expiration = System.currentTimeMillis() + 10000;
        autoplay = true;
        load();
    }
    
    void loadBlank() {
        type = Type.TOAST;
        replyTo = null;
        audioUrl = "android.resource://com.pridarix.companion/raw/blank_2half";
        startUrl = ""; 
        timeoutUrl = "";
        dismissUrl = ""; 
        acceptUrl = "";
        
        expiration = System.currentTimeMillis() + 2500;
        autoplay = false;
        load();
    }
    
    
    private PridarixAudioPlayer loadPlayer(String url, int def, int streamType) {
        PridarixAudioPlayer player = null;
        
        if (url == null) {
            player = PridarixAudioPlayer.create(context, def, streamType);
        } else if (!url.equals("")){
            Uri uri = Uri.parse(url);
            player = PridarixAudioPlayer.create(context, uri, streamType);
        }
        
        if (player == null) {
            Log.w(TAG, "AudioNotification >>> Failed to load tone > url: '" + url + "', default: 0x" +
                       Integer.toHexString(def));
            player = null;
        } else {
            player.setOnErrorListener(this);
            player.setOnCompletionListener(this);
        }
        return player;
    }
    
    boolean equals(String id) {
        return this.id.equals(id);
    }

    boolean load() {     
        boolean ok = true;
        int streamType = link.getStreamType();
      
         // Start player
        startPlayer = loadPlayer(getStartUrl(), R.raw.fr_tone_menu, streamType);
        if (startPlayer == null && getStartUrl() == null) {
            // We have to have a start tone
            PridarixService.reportError(replyTo, id, 7);
            ok = false;
        } else {

            // Accept Player
            acceptPlayer = loadPlayer(acceptUrl, R.raw.aw_action_1b_v4, streamType);
            if (acceptPlayer == null && acceptUrl == null) {
                // We have to have an accept tone
                PridarixService.reportError(replyTo, id, 7);
                ok = false;
            } else {
                // Dismiss player
                dismissPlayer = loadPlayer(dismissUrl, R.raw.aw_dismiss, streamType);
                if (dismissPlayer == null && dismissUrl == null) {
                    // We have to have a dismiss tone
                    PridarixService.reportError(replyTo, id, 7);
                    ok = false;
                } else {
                    // Timeout player 
                    if (timeoutUrl != null) {
                        timeoutPlayer = loadPlayer(timeoutUrl, R.raw.aw_timeout, streamType);
                    }
                    
                    // Prompt player
                    promptPlayer = loadPlayer(audioUrl, 0, streamType);
                    
                    if (promptPlayer == null) {
                        PridarixService.reportError(replyTo, id, 7);
                        ok = false;
                    } 
                }
            }
        }
        
        return ok;
    }
    
    void play() {
        Log.i(TAG, "AudioNotification > Playing: " + toastText);
        
        playing = true;
        anm.acquireWakeLock();
        if (toastText != null && toastText.length() > 0) {
            toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
            Thread thread = new Thread(new Runnable() { public void run() { toast.show(); } } );
            thread.start();
        }        
        if (startPlayer != null) {
            startPlayer.start();
            Log.d(TAG, "AudioNotification >>> startPlayer started"); 
        } else {
            promptPlayer.start();
            Log.d(TAG, "AudioNotification >>> promptPlayer started"); 
        }
    }
    
    void finish() {
        PridarixService.reportError(replyTo, id, 13);
    }

    synchronized void stop(boolean releaseLock) {
        stop(releaseLock, false);
    }
    
    private void stop(boolean releaseLock, boolean closeLink) {
        Log.d(TAG, "AudioNotification >>> stop !!!");
        cancelTimeout();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (startPlayer != null) {
            startPlayer.stop();
            startPlayer.release();
            startPlayer = null;
        }
        if (acceptPlayer != null) {
            acceptPlayer.stop();
            acceptPlayer.release();
            acceptPlayer = null;
        }
        if (promptPlayer != null) {
            promptPlayer.stop();
            promptPlayer.release();
            promptPlayer = null;
        }
        if (timeoutPlayer != null) {
            timeoutPlayer.stop();
            timeoutPlayer.release();
            timeoutPlayer = null;
        }
        if (dismissPlayer != null) {
            dismissPlayer.stop();
            dismissPlayer.release();
            dismissPlayer = null;
        }
        
        if (releaseLock) {
            link.stop(closeLink);
        } 
        if (closeLink) {
            link.close();
        }
        
        if (playing) {
            anm.releaseWakeLock();
            playing = false;
        }
    }

    public synchronized boolean onError(PridarixAudioPlayer mp) {
        Log.w(TAG, "AudioNotification >>> OnError");
        stop(true);
        if (awaitingVoiceDialEvent) {
            awaitingVoiceDialEvent = false;
        	PridarixService.reportResult(replyTo, id, 1);
        }
        disableAutoPlay();
        return false;
    }
    
    public synchronized void onCompletion(PridarixAudioPlayer mp) {
    	Log.w(TAG, "AudioNotification >>> OnCompletion");
        if (mp == startPlayer) {
        	Log.d(TAG, "AudioNotification >>> OnCompletion > startPlayer");
            if (pressForDetails) {
                startTimeout(acceptTimeout);
            } else if (promptPlayer != null) {
                promptPlayer.start();
            } else {
                Log.d(TAG, "No prompt player available");
            }
        } else if (mp == promptPlayer) {
        	Log.d(TAG, "AudioNotification >>> OnCompletion > promptPlayer");
            if (acceptTimeout > 0) {
                startTimeout(acceptTimeout);
            } else {
                stop(true);
            }
        } else if (mp == acceptPlayer) {
        	Log.d(TAG, "AudioNotification >>> OnCompletion > acceptPlayer");
            stop(true, !noAction);
            PridarixService.reportResult(replyTo, id, 0);
            disableAutoPlay();
            
            Metrics.i("Event accepted: " + id);
            Metrics.inc("event_accepted");
        } else if (mp == timeoutPlayer) {
        	Log.d(TAG, "AudioNotification >>> OnCompletion > timeoutPlayer");
            stop(true);
            PridarixService.reportResult(replyTo, id, 2);
            disableAutoPlay();
            
            Metrics.i("Event timedout: " + id);
            Metrics.inc("event_timedout");
            
        } else if (mp == dismissPlayer) {
        	Log.d(TAG, "AudioNotification >>> OnCompletion > dismissPlayer");
        	if (awaitingVoiceDialEvent) {
        		Log.d(TAG, "Dismissing event ...");
        		awaitingVoiceDialEvent = false;
        		expiration = 0;
            	stop(true);
            	PridarixService.reportResult(replyTo, id, 1);
            
            	Metrics.i("Event declined: " + id);
            	Metrics.inc("event_declined");
        	}
            disableAutoPlay();
        }
    }
    
    void disableAutoPlay() {
        this.autoplay = false;
    }
    
    boolean isAutoPlay() {
        return autoplay;
    }

    boolean isFeedback() {
        return isFeedback;
    }
    
    void disablePressforDetails() {
        this.pressForDetails = false;
    }
  
    boolean isExpired() {
        boolean expired = false;
        long nowMillis = System.currentTimeMillis();       
        long timeLeftMillis = expiration - nowMillis;
        
        Log.i(TAG, "AudioNotification >>> isExpired: " + audioUrl + " > " + timeLeftMillis + ", autoplay=" + autoplay);
        if (autoplay && expiration == 0) {
            // Zero expiration + auto-play means never expires
            expired = false;
        } else {
            if (timeLeftMillis <= 0) {
                Log.i(TAG, "AudioNotification >>> Expired!");
                expired = true;
            }
        }
        return expired;
    }
    
    boolean noExpiry() {
        boolean noExpiry = false;
        if (expiration == 0) {
            noExpiry = true;
        }
        
        return noExpiry; 
    }

    boolean isValid() {
        return (replyTo != null && audioUrl != null && audioUrl.length() != 0 && id != null);
    }

    String getToastText() {
        return toastText;
    }

    long getExpiration() {
        return expiration;
    }
    
    private String getStartUrl() {
        String startUrl;
        if (pressForDetails && instructionUrl != null) {
            startUrl = instructionUrl;
        } else {
            startUrl = this.startUrl;
        }
        
        return startUrl;       
    }
    
    private String getTimeUrl(int useTalkTime, boolean use24hour) {
        
        String urlToPlay = "";
        
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (!use24hour) {
            hour = Calendar.getInstance().get(Calendar.HOUR);
        }
        if (hour == 0) {
            hour = 12;
        }
        
        // "nt_time12.wav"
        if (minute == 0) {
            urlToPlay = urlToPlay + "tts:<nt_time" + hour + ".wav><nt_oclock.wav>";
        } else {
            urlToPlay = urlToPlay + "tts:<nt_time" + hour + ".wav><nt_min" + minute + "_end.wav>";
        }
        
        // Append battery time left unless the option excludes it (2)
        if (useTalkTime != 2) {
            // Find battery time left
            int talkTimeLeft = 0;

            PridarixDevice pridarixDevice = link.getDevice();
            if (pridarixDevice != null)
                talkTimeLeft = pridarixDevice.getCachedBatteryTalkTimeMinutes(); 
            
            if (talkTimeLeft != 0) {
                // Append to time url
                int talkTimeLeftInMinutesQuantized = PridarixService.getQuantizedTalkTimeRemaininginMinutes(talkTimeLeft);

                String talkTimeUrl = "";
                if (talkTimeLeftInMinutesQuantized >= 11) {
                    // 11 and above is first defined at 5 hours
                    talkTimeUrl = "<nt_battery_5hours";
                } else if (talkTimeLeftInMinutesQuantized < 3) {
                    // Any rounded value lower than 3 needs to be mapped to this file
                    talkTimeUrl = "<nt_battery_recharge";
                } else {
                    switch (talkTimeLeftInMinutesQuantized) {
                    case 3:
                        talkTimeUrl = "<nt_battery_5mins";
                        break;
                    case 4:
                        talkTimeUrl = "<nt_battery_10mins";
                        break; 
                    case 5:
                        talkTimeUrl = "<nt_battery_15mins";
                        break; 
                    case 6:
                        talkTimeUrl = "<nt_battery_halfhour";
                        break;
                    case 7:
                        talkTimeUrl = "<nt_battery_1hour";
                        break;
                    case 8:
                        talkTimeUrl = "<nt_battery_2hours";
                        break;
                    case 9:
                        talkTimeUrl = "<nt_battery_3hours";
                        break;
                    case 10:
                        talkTimeUrl = "<nt_battery_4hours";
                        break;
                    default:
                        break;
                    }
                }
                // 3 appends the battery time to the time; otherwise only the battery time is announced
                if (useTalkTime == 3) {
                    urlToPlay += talkTimeUrl + ".wav>";
                } else {
                    urlToPlay = "tts:" + talkTimeUrl + "_v2.wav>";
                }
            }
            
        }       
        return urlToPlay;
    }
    
    private class FakeLongpressEndTask implements Runnable {

        public void run() {
        	Log.d(TAG, "AudioNotification >>> No Timeouttone timer");
            onLongPressEnd();
            mFakeLongpressEndHandler = null;
        }
        
    }
    
    private class TimeoutTask implements Runnable {
        private boolean abort;
        private PridarixAudioPlayer filler;        
        
        TimeoutTask() {
            abort = false;
            // Create filler
            filler = PridarixAudioPlayer.create(context, R.raw.blank_5, link.getStreamType());
        }

        public void start(int timeoutMillis) {
            Log.d(TAG, "AudioNotification >>> New timer expiring in: " + timeoutMillis + " milliseconds");
            filler.start();
            anm.postTask(this, timeoutMillis);
        }

        public void stop() {
            Log.d(TAG, "AudioNotification >>> Timer stopped");
            abort = true;
            anm.cancelTask(this);
            
            filler.stop();
            filler.release();
        }

        public void run() {
            if (timeoutTask == this) {
                timeoutTask = null;
            }
            
            filler.stop();
            filler.release();
            
            if (!abort) {
            	Log.d(TAG, "AudioNotification >>> Timer expired");
                if (timeoutPlayer != null && !noEndTone) {
                    timeoutPlayer.start();
                } else {
                    // No timeout tone: report the timeout
                	// unless a long press is pending
                	if (!awaitingVoiceDialEvent) {
	                    AudioNotification.this.stop(true);
	                    PridarixService.reportResult(replyTo, id, 2);
                	} 
                }
                disableAutoPlay();
            }
            
        }

    }


    synchronized void onSinglePress() {
    	Log.d(TAG, "AudioNotification >>> onSinglePress !!!!!!!!!!!!!");
        cancelTimeout();
        if (pressForDetails) {
        	Log.i(TAG, "AudioNotification >>> Pressing for details ... ");
            pressForDetails = false;
            promptPlayer.start();
        } else {
            // Kill prompt player
            if (promptPlayer != null) {
            	Log.d(TAG, "AudioNotification >>> Stopping promptPlayer");
                promptPlayer.stop();
                promptPlayer.release();
                promptPlayer = null;
            }
            if (acceptPlayer != null) {
                acceptPlayer.start();
                Log.d(TAG, "AudioNotification >>> acceptPlayer started");
            } else {
            	Log.i(TAG, "AudioNotification >>> Sending accept result");
                stop(true, !noAction);
                PridarixService.reportResult(replyTo, id, 0);
            
            	Metrics.i("Event accepted: " + id);
            	Metrics.inc("event_accepted");
            }
            disableAutoPlay();
        }
    }

	synchronized void onLongPressStart() {
		
		Log.d(TAG, "AudioNotification >>> onLongPressStart");
	    cancelTimeout();
	    
	    awaitingVoiceDialEvent = true;

	    // Kill prompt player
	    if (promptPlayer != null) {
	        promptPlayer.stop();
	        promptPlayer.release();
	        promptPlayer = null;
	    }
        if (dismissPlayer != null) {
            dismissPlayer.start();
            Log.d(TAG, "end player start");
        } else {
        	// No dismiss tone: end the long press after a short delay
        	FakeLongpressEndTask fakeOnLongPressEnd = new FakeLongpressEndTask();
        	mFakeLongpressEndHandler.postDelayed(fakeOnLongPressEnd, 500);
        }
	}
	
	void onLongPressEnd() {
		Log.d(TAG, "AudioNotification >>> onLongPressEnd");
		
		// If we are awaiting a voice dial event, report a decline
		if (awaitingVoiceDialEvent) {
			
    		Log.d(TAG, "Dismissing event ...");
    		awaitingVoiceDialEvent = false;
    		expiration = 0;
        	stop(true);
        	PridarixService.reportResult(replyTo, id, 1);
		
        	Metrics.i("Event declined: " + id);
        	Metrics.inc("event_declined");
		}
		disableAutoPlay();
	}

    private void startTimeout(int timeoutMillis) {
        cancelTimeout();
        timeoutTask = new TimeoutTask();
        timeoutTask.start(timeoutMillis);
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.stop();
            timeoutTask = null;
        }
    }
}
