/*
 * Defines a three-method service interface carried over Android Binder: registering a callback,
 * unregistering it, and stopping the service. On the service side, Stub decodes incoming
 * transactions and dispatches them to the implementation. On the client side, Proxy encodes calls
 * into Parcels and sends them through the remote IBinder. asInterface picks between the two, and
 * both sides rely on the shared descriptor and transaction codes.
 */
package com.raltaria.animator.videocreator.unlocker;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUnlockerService extends IInterface {

    void registerCallback(IUnlockerServiceCallback callback) throws RemoteException;

    void unregisterCallback(IUnlockerServiceCallback callback) throws RemoteException;

    void stopService() throws RemoteException;

    public abstract class Stub extends Binder implements IUnlockerService {

        /**
         * Written as the interface token on every call and checked by enforceInterface on receipt,
         * so both sides must use the identical string.
         */
        private static final String DESCRIPTOR = "com.raltaria.animator.videocreator.unlocker.IUnlockerService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must match on both ends. Renumbering
         * them would make the other process run a different method.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;

        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_stopService = IBinder.FIRST_CALL_TRANSACTION + 2;

        public static IUnlockerService asInterface(IBinder obj) {
            IInterface iface;

            if (obj == null) {
                return null;
            }

            // A non-null result means the Binder lives in this process as a local implementation,
            // so it is returned directly. Otherwise calls go through a Proxy.
            iface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iface != null) && (iface instanceof IUnlockerService)) {
                return (IUnlockerService) iface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query without reading any data.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_registerCallback: {
                    // Throws SecurityException if the caller wrote a different token.
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder and is wrapped back into an
                    // IUnlockerServiceCallback, which is a Proxy when it comes from another
                    // process. A null binder yields a null callback.
                    registerCallback(IUnlockerServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    // Signals success so the caller's readException returns normally.
                    reply.writeNoException();

                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IUnlockerServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();

                    return true;
                }

                case TRANSACTION_stopService: {
                    data.enforceInterface(DESCRIPTOR);
                    stopService();
                    reply.writeNoException();

                    return true;
                }
            }

            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IUnlockerService {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void registerCallback(IUnlockerServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    // Flags 0 make the call synchronous: it returns only after the service's
                    // onTransact has finished.
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    // Rethrows on this side any exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    // Both Parcels go back to the pool even if transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void unregisterCallback(IUnlockerServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void stopService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stopService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
