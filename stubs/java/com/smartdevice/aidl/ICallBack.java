// Stand-in for the ZKC device's printer/scanner service client interface (com.smartdevice.aidl.ICallBack),
// which cannot be had here. AIDL-generated shape, without the Proxy: the service is in-process in a run.
package com.smartdevice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallBack extends IInterface {

    /** The service hands its data (e.g. a scanned code) as bytes. */
    void onReturnValue(byte[] buffer, int size) throws RemoteException;

    abstract class Stub extends Binder implements ICallBack {
        private static final String DESCRIPTOR = "com.smartdevice.aidl.ICallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface behind the binder; null for a binder that is not local. */
        public static ICallBack asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICallBack ? (ICallBack) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
