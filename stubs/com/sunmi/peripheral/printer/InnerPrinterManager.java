// Stands in for the SUNMI printer SDK's binder to the built-in printer service. The stand-in
// connects at once: bindService hands the callback a new SunmiPrinterService stand-in and
// returns true. unBindService does nothing, as unbinding a real service reports no disconnect.
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback)
            throws InnerPrinterException {
        callback.onConnected(new SunmiPrinterService());
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback)
            throws InnerPrinterException {
    }
}
