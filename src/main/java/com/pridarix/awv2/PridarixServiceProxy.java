/*
 * Binds once per process to the audio widget service and forwards widget, menu and connection
 * calls to it. The binder interface, the bound flag and the set of live proxies are static and
 * guarded by one lock, so all proxies share one connection. A constructor starts and binds the
 * service only while no connection exists, and close unbinds only when the last registered proxy
 * closes. Each forwarding method does nothing while the service is not connected, and prints a
 * RemoteException instead of throwing it.
 */
package com.pridarix.awv2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.pridarix.audiowidgets.IAudioMenu;
import com.pridarix.audiowidgets.IAudioWidget;
import com.pridarix.audiowidgets.IAudioWidgetService;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.audiowidgets.PridarixService;

import java.util.HashSet;
import java.util.Set;

/**
 * The PridarixServiceProxy is a ridiculously simple binder for the Pridarix service.
 */
public class PridarixServiceProxy {
    private static final String TAG = PridarixServiceProxy.class.getSimpleName();
    
    private final Context context;

    /**
     * Shared by all instances; null until onServiceConnected, and again after a disconnect or the
     * last close.
     */
    private static IAudioWidgetService service = null; 
    
    /**
     * Guards service, bound and references; onServiceConnected also notifies on it to wake a
     * waiting constructor.
     */
    private static Object lock = new Object();
    /**
     * Every proxy not yet closed; close unbinds only when this becomes empty.
     */
    private static Set<PridarixServiceProxy> references = new HashSet<PridarixServiceProxy>();
    /**
     * Guarded by lock. True while serviceConnection is bound.
     */
    private static boolean bound = false;
    /**
     * One static connection object, so bindService and unbindService always use the same instance.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (lock) {
                service = null;
            }
        }
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            synchronized (lock) {
                service = IAudioWidgetService.Stub.asInterface(binder);
                // Wakes a constructor blocked in lock.wait; that loop checks service again after
                // waking.
                lock.notify();
            }
        }
    };
    
    /**
     * Registers itself before checking the connection, so a proxy that returns early still counts
     * in references.
     */
    public PridarixServiceProxy(Context context) {
        this.context = context.getApplicationContext();
        synchronized (lock) {
            references.add(this);
        }
        
        synchronized (lock) {
            if (service != null) {
                return;
            }
        }
        
        // Starts the service first, because binding with flags 0 does not create the service on
        // its own.
        Intent i = new Intent(PridarixService.class.getName());
        this.context.startService(i);
        
        Context c = this.context.getApplicationContext();
        i = new Intent(IAudioWidgetService.class.getName());
        
        boolean bind = c.bindService(i, serviceConnection, 0);
        if (bind) {
            synchronized (lock) {
                bound = true;
                // Off the main thread, waits in 500 ms slices until connected. An interrupt ends
                // the wait early, and service may still be null afterwards.
                while (service == null && Looper.myLooper() != Looper.getMainLooper()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
        else {
            Log.e(TAG, "Could not bind to IAudioWidgetService");
        }
    }
    
    /**
     * Releases this proxy's reference during garbage collection if close was never called.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Repeated close calls are harmless: removing from the set again changes nothing, and
     * unbinding is guarded by bound.
     */
    public void close() {
        synchronized (lock) {
            references.remove(this);
            if (references.size() > 0) {
                return;
            }
            service = null;
            if (bound) {
                context.unbindService(serviceConnection);
                bound = false;
            }
        }
    }
    
    /**
     * The binder call runs while holding lock, so calls from all proxies are serialized and a
     * disconnect cannot clear service mid-check; the other forwarders follow the same pattern.
     */
    public void bindMenu(AudioMenu menu) {
        synchronized (lock) {
            try {
                if (service != null) {
                    service.bindMenu(IAudioMenu.Stub.asInterface(menu));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    public void unbindMenu() {
        synchronized (lock) {
            try {
                if (service != null) {
                    service.unbindMenu();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    public void connect() {
        synchronized (lock) {
            try {
                if (service != null) {
                    service.connect();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void disconnect() {
        synchronized (lock) {
            try {
                if (service != null) {
                    service.disconnect();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns without effect when not connected, and the caller gets no signal of it.
     */
    public void play(AudioWidget widget) {
        synchronized (lock) {
            try {
                if (service != null) {
                    service.play(IAudioWidget.Stub.asInterface(widget));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void enqueue(AudioWidget widget) {
        synchronized (lock) {
            try {
                if (service != null) {
                    service.enqueue(IAudioWidget.Stub.asInterface(widget));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop(boolean force) {
        synchronized (lock) {
            try {
                if (service != null) {
                    service.stop(force);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void playTimeAndBattery() {
        synchronized (lock) {
            try {
                if (service != null) {
                    service.playTimeAndBattery();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null both when not connected and when the remote call fails.
     */
    public PridarixDeviceInfo getDeviceInfo() {
        synchronized (lock) {
            try {
                if (service != null) {
                    return service.getDeviceInfo();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        return null;
    }
}
