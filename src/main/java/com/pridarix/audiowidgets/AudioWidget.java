package com.pridarix.audiowidgets;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.pridarix.audiowidgets.message.MessageId;

import java.util.UUID;

/**
 * This object represent a piece of audio that should be presented to the user
 * as well as a set of actions that they can perform after it is heard.  To
 * show the widget make sure to call {@link #play()}.
 */
public abstract class AudioWidget {

    private static final String TAG = "Pridarix";

	/**
	 * This interface defines a class that handles errors that came come from an 
	 * AudioWidget.
	 */
	public interface OnErrorListener {
		/**
		 * A notification that an error has occurred.
		 * @param widget The widget that had the problem.
		 * @param errorCode The error code.
		 */
		public void onError(AudioWidget widget, int errorCode);
	}
	
	/*
	 * Different state the audio widget can be in.
	 */
	enum State {
		/**
		 * The instance has been created but is not connected.
		 */
		CREATED,
		/**
		 * We are binding to the jaw bone audio service.
		 */
		BINDING,
		/**
		 * We are actively submitting the request to the jaw bone audio service.
		 */
		PLAYING,
		/**
		 * This instance of an audio widget is done.
		 */
		DONE
	};
	
	/*
	 * All of the instance requirements. 
	 */
	protected final UUID mId;
	protected int mResult;
	protected boolean mAutoplay;
	protected boolean mNoAction;
	protected boolean mNoEndTone;
	protected boolean mIsFeedback;
	protected String mToastText;
	protected boolean mPolite;
	protected String mStartUrl;
	protected String mTimeoutUrl;
	protected String mDismissUrl;
	protected String mAcceptUrl;
	protected String mAudioUrl;
	protected int mAcceptTimeout;
	protected long mExpiration;
	protected State mState;
	protected OnErrorListener mErrorListener;
	protected String mInstructionUrl;
	protected String mBluetoothDeviceAddress;
	
	/**
	 * Setup the instance variables.
	 */
	protected AudioWidget(Context context) {
		// The string form of this id is the key in the messenger's widget map and the "id" in
		// every bundle sent, so service replies carrying it are routed back to this instance.
		mId = UUID.randomUUID();
		// Defaults: autoplay on and every other flag off. mAcceptTimeout stays 0, which save()
		// leaves out of the bundle.
		mAutoplay = true;
		mNoAction = false;
		mNoEndTone = false;
		mIsFeedback = false;
		// Every constructor calls bind, but only the first call while no binding is held starts
		// and binds the service. Later calls return true at once.
		mState = State.CREATED;
		
		/* Bind to our audio service. */
		AudioWidgetMessenger.instance().bind(context);
	}
	
	/**
	 * We need to store the UUID as a string.  The letter are lower case so it
	 * should be the same on all devices.
	 * @return
	 */
	String getUuid() {
		// UUID.toString gives the 36-character 8-4-4-4-12 hex form, the same on every device.
		return mId.toString();
	}
	
	/**
	 * The state.
	 * @param state
	 */
	void setState(State state) {
		mState = state;
	}
	
	/**
	 * Get the state.
	 * @return
	 */
	State getState() {
		return mState;
	}
	
	/**
	 * Register the listener for an error notification.
	 * @param errorListener
	 */
	public void setOnErrorListener(OnErrorListener errorListener) {
		mErrorListener = errorListener;
	}
	
	/**
	 * We have received an error and are notifying the listener.
	 * @param errorCode
	 */
	void onError(int errorCode) {
		// With no listener the error is dropped, but the caller still runs finish().
		if (mErrorListener != null) {
			mErrorListener.onError(this, errorCode);
		}
	}
	
	/**
	 * Common message handler.
	 * @param message
	 * @return Return true if you handled it.
	 */
	boolean baseHandleMessage(Message message) {
        Log.i(TAG,"AudioWidget >>> baseHandleMessage");
		boolean result = false;
		switch (message.what) {
		// The base class takes this reply for every subclass, so a subclass handleMessage never
		// sees it. The listener runs while the widget is still registered; finish() follows.
		case MessageId.WIDGET_ERROR:
			/* Error reply from the service; the error code is in arg1. */
			onError(message.arg1);
			finish();
			result = true;
			break;
		default:
			result = handleMessage(message);
		}
		return result;	
	}

	/**
	 * The url for the audio that should be played.
	 * @param audioUrl
	 */
	public void setAudioUrl(String audioUrl) {
		mAudioUrl = audioUrl;
	}

	/**
	 * The start url.
	 * @param startUrl
	 */
	public void setStartUrl(String startUrl) {
		mStartUrl = startUrl;
	}
	
	/**
	 * The timeout url.
	 * @param timeoutUrl
	 */
	public void setTimeoutUrl(String timeoutUrl) {
		mTimeoutUrl = timeoutUrl;
	}

	/**
	 * The dismiss url.
	 * @param dismissUrl
	 */
	public void setDismissUrl(String dismissUrl) {
		mDismissUrl = dismissUrl;
	}

	/**
	 * The accept url.
	 * @param acceptUrl
	 */
	public void setAcceptUrl(String acceptUrl) {
		mAcceptUrl = acceptUrl;
	}
	
	/**
	 * Where to go when the user wishes for more information.  This also makes
	 * the widget polite.
	 * @param instructionUrl
	 */
	public void setInstrucionUrl(String instructionUrl) {
		mInstructionUrl = instructionUrl;
		// This also turns politeness on. A later setPoliteness(false) overrides it, so the order
		// of calls matters.
		mPolite = true;
	}
	
