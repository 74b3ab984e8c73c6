/*
 * Binder contract with three calls that take no arguments. Stub maps each incoming transaction
 * code to its method and writes an empty no-exception reply. Callers in other processes must use
 * the same descriptor and the same codes, numbered from FIRST_CALL_TRANSACTION in declaration
 * order.
 */
package com.selsano.openvpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service's control interface for bound clients.
 */
public interface IOpenVPNServiceInternal extends IInterface {
    void stopVPN() throws RemoteException;

    void onRevoke() throws RemoteException;

    void updateState() throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        private static final String DESCRIPTOR = "com.selsano.openvpn.IOpenVPNServiceInternal";
        static final int TRANSACTION_stopVPN = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onRevoke = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_updateState = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface give same-process callers this
            // object directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_stopVPN:
                    // enforceInterface rejects a parcel written for another interface before any
                    // method runs.
                    data.enforceInterface(DESCRIPTOR);
                    stopVPN();
                    break;
                case TRANSACTION_onRevoke:
                    data.enforceInterface(DESCRIPTOR);
                    onRevoke();
                    break;
                case TRANSACTION_updateState:
                    data.enforceInterface(DESCRIPTOR);
                    updateState();
                    break;
                default:
                    // Unknown codes, the system's own such as INTERFACE_TRANSACTION among them, go
                    // to Binder.
                    return super.onTransact(code, data, reply, flags);
            }
            if (reply != null) reply.writeNoException();
            // Returning true tells Binder that the known call was handled.
            return true;
        }
    }
}
