/*
 * Binder interface through which the download service reports back to a client: download events
 * carrying record id, download id, path and progress, a mobile-data confirmation flag, and an idle
 * notice. Stub is the receiving side; it decodes incoming transactions and calls the abstract
 * methods. Proxy is the sending side and writes the same arguments in the same order.
 * Stub.asInterface chooses between the two, returning the object itself when the binder is in the
 * same process.
 */
package com.android.soundrecorder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadCallback extends IInterface {

    /**
     * Subclasses implement the three callbacks; attaching the descriptor in the constructor is
     * what lets queryLocalInterface find this object in the same process.
     */
    public abstract static class Stub extends Binder implements IDownloadCallback {

        /**
         * Each call writes the interface token and then the arguments, waits for the two-way
         * transaction (flags 0), and rethrows any exception the receiver wrote into the reply;
         * both parcels are recycled in finally, even on failure.
         */
        private static class Proxy implements IDownloadCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onDownloadEvent(int what, long rId, long dId, String path, int progress)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeLong(rId);
                    _data.writeLong(dId);
                    _data.writeString(path);
                    _data.writeInt(progress);
                    mRemote.transact(TRANSACTION_onDownloadEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onMobileDataConfirm(boolean mobiledata) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans travel as int 1 or 0; onTransact reads any nonzero value as true.
                    _data.writeInt(mobiledata ? 1 : 0);
                    mRemote.transact(TRANSACTION_onMobileDataConfirm, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onServiceIdle() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onServiceIdle, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Token written by every Proxy call and checked by enforceInterface; both sides must use
         * the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.android.soundrecorder.IDownloadCallback";

        /**
         * Codes do not follow declaration order (onServiceIdle is +1, onMobileDataConfirm +2), so
         * the numbers themselves must stay in step on both sides.
         */
        static final int TRANSACTION_onDownloadEvent = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onServiceIdle = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onMobileDataConfirm = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IDownloadCallback interface,
         * generating a proxy if needed.
         */
        public static IDownloadCallback asInterface(IBinder obj) {
            // A null binder yields null; a binder in this process returns the Stub itself and
            // skips marshalling; any other binder is wrapped in a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDownloadCallback) {
                return (IDownloadCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDownloadEvent: {
                    // Arguments are read in exactly the order Proxy.onDownloadEvent writes them:
                    // int, long, long, String, int.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    String _arg3 = data.readString();
                    int _arg4 = data.readInt();
                    onDownloadEvent(_arg0, _arg1, _arg2, _arg3, _arg4);
                    // An empty exception header lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMobileDataConfirm: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    onMobileDataConfirm(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onServiceIdle: {
                    data.enforceInterface(DESCRIPTOR);
                    onServiceIdle();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

    public void onDownloadEvent(int what, long rId, long dId, String path, int progress)
            throws RemoteException;

    public void onMobileDataConfirm(boolean mobiledata) throws RemoteException;

    public void onServiceIdle() throws RemoteException;

}
