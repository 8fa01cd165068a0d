// Stands in for the SUNMI printer SDK's binder to the built-in printer service. The stand-in
// connects at once: bindService hands the callback a SunmiPrinterService stand-in and returns
// true. unBindService only forgets the callback, as unbinding a real service reports no
// disconnect.
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private InnerPrinterCallback bound;

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean bindService(Context context, InnerPrinterCallback callback)
            throws InnerPrinterException {
        bound = callback;
        callback.onConnected(new SunmiPrinterService());
        return true;
    }

    public synchronized void unBindService(Context context, InnerPrinterCallback callback)
            throws InnerPrinterException {
        if (bound == callback) bound = null;
    }
}
