/*
 * Declares the calls a client makes on the VNC service across processes, and implements both sides
 * of them over Binder. On the service side, Stub receives each transaction, checks the interface
 * token, unpacks the arguments, calls the matching abstract method and writes the result. On the
 * client side, Proxy writes the token and arguments, sends the transaction synchronously and reads
 * the reply back. Both sides must agree on the transaction codes and on the order in which values
 * are written, because a Parcel is read strictly in sequence.
 */
package de.melverel.library.droidvnc;

import de.melverel.library.droidvnc.interfaces.VncServerListener;

public interface IVncService extends android.os.IInterface {
    /**
     * Returns the service's version number; every method here can throw RemoteException when the
     * remote process is gone or the transaction fails.
     */
    int getVersionNumber() throws android.os.RemoteException;

    /**
     * The listener travels as its binder, so the service gets an object that calls back into the
     * client's process rather than a copy of the listener.
     */
    void addVncServerListener(VncServerListener listener) throws android.os.RemoteException;

    void removeVncServerListener(VncServerListener listener) throws android.os.RemoteException;

    /**
     * Returns the names of missing permissions; a null array written by the service side comes
     * back as null.
     */
    String[] checkPermissions() throws android.os.RemoteException;

    boolean checkRequirements() throws android.os.RemoteException;

    void startVncServer() throws android.os.RemoteException;

    void stopVncServer() throws android.os.RemoteException;

    boolean isVncServerRunning() throws android.os.RemoteException;

    void ping() throws android.os.RemoteException;

    /**
     * Base class for the service implementation: a Binder that answers incoming transactions by
     * calling its own abstract methods.
     */
    abstract class Stub extends android.os.Binder implements IVncService {
        /**
         * Token written at the start of every request and checked on receipt; it also keys the
         * same-process lookup in asInterface.
         */
        private static final String DESCRIPTOR = "de.melverel.library.droidvnc.IVncService";
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, e.g. ping is
         * FIRST_CALL_TRANSACTION + 8; a client and a service must use the same numbering or calls
         * reach the wrong method.
         */
        static final int TRANSACTION_getVersionNumber = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_addVncServerListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_removeVncServerListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_checkPermissions = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_checkRequirements = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_startVncServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_stopVncServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_isVncServerRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_ping = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);

        /**
         * Registers this object under the descriptor so that queryLocalInterface can return it to
         * callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder into an IVncService. A null binder gives null. A binder living in this
         * process yields the Stub itself, so calls become direct method calls without parceling.
         * Any other binder is wrapped in a Proxy.
         */
        public static IVncService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IVncService))) {
                return ((IVncService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches on the transaction code; each case reads arguments in the order the Proxy
         * wrote them, and returning true tells Binder that the code was handled.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the standard descriptor query without a token check, so a client can
                // learn which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getVersionNumber: {
                    // enforceInterface throws SecurityException if the request does not begin with
                    // this descriptor, so a mismatched client fails before any method runs.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getVersionNumber();
                    // writeNoException goes first because the Proxy calls readException before it
                    // reads any result.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_addVncServerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    VncServerListener _arg0;
                    // The listener arrives as a strong binder and is converted into a callable
                    // VncServerListener before being handed to the implementation.
                    _arg0 = VncServerListener.Stub.asInterface(data.readStrongBinder());
                    this.addVncServerListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeVncServerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    VncServerListener _arg0;
                    _arg0 = VncServerListener.Stub.asInterface(data.readStrongBinder());
                    this.removeVncServerListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkPermissions: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = this.checkPermissions();
                    reply.writeNoException();
                    // writeStringArray also encodes a null array, which the Proxy's
                    // createStringArray reads back as null.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_checkRequirements: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.checkRequirements();
                    reply.writeNoException();
                    // Booleans travel as an int: 1 for true, 0 for false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_startVncServer: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startVncServer();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopVncServer: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopVncServer();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isVncServerRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isVncServerRunning();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_ping: {
                    data.enforceInterface(DESCRIPTOR);
                    this.ping();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation used when the service lives in another process. Every method
         * follows one pattern: obtain two parcels, write the token and arguments, transact,
         * rethrow any remote exception, read the result, then recycle both parcels.
         */
        private static class Proxy implements IVncService {
            /**
             * Binder of the remote Stub; every call goes through its transact.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, so passing this proxy on to another process hands
                // over the service itself.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getVersionNumber() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous: transact blocks until the service has
                    // written its reply.
                    mRemote.transact(Stub.TRANSACTION_getVersionNumber, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply; this must be read
                    // before the result value, which follows it in the parcel.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // a read throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void addVncServerListener(VncServerListener listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder; otherwise its binder is sent so
                    // the service can call back into this process.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_addVncServerListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeVncServerListener(VncServerListener listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_removeVncServerListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String[] checkPermissions() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_checkPermissions, _data, _reply, 0);
                    _reply.readException();
                    // Reads the array written by writeStringArray; a null array on the service
                    // side yields null here.
                    _result = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean checkRequirements() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_checkRequirements, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, matching the 1/0 encoding in onTransact.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void startVncServer() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startVncServer, _data, _reply, 0);
                    // No result follows; the reply carries only the exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopVncServer() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopVncServer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isVncServerRunning() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isVncServerRunning, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void ping() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // ping sends no arguments and returns nothing; it either succeeds or throws,
                    // e.g. RemoteException when the service process has died.
                    mRemote.transact(Stub.TRANSACTION_ping, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }
}
