package com.pridarix.audiowidgets;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pridarix.audiowidgets.message.MessageId;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This audio service manager enables connections between our audio widgets
 * and our audio service.  This is accomplished by the use of a bound service.
 * This class tracks all of the widgets that are subscribing to an audio
 * service.  Once there is no further interaction with the audio service the
 * class will unbind from the audio service.  When the next audio widget
 * requests a connection it will be fulfilled by binding the audio service. 
 */
class AudioWidgetMessenger implements Handler.Callback, ServiceConnection {

	/*
	 * Lazily created singleton instance.
	 */
	private static AudioWidgetMessenger _instance = null;
	private final String TAG = "Pridarix";
	
	/*
	 * All of the widgets that are maintaining a connection with the audio
	 * service.
	 */
	private AbstractMap<String, AudioWidget> widgets;

	/*
	 * Communication to the service via a message handler.  Replies from the
	 * service are handled on a dedicated handler thread.
	 */
	private HandlerThread thread;
	private Handler handler;
	private Messenger localMessenger;
	private Messenger serviceMessenger;
	
	/*
	 * The application context owns the audio service binding.
	 */
	private Context appContext;
	
	/**
	 * Singleton constructor.
	 */
	private AudioWidgetMessenger() {
		// A concurrent map is needed because handleMessage reads it on the reply thread without
		// taking the lock.
		widgets = new ConcurrentHashMap<String, AudioWidget>();
		
		/* Create the handler thread that receives the service replies. */
		thread = new HandlerThread("AudioWidgetMessenger");
		thread.start();
		// Service replies reach localMessenger and are handled on this thread, so widget listeners
		// called from handleMessage run here.
		handler = new Handler(thread.getLooper(), this);
		localMessenger = new Messenger(handler);
	}
	
	/**
	 * Singleton entry point.
	 * @return
	 */
	static AudioWidgetMessenger instance() {
		// release() resets _instance, so the next call here builds a fresh messenger and reply
		// thread.
		if (_instance == null) {
			_instance = new AudioWidgetMessenger();
		}
		return _instance;
	}

	/*
	 * Add the widget.
	 */
	private void add(String key, AudioWidget widget) {
		widgets.put(key, widget);
	}
	
	/*
	 * Remove the widget.  If this is the last widget we will unbind from the
	 * service. 
	 */
	void remove(String key) {
		widgets.remove(key);
        Log.i(TAG,"AudioWidgetMessenger.remove >>> widgets.size() = " + widgets.size());

        // Once the last widget is gone the binding is dropped. unbind clears appContext, so the
        // next widget constructor binds again.
        if (widgets.size() == 0) {
			widgets.clear();
			unbind();
		}
	}

    synchronized void release() {
        widgets.clear();
        unbind();

        if (handler != null) {
            // Quitting the looper ends the reply thread. Replies still queued are not handled.
            handler.getLooper().quit();
        }
        handler = null;
        thread = null;
        localMessenger = null;
        serviceMessenger = null;
        _instance = null;
    }

	/**
	 * Send the message to the audio service.
	 * @param messageType
	 */
	synchronized boolean sendWidget(AudioWidget widget, int messageType) {
		boolean result = false;
		/* make sure we send the widget when we actually bind */
		add(widget.getUuid(), widget);

		// localMessenger is null only after release().
		if (serviceMessenger == null || localMessenger == null) {
			Log.w(TAG, "AudioWidget >>> sendWidget: not yet binded");
			widget.setState(AudioWidget.State.BINDING);
			return result;
		}
		// replyTo routes the service's replies to the handler thread. The bundle's "id" selects
		// the widget there.
		Message message = Message.obtain(null, messageType);
		message.replyTo = localMessenger;
		message.setData(widget.save());
		try {
			serviceMessenger.send(message);
			widget.setState(AudioWidget.State.PLAYING);
			result = true;
		}
		catch (RemoteException e) {
			Log.e(TAG, "AudioWidget.sendWidget >>> RemoteException: " + e.getMessage());
		}
		return result;
    }

