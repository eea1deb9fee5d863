package com.pridarix.audiowidgets;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the headset's single-press menu. The service calls onSinglePress when the
 * button is pressed with nothing playing; Stub is the menu side that decodes calls, and Proxy is
 * the service side that encodes them.
 */
public interface IAudioMenu extends IInterface {

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IAudioMenu {
        private static final String DESCRIPTOR = "com.pridarix.audiowidgets.IAudioMenu";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pridarix.audiowidgets.IAudioMenu interface,
         * generating a proxy if needed.
         */
        public static IAudioMenu asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAudioMenu) {
                return (IAudioMenu) iin;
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
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSinglePress: {
                    data.enforceInterface(DESCRIPTOR);
                    onSinglePress();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /** Caller-side implementation. */
        private static class Proxy implements IAudioMenu {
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
            public void onSinglePress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onSinglePress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /** Codes are assigned by position from FIRST_CALL_TRANSACTION. */
        static final int TRANSACTION_onSinglePress = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Called on a single press of the headset button.
     */
    void onSinglePress() throws RemoteException;
}
