// Stand-in for the Sunmi printer library's binding exception (com.sunmi.peripheral.printer), which is not
// served here.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {

    public InnerPrinterException(String message) {
        super(message);
    }
}
