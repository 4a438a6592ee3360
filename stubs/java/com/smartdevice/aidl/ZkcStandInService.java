// Stand-in for the ZKC device's printer/scanner service (package com.smartdevice.aidl, action com.zkc.aidl.all),
// which cannot be had here. A run binds it through Robolectric's bindService mapping. It keeps what it is
// asked to print and hands a scan code it is given to the registered callbacks while a scan is started.
package com.smartdevice.aidl;

import android.graphics.Bitmap;
import android.os.RemoteException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZkcStandInService extends IZKCService.Stub {

    /** What it was asked to print, in order: Bitmaps and text Strings. */
    public final List<Object> printed = new ArrayList<>();

    private final List<ICallBack> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean scanning = false;

    /** Hands the code as bytes to the registered callbacks; false (nothing handed) when no scan is started. */
    public boolean deliverScan(String code) throws RemoteException {
        if (!scanning) return false;
        byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
        for (ICallBack callback : callbacks) callback.onReturnValue(bytes, bytes.length);
        return true;
    }

    @Override public int getDeviceModel() { return 0; }

    @Override public boolean setModuleFlag(int module) { return true; }

    @Override public void registerCallBack(String flag, ICallBack callback) { callbacks.add(callback); }

    @Override public void unregisterCallBack(String flag, ICallBack callback) { callbacks.remove(callback); }

    @Override public void printerInit() {}

    /** "1": ready. */
    @Override public String getPrinterStatus() { return "1"; }

    @Override public String getServiceVersion() { return "zkc-stand-in"; }

    @Override public boolean checkPrinterAvailable() { return true; }

    @Override public synchronized void printBitmap(Bitmap bitmap) { printed.add(bitmap); }

    @Override public synchronized boolean printRasterImage(Bitmap bitmap) {
        printed.add(bitmap);
        return true;
    }

    /** Draws no QR code. */
    @Override public Bitmap createQRCode(String data, int width, int height) { return null; }

    @Override public synchronized void printUnicodeText(String text) { printed.add(text); }

    @Override public void startScan() { scanning = true; }

    @Override public void stopScan() { scanning = false; }
}
