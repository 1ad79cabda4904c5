/*
 * Defines a callback interface over Android Binder with two one-way notifications, unlocked and
 * locked. Stub attaches itself under the descriptor in its constructor, so asInterface on its own
 * binder returns it directly. A binder from another process is wrapped in a Proxy that sends the
 * calls without waiting for them to run.
 */
package com.raltaria.animator.videocreator.unlocker;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUnlockerServiceCallback extends IInterface {

    void onUnlocked() throws RemoteException;

    void onLocked() throws RemoteException;

    public abstract class Stub extends Binder implements IUnlockerServiceCallback {

        static final String DESCRIPTOR = "com.raltaria.animator.videocreator.unlocker.IUnlockerServiceCallback";

        static final int TRANSACTION_onUnlocked = IBinder.FIRST_CALL_TRANSACTION + 0;

        static final int TRANSACTION_onLocked = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUnlockerServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);

            if ((iface != null) && (iface instanceof IUnlockerServiceCallback)) {
                return ((IUnlockerServiceCallback) iface);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // Returns itself, since the Stub is the Binder.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onUnlocked: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written to reply, matching the one-way calls Proxy sends, which
                    // wait for no answer.
                    onUnlocked();

                    return true;
                }

                case TRANSACTION_onLocked: {
                    data.enforceInterface(DESCRIPTOR);
                    onLocked();

                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IUnlockerServiceCallback {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void onUnlocked() throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // receiver. As a result, exceptions thrown on the receiving side are not
                    // reported back to the caller.
                    remote.transact(TRANSACTION_onUnlocked, data, null, FLAG_ONEWAY);
                } finally {
                    // Only the data Parcel is obtained, so only it is recycled.
                    data.recycle();
                }
            }

            @Override
            public final void onLocked() throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onLocked, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