    synchronized boolean cancelWidget(AudioWidget widget) {
        boolean result = false;

        if (serviceMessenger == null || localMessenger == null) {
            Log.w(TAG, "AudioWidget >>> cancelWidget: not yet binded");
            widget.setState(AudioWidget.State.BINDING);
            return result;
        }

        // The cancel message carries only the widget id.
        Message message = Message.obtain(null, MessageId.CANCEL_WIDGET);
        message.replyTo = localMessenger;
        Bundle bundle = new Bundle();
        bundle.putString("id", widget.getUuid());
        message.setData(bundle);
        // The widget is removed before the send. If it was the last one, unbind runs first, and
        // the send then uses the serviceMessenger still held.
        remove(widget.getUuid());
        try {
            serviceMessenger.send(message);
            widget.setState(AudioWidget.State.DONE);
            result = true;
        }
        catch (RemoteException e) {
            Log.e(TAG, "AudioWidget.cancelWidget >>> RemoteException: " + e.getMessage());
        }
        return result;
    }

	/**
	 * Bind to the audio service.
	 * @param context The application's context.
	 * @return Returns true if we are bound.
	 */
	synchronized boolean bind(Context context) {
		boolean result = false;

        Log.i(TAG,"AudioWidgetMessenger >>> Binding ... ");

        // A non-null appContext means a bind is already held or pending. The application context
        // keeps the binding independent of any activity.
        if (appContext != null) {
			result = true;
		} else {
			appContext = context.getApplicationContext();
			// Because the service is started as well as bound, it keeps running after
			// unbindService.
			appContext.startService(new Intent("com.pridarix.audiowidgets.PridarixService"));
			result = appContext.bindService(
					new Intent("com.pridarix.audiowidgets.PridarixService"), this, Context.BIND_AUTO_CREATE);
			if (!result) {
                Log.e(TAG, "AudioWidgetMessenger >>> Binding failed");
                appContext = null;
			}
		}
		return result;
	}
	
	/**
	 * Unbinding from the service.
	 */
	private synchronized void unbind() {

        Log.i(TAG,"AudioWidgetMessenger >>> Unbinding ... ");

        if (appContext != null) {
			try {
				// If unbindService throws, appContext stays set, so later bind calls return true
				// without binding again.
				appContext.getApplicationContext().unbindService(this);
				appContext = null;
			} catch (IllegalArgumentException e) {
                Log.e(TAG, "AudioWidgetMessenger.unbind >>> IllegalArgumentException: " + e.getMessage());
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public synchronized void onServiceConnected(ComponentName arg0, IBinder service) {

        Log.i(TAG,"AudioWidgetMessenger >>> onServiceConnected");
        
		serviceMessenger = new Messenger(service);

		/* Let all of the widgets known that we are bound. */
		Iterator<AudioWidget> itr = widgets.values().iterator();
		while (itr.hasNext()) {
			AudioWidget widget = itr.next();
			/* Only bind the ones that have the request outstanding. */
			if (widget.getState() == AudioWidget.State.BINDING) {
				widget.doPlay();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public synchronized void onServiceDisconnected(ComponentName arg0) {

        Log.i(TAG,"AudioWidgetMessenger >>> onServiceDisconnected");

        /* Let all of the widgets known that we are unbound. */
		Iterator<AudioWidget> itr = widgets.values().iterator();
		while (itr.hasNext()) {
			// Every registered widget gets INTERNAL_ERROR, but none is finished or removed from
			// the map.
			itr.next().onError(AudioWidgetError.INTERNAL_ERROR);
		}
		
		/* Throw away the service; the binding stays and reconnects when the service runs again. */
		serviceMessenger = null;
	}

	/* (non-Javadoc)
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message message) {

        Log.w(TAG,"AudioWidgetMessenger >>> handleMessage");

        // A reply for an id that is no longer registered is logged and returns false.
        AudioWidget widget = widgets.get(message.getData().getString("id"));
		if (widget == null) {
            Log.e(TAG,"AudioWidgetMessenger >>> No AudioWidget found");
			return false;
		}
		return widget.baseHandleMessage(message);
	}
}
