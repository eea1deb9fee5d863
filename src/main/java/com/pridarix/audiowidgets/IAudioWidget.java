/*
 * Defines the calls between the audio service and a widget living in another app, as an Android
 * Binder interface. A Proxy call writes the DESCRIPTOR token and any argument into a Parcel and
 * sends it with the method's transaction code. The widget's Stub.onTransact matches that code,
 * checks the token, runs the method, and writes a no-exception header followed by the result. The
 * Proxy then reads the header and the result in that same order. asInterface hands back the widget
 * object itself when it lives in the caller's process, so those calls skip the Parcels entirely.
 */
package com.pridarix.audiowidgets;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of an audio widget. The service plays the widget's sound and calls its
 * event methods; Stub is the widget side that decodes calls, and Proxy is the service side that
 * encodes them.
 */
public interface IAudioWidget extends IInterface {

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IAudioWidget {
        /**
         * Every Proxy call writes this token first, and every onTransact case checks it with
         * enforceInterface. Both sides must therefore use the same string; on a mismatch,
         * enforceInterface throws SecurityException instead of running the method.
         */
        private static final String DESCRIPTOR = "com.pridarix.audiowidgets.IAudioWidget";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object again when the caller shares its process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pridarix.audiowidgets.IAudioWidget interface,
         * generating a proxy if needed.
         */
        public static IAudioWidget asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers of asInterface must check
            // the result before use.
            if (obj == null) {
                return null;
            }
            // This is non-null only for a Binder in this process attached under DESCRIPTOR. Calls
            // on it then go straight to the implementation without marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAudioWidget) {
                return (IAudioWidget) iin;
            }
            // Otherwise the binder is remote, and each method call on the returned Proxy becomes a
            // transact round trip.
            return new Proxy(obj);
        }

        /** Returns a local binder instance. */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads arguments in the order the Proxy wrote them. It then writes
            // writeNoException before the result, because the Proxy calls readException before
            // reading the value.
            switch (code) {
                // This system code asks which interface the binder implements. The caller sends no
                // token for it, so it is answered without enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getToastText: {
                    // The token sits at the start of the data, so it must be checked before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getToastText();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getTimeout: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getTimeout();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getGracePeriod: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getGracePeriod();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSpeech: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getSpeech();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isSpeech: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isSpeech();
                    reply.writeNoException();
                    // Booleans travel as the int 1 or 0. The Proxy reads any nonzero value as
                    // true.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getFd: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor _result = getFd();
                    reply.writeNoException();
                    // A null descriptor cannot be written directly, so a leading int marks
                    // presence: 1 followed by the descriptor, or 0 alone. The Proxy reads this
                    // marker before deciding whether to unparcel.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // With PARCELABLE_WRITE_RETURN_VALUE, the ParcelFileDescriptor closes its
                        // own descriptor once written. The widget's returned object is therefore
                        // unusable afterwards, and a fresh one must be returned per call.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getResourceId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getResourceId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onTimeout: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // The Proxy writes playNext as 1 or 0 right after the token. Any nonzero int
                    // is taken as true here.
                    _arg0 = (0 != data.readInt());
                    boolean _result = onTimeout(_arg0);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_onSinglePress: {
                    data.enforceInterface(DESCRIPTOR);
                    onSinglePress();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onLongPressStart: {
                    data.enforceInterface(DESCRIPTOR);
                    onLongPressStart();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onLongPressEnd: {
                    data.enforceInterface(DESCRIPTOR);
                    onLongPressEnd();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    onError();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStart: {
                    data.enforceInterface(DESCRIPTOR);
                    onStart();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above, such as one from a peer with a longer method list, go to
            // Binder's own handling instead of a widget method.
            return super.onTransact(code, data, reply, flags);
        }

        /** Caller-side implementation. */
        private static class Proxy implements IAudioWidget {
            /**
             * The remote widget's binder. asBinder returns it, so the proxy can be passed on or
             * compared as that same binder.
             */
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
            public String getToastText() throws RemoteException {
                // Parcels come from a shared pool. Every Proxy method recycles both in finally, so
                // they are returned even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call: the calling thread blocks until the
                    // widget's onTransact has returned and the reply is filled.
                    mRemote.transact(Stub.TRANSACTION_getToastText, _data, _reply, 0);
                    // If the widget side wrote an exception instead of the no-exception header,
                    // readException rethrows it here, before any result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // _result is assigned only inside try. If transact throws, the method leaves by
                // the exception and never reaches this return.
                return _result;
            }

            @Override
            public int getTimeout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTimeout, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getGracePeriod() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGracePeriod, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSpeech() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSpeech, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isSpeech() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isSpeech, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the Stub's encoding: the widget writes 1 or 0, and anything nonzero
                    // counts as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ParcelFileDescriptor getFd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ParcelFileDescriptor _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFd, _data, _reply, 0);
                    _reply.readException();
                    // The presence marker written by the Stub: 0 means the widget returned null,
                    // so nothing more is read.
                    if ((0 != _reply.readInt())) {
                        // The received descriptor is a new object in this process, and the caller
                        // of getFd is left to close it.
                        _result = ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getResourceId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getResourceId, _data, _reply, 0);
                    _reply.readException();
                    // Per the interface contract, a widget without a resource id throws rather
                    // than returning a value. Such a failure surfaces through readException above,
                    // not as an int here.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean onTimeout(boolean playNext) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument follows the token, in the order the Stub reads it: 1 asks to
                    // play next, 0 does not.
                    _data.writeInt(((playNext) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_onTimeout, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onSinglePress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onSinglePress, _data, _reply, 0);
                    // Even with no result, the call waits for the reply and checks readException.
                    // This lets a failure inside the widget's handler reach the service as an
                    // exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLongPressStart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onLongPressStart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLongPressEnd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onLongPressEnd, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onStart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /** Codes are assigned by position from FIRST_CALL_TRANSACTION. */
        static final int TRANSACTION_getToastText = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * The Stub dispatches on these constants and the Proxy sends them, so both sides within
         * this interface always agree. A peer app built against a different method order would run
         * the wrong method for a given code, so existing positions must stay fixed.
         */
        static final int TRANSACTION_getTimeout = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getGracePeriod = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getSpeech = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_isSpeech = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getFd = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getResourceId = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onTimeout = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_onSinglePress = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_onLongPressStart = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_onLongPressEnd = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 11);
        /**
         * The last code in use; a new method appended to the interface would take
         * FIRST_CALL_TRANSACTION + 13.
         */
        static final int TRANSACTION_onStart = (IBinder.FIRST_CALL_TRANSACTION + 12);
    }

    /**
     * Text of the toast shown for the widget.
     */
    String getToastText() throws RemoteException;

    /**
     * Timeout in ms of the current tone.
     */
    int getTimeout() throws RemoteException;

    /**
     * Time in ms to wait for a single press; 0 when the widget has no single-press action.
     */
    int getGracePeriod() throws RemoteException;

    /**
     * Text of the current tone to speak.
     */
    String getSpeech() throws RemoteException;

    /**
     * Whether the current tone is spoken through text to speech.
     */
    boolean isSpeech() throws RemoteException;

    /**
     * Read end of a pipe carrying the current tone's sound, or null.
     */
    ParcelFileDescriptor getFd() throws RemoteException;

    /**
     * Raw resource id of the current tone; throws when the tone has none.
     */
    int getResourceId() throws RemoteException;

    /**
     * Called when the current tone timed out. Returns true when the tone handled it itself.
     */
    boolean onTimeout(boolean playNext) throws RemoteException;

    /**
     * Called on a single press of the headset button.
     */
    void onSinglePress() throws RemoteException;

    /**
     * Called when a long press of the headset button starts.
     */
    void onLongPressStart() throws RemoteException;

    /**
     * Called when a long press of the headset button ends.
     */
    void onLongPressEnd() throws RemoteException;

    /**
     * Called when the widget failed to play.
     */
    void onError() throws RemoteException;

    /**
     * Called when the widget starts to play.
     */
    void onStart() throws RemoteException;
}
