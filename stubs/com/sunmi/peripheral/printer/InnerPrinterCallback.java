// Stands in for the SUNMI printer SDK's connection callback: told when the built-in printer
// service connects and disconnects (see InnerPrinterManager).
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
