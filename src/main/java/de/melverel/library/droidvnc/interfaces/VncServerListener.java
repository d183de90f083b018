/*
 * Defines the binder callback through which the VNC service reports status and server messages to
 * its clients, using the usual Binder Stub/Proxy split. A client subclasses Stub and hands out its
 * binder. The service turns a received IBinder into a listener with Stub.asInterface, which gives
 * the Stub itself in the same process and a Proxy across processes. The Proxy writes the interface
 * token and the arguments into a Parcel in a fixed order and transacts. Stub.onTransact checks the
 * token, reads the same fields in the same order and calls the subclass's method, so both sides
 * must agree on codes and argument order.
 */
package de.melverel.library.droidvnc.interfaces;

/**
 * Binder interface through which the VNC service reports to its clients. Any call may throw
 * RemoteException when it crosses processes.
 */
public interface VncServerListener extends android.os.IInterface {
    /**
     * Carries a status and an id as ints plus a free-text detail, and the Proxy writes them to the
     * Parcel in exactly this order.
     */
    void postServiceMessage(int status, int id, String detail) throws android.os.RemoteException;

    void postVncMessage(String message) throws android.os.RemoteException;

    /**
     * Client side of the listener. Subclasses implement the methods, and onTransact unpacks each
     * Parcel into a call on them.
     */
    abstract class Stub extends android.os.Binder implements VncServerListener {
        /**
         * This is the token written first into every call's Parcel and checked by
         * enforceInterface, and queryLocalInterface also matches on it, so both ends must use this
         * exact string.
         */
        private static final String DESCRIPTOR = "de.melverel.library.droidvnc.interfaces.VncServerListener";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, with postServiceMessage at +0 and
         * postVncMessage at +1; the Proxy sends them and onTransact switches on them to pick the
         * method.
         */
        static final int TRANSACTION_postServiceMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_postVncMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it and
            // asInterface skips the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the Stub itself within the same process, and a Proxy
         * otherwise.
         */
        public static VncServerListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the binder is a local object registered under the same
            // descriptor.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof VncServerListener))) {
                return ((VncServerListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query by writing the token into the reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_postServiceMessage: {
                    // Throws SecurityException when the caller's token differs, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads status, id and detail in the order the Proxy wrote them; reading them
                    // in another order would mix up the values.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    this.postServiceMessage(_arg0, _arg1, _arg2);
                    // Marks the reply as successful, which is what the Proxy's readException
                    // checks.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_postVncMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.postVncMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code, including the framework's own, goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Service side, used when the listener lives in another process. Every call is
         * synchronous.
         */
        private static class Proxy implements VncServerListener {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void postServiceMessage(int status, int id, String detail) throws android.os.RemoteException {
                // Both Parcels come from the pool and are returned in finally, also when transact
                // or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    _data.writeInt(id);
                    _data.writeString(detail);
                    // Flags 0 makes this a blocking call that returns once the listener's method
                    // has run.
                    mRemote.transact(Stub.TRANSACTION_postServiceMessage, _data, _reply, 0);
                    // Rethrows on this side any exception the remote side recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void postVncMessage(String message) throws android.os.RemoteException {
                // Same pattern as postServiceMessage, with a single string written after the
                // token.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_postVncMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