	/**
	 * The accept timeout.
	 * @param acceptTimeout
	 */
	public void setAcceptTimeout(int acceptTimeout) {
		mAcceptTimeout = acceptTimeout;
	}
	
	/**
	 * Make the widget polite.
	 * @param isPolite
	 */
	public void setPoliteness(boolean isPolite) {
		mPolite = isPolite;		
	}

    /**
     * Start playing the the tones right away or wait for the hardware user
     * to indicate that they are ready for the audio. Defaults to true
     * @param autoplay
     */
    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    /**
     * Indicate whether or not the tones should be played automatically.
     * @return true if the tones should be played automatically
     */
    public boolean isAutoPlay() {
        return mAutoplay;
    }

    /**
     * Indicate that there is no action required from the widget.
     * @param action
     */
    public void setNoAction(boolean action) {
        mNoAction = action;
    }

    /**
     * Whether or not the end tone (chime) should be played.
     * @param endtone
     */
    public void setNoEndTone(boolean endtone) {
        mNoEndTone = endtone;
    }

    /**
     * Whether audio widget is for feedback
     * @params isFeedback
     */
    public void setIsFeedback(boolean isFeedback) {
        mIsFeedback = isFeedback;
    }

    /**
     * The on screen toast text to show when tones are played
     * @param text
     */
    public void setToastText(String text) {
        mToastText = text;
    }

    /**
     * The expiration of the widget.
     * @param expiration
     */
    public void setExpiration(long expiration) {
        mExpiration = expiration;
    }

	/**
	 * Mark the widget done and remove it from the messenger.
	 */
	protected void finish() {
        Log.i(TAG,"AudioWidget >>> finish");
		// Removing the last registered widget makes the messenger unbind from the service.
		mState = State.DONE;
		AudioWidgetMessenger.instance().remove(getUuid());
	}

    /**
     * Cancel all audio and release tools.
     */
    public static void cancelAll() {
        Log.i(TAG,"AudioWidget >>> cancelAll");
        // This drops every widget without notifying it, unbinds and ends the reply thread. The
        // next instance() call builds a new messenger.
        AudioWidgetMessenger.instance().release();
    }

    /**
	 * Show the widget now.
	 */
	public boolean play() {
        Log.i(TAG,"AudioWidget >>> play");
		// Only a CREATED widget plays, so play() succeeds at most once per widget. The messenger
		// calls doPlay directly for BINDING widgets when the service connects, which skips this
		// check.
		if (mState != State.CREATED) {
			return false;
		}
		doPlay();
		return true;
	}

    /**
     * If the audio widget is currently waiting to be played, cancel will cancel the request to play,
     * otherwise, cancel will cancel playback of the widget in progress.
     */
    public void cancel() {
        Log.i(TAG,"AudioWidget >>> cancel");
        // The cancel runs before finish(). If the service is not bound yet, cancelWidget sets
        // BINDING and finish() then sets DONE, so the widget is not replayed when the service
        // connects.
        AudioWidgetMessenger.instance().cancelWidget(this);
        finish();
    }

	/*
	 * The subclass should actually do the work of playing the widget for the
	 * audio service.
	 */
	protected abstract void doPlay();
	
	/*
	 * This handler passes the messages to the subclass for processing.
	 */
	protected abstract boolean handleMessage(Message message);

    /**
     * The widget is registered before the send. If the service is not bound yet, the widget is
     * left in BINDING and its doPlay runs again from onServiceConnected.
     */
    protected void sendPlayMessage(int messageType) {
        Log.i(TAG,"AudioWidget >>> sendPlayMessage");
        AudioWidgetMessenger.instance().sendWidget(this, messageType);
    }

	/**
	 * Package all of our instance variables in a bundle.
	 * @return
	 */
	protected Bundle save() {
		// id, audio_url, expiration and the flags are always written, and audio_url may be null.
		// The optional strings are left out when null and accept_timeout when 0, so the service
		// sees a missing key rather than a null or 0.
		Bundle bundle = new Bundle();
		bundle.putString("id", getUuid());
		bundle.putString("audio_url", mAudioUrl);
        bundle.putLong("expiration", mExpiration);
		// The flag travels under "press_for_details".
		bundle.putBoolean("press_for_details", mPolite);
        bundle.putBoolean("autoplay", mAutoplay);
        bundle.putBoolean("no_action", mNoAction);
        bundle.putBoolean("no_endtone", mNoEndTone);
        bundle.putBoolean("is_feedback", mIsFeedback);

        if (mToastText != null) {
            bundle.putString("text", mToastText);
        }

        if (mStartUrl != null) {
			bundle.putString("start_url", mStartUrl);
		}
		if (mTimeoutUrl != null) {
			bundle.putString("timeout_url", mTimeoutUrl);
		}
		if (mDismissUrl != null) {
			bundle.putString("dismiss_url", mDismissUrl);
		}
		if (mAcceptUrl != null) {
			bundle.putString("accept_url", mAcceptUrl);
		}
		if (mInstructionUrl != null) {
			bundle.putString("instruction_url", mInstructionUrl);
		}
		if (mAcceptTimeout != 0) {
			bundle.putInt("accept_timeout", mAcceptTimeout);
		}
		if (mBluetoothDeviceAddress != null) {
			bundle.putString("bluetooth_address",
					mBluetoothDeviceAddress);
		}
		return bundle;
	}
}
