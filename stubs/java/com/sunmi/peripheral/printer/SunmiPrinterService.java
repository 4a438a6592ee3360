// Stand-in for the Sunmi printer service's client interface (com.sunmi.peripheral.printer), which is not
// served here. Only the members the app calls; callbacks, which the app passes as null, are plain Objects.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

public interface SunmiPrinterService extends IInterface {

    void printerInit(Object callback) throws RemoteException;

    /** 1: ready. */
    int updatePrinterState() throws RemoteException;

    String getServiceVersion() throws RemoteException;

    void printBitmap(Bitmap bitmap, Object callback) throws RemoteException;

    void lineWrap(int lines, Object callback) throws RemoteException;

    String getPrinterModal() throws RemoteException;
}
