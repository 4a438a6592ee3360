// Stand-in for the Sunmi printer library's connection callback (com.sunmi.peripheral.printer), which is not
// served here; there is no Sunmi device, so it is never called in a run.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {

    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
