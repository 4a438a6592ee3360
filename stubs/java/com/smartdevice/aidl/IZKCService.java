// Stand-in for the ZKC device's printer/scanner service client interface (com.smartdevice.aidl.IZKCService),
// which cannot be had here. AIDL-generated shape, without the Proxy: the service is in-process in a run.
// Only the members the app calls.
package com.smartdevice.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IZKCService extends IInterface {

    int getDeviceModel() throws RemoteException;

    boolean setModuleFlag(int module) throws RemoteException;

    void registerCallBack(String flag, ICallBack callback) throws RemoteException;

    void unregisterCallBack(String flag, ICallBack callback) throws RemoteException;

    void printerInit() throws RemoteException;

    String getPrinterStatus() throws RemoteException;

    String getServiceVersion() throws RemoteException;

    boolean checkPrinterAvailable() throws RemoteException;

    void printBitmap(Bitmap bitmap) throws RemoteException;

    boolean printRasterImage(Bitmap bitmap) throws RemoteException;

    Bitmap createQRCode(String data, int width, int height) throws RemoteException;

    void printUnicodeText(String text) throws RemoteException;

    /** Starts a scan; the code comes to the registered callbacks. */
    void startScan() throws RemoteException;

    void stopScan() throws RemoteException;

    abstract class Stub extends Binder implements IZKCService {
        private static final String DESCRIPTOR = "com.smartdevice.aidl.IZKCService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface behind the binder; null for a binder that is not local. */
        public static IZKCService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IZKCService ? (IZKCService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
