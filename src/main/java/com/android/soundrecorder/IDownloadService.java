/*
 * Binder interface a client uses to drive the download service: it registers or unregisters an
 * IDownloadCallback, requests a download, pause or delete for a record, and fetches a record's
 * DownloadInfo. Proxy marshals each call into a Parcel and waits for the reply, and
 * Stub.onTransact reads the arguments back in the same order and dispatches to the implementation.
 * getDownloadInfo is the only call that returns data; an int flag comes before the parcelled
 * result, so a null can cross the boundary.
 */
package com.android.soundrecorder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadService extends IInterface {

    public abstract static class Stub extends Binder implements IDownloadService {

        /**
         * Each method writes the interface token and the arguments, sends a two-way transaction,
         * rethrows any remote exception through readException, and recycles both parcels in
         * finally.
         */
        private static class Proxy implements IDownloadService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public DownloadInfo getDownloadInfo(long recId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                DownloadInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(recId);
                    mRemote.transact(TRANSACTION_getDownloadInfo, _data, _reply, 0);
                    _reply.readException();
                    // readException runs before this flag, so a remote failure is rethrown rather
                    // than parsed as data; 0 means the service returned null, otherwise CREATOR
                    // rebuilds the object from the rest of the reply.
                    if (0 != _reply.readInt()) {
                        _result = DownloadInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void registerDownloadCallback(IDownloadCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback crosses as a binder; a null callback is sent as a null binder,
                    // which the receiving asInterface turns back into null.
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_registerDownloadCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void requestDelete(long recId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(recId);
                    mRemote.transact(TRANSACTION_requestDelete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void requestDownload(long recId, boolean forceStart) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(recId);
                    // forceStart travels as int 1 or 0.
                    _data.writeInt(forceStart ? 1 : 0);
                    mRemote.transact(TRANSACTION_requestDownload, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void requestPause(long recId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(recId);
                    mRemote.transact(TRANSACTION_requestPause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterDownloadCallback(IDownloadCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the binder of the callback object passed in, the same path
                    // registration uses.
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_unregisterDownloadCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Token written by every Proxy call and checked by enforceInterface on the receiving side.
         */
        private static final java.lang.String DESCRIPTOR = "com.android.soundrecorder.IDownloadService";

        /**
         * The receiving side dispatches by these numbers, not by method position, so both sides
         * must agree on them.
         */
        static final int TRANSACTION_registerDownloadCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterDownloadCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_requestDownload = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_requestPause = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_requestDelete = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getDownloadInfo = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IDownloadService interface, generating
         * a proxy if needed.
         */
        public static IDownloadService asInterface(IBinder obj) {
            // A null binder yields null, a binder in this process returns the Stub directly, and
            // any other binder gets a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDownloadService) {
                return (IDownloadService) iin;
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
                case TRANSACTION_getDownloadInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    DownloadInfo _result = getDownloadInfo(_arg0);
                    // The reply holds the exception header, then 1 and the parcelled object or
                    // just 0, matching what Proxy.getDownloadInfo reads; the flag 1 given to
                    // writeToParcel is PARCELABLE_WRITE_RETURN_VALUE.
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerDownloadCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IDownloadCallback _arg0;
                    // Wrapping with IDownloadCallback.Stub.asInterface means a callback from this
                    // process is called directly, and a remote one through its Proxy.
                    _arg0 = IDownloadCallback.Stub.asInterface(data.readStrongBinder());
                    registerDownloadCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestDelete: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    requestDelete(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    // Any nonzero int is read as true.
                    boolean _arg1 = data.readInt() != 0;
                    requestDownload(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestPause: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    requestPause(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterDownloadCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IDownloadCallback _arg0;
                    _arg0 = IDownloadCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterDownloadCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

    /**
     * An implementation may return null; Stub sends that as the 0 flag.
     */
    public DownloadInfo getDownloadInfo(long recId) throws RemoteException;

    public void registerDownloadCallback(IDownloadCallback callback) throws RemoteException;

    public void requestDelete(long recId) throws RemoteException;

    public void requestDownload(long recId, boolean forceStart) throws RemoteException;

    public void requestPause(long recId) throws RemoteException;

    public void unregisterDownloadCallback(IDownloadCallback callback) throws RemoteException;

}
