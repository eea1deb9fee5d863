/*
 * Defines the remote audio widget service contract and its Binder plumbing. asInterface returns
 * the local object when the binder lives in this process, and otherwise wraps the binder in Proxy.
 * Proxy writes the interface token and the arguments into a Parcel and calls transact with a
 * per-method code. On the service side, Stub.onTransact checks the token, reads the arguments in
 * the same order, calls the implementation and writes the reply. Both sides must agree on the
 * descriptor, the transaction codes and the parcel layout for each method; a mismatch causes
 * enforceInterface to throw or causes fields to be misread.
 */
package com.pridarix.audiowidgets;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAudioWidgetService extends IInterface {

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IAudioWidgetService {
        /**
         * This token is written first by every Proxy call and checked by every Stub case except
         * INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.pridarix.audiowidgets.IAudioWidgetService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // finds it when called in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pridarix.audiowidgets.IAudioWidgetService interface,
         * generating a proxy if needed.
         */
        public static IAudioWidgetService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // This is non-null only for a binder in the same process that is registered with this
            // descriptor. In that case calls go straight to the object, with no parceling and no
            // transact.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAudioWidgetService) {
                return (IAudioWidgetService) iin;
            }
            return new Proxy(obj);
        }

        /** Returns a local binder instance. */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every case follows the same steps: check the token, read the arguments in Proxy's
            // write order, call the implementation, then write the no-exception header before any
            // result, because Proxy calls readException before reading a value.
            switch (code) {
                // Answers the standard interface query with the descriptor, so this case needs no
                // token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_bindMenu: {
                    data.enforceInterface(DESCRIPTOR);
                    IAudioMenu _arg0;
                    // A null binder makes asInterface return null, so the implementation can
                    // receive bindMenu(null).
                    _arg0 = IAudioMenu.Stub.asInterface(data.readStrongBinder());
                    bindMenu(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unbindMenu: {
                    data.enforceInterface(DESCRIPTOR);
                    unbindMenu();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    connect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface(DESCRIPTOR);
                    IAudioWidget _arg0;
                    _arg0 = IAudioWidget.Stub.asInterface(data.readStrongBinder());
                    boolean _result = play(_arg0);
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, and Proxy turns any
                    // nonzero value into true.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_enqueue: {
                    data.enforceInterface(DESCRIPTOR);
                    IAudioWidget _arg0;
                    _arg0 = IAudioWidget.Stub.asInterface(data.readStrongBinder());
                    boolean _result = enqueue(_arg0);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Any nonzero int reads as true, matching Proxy.stop, which writes 1 or 0.
                    _arg0 = (0 != data.readInt());
                    boolean _result = stop(_arg0);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_playTimeAndBattery: {
                    data.enforceInterface(DESCRIPTOR);
                    playTimeAndBattery();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDeviceInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    PridarixDeviceInfo _result = getDeviceInfo();
                    reply.writeNoException();
                    // A leading int marks null: 0 means no object follows, and 1 means a
                    // PridarixDeviceInfo follows. Proxy.getDeviceInfo reads the same flag before
                    // calling CREATOR.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes that no case handles, including the standard system ones, are passed to
            // Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAudioWidgetService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void bindMenu(IAudioMenu menu) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null menu is sent as a null binder, which the Stub turns back into null.
                    _data.writeStrongBinder((((menu != null)) ? (menu.asBinder()) : (null)));
                    // Flags 0 make the call synchronous, so it blocks until the service replies.
                    // readException then rethrows on this side any exception the service wrote
                    // into the reply.
                    mRemote.transact(Stub.TRANSACTION_bindMenu, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unbindMenu() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_unbindMenu, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void connect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean play(IAudioWidget widget) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((widget != null)) ? (widget.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException, matching the Stub's order of
                    // header first, then value.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean enqueue(IAudioWidget widget) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((widget != null)) ? (widget.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_enqueue, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean stop(boolean interrupt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The interrupt flag is sent as 1 or 0, which the Stub reads back with a
                    // nonzero test.
                    _data.writeInt(((interrupt) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void playTimeAndBattery() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_playTimeAndBattery, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public PridarixDeviceInfo getDeviceInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PridarixDeviceInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDeviceInfo, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the Stub's null marker: a zero flag yields null, and no object bytes
                    // are read.
                    if ((0 != _reply.readInt())) {
                        _result = PridarixDeviceInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and the Stub and Proxy switch on them.
         * Both peers must use the same numbering, because reordering them would send a call to the
         * wrong method.
         */
        static final int TRANSACTION_bindMenu = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unbindMenu = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_play = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_enqueue = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_playTimeAndBattery = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getDeviceInfo = (IBinder.FIRST_CALL_TRANSACTION + 8);
    }

    /**
     * Binds the menu
     */
    void bindMenu(IAudioMenu menu) throws RemoteException;

    /**
     * Unbinds the menu
     */
    void unbindMenu() throws RemoteException;

    /**
     * Connect
     */
    void connect() throws RemoteException;

    /**
     * Disconnect
     */
    void disconnect() throws RemoteException;

    /**
     * Plays a new audio widget.
     */
    boolean play(IAudioWidget widget) throws RemoteException;

    /**
     * Enqueues a new audio widget.
     */
    boolean enqueue(IAudioWidget widget) throws RemoteException;

    /**
     * Stops the on-going audio widget.
     */
    boolean stop(boolean interrupt) throws RemoteException;

    /**
     * Plays the time and battery audio widget.
     */
    void playTimeAndBattery() throws RemoteException;

    /**
     * Returns the info of the underlying Pridarix device.
     */
    PridarixDeviceInfo getDeviceInfo() throws RemoteException;
}
