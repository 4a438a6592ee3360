// Stand-in for the Sunmi printer library's service binder (com.sunmi.peripheral.printer), which is not served
// here. There is no Sunmi device, so nothing binds.
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /** False: there is no Sunmi printer service to bind; the callback is never called. */
    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        return false;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {}
}
