// Stands in for the iMin printer SDK's entry point (com.imin.printerlib), shipped for iMin
// terminals only. initPrinter opens the stand-in UsbPrinter, whose writes are kept for a run to
// read (UsbPrinter.received); the status is 0 (ready) once opened and -1 (not connected) before
// and after release.
package com.imin.printerlib;

import android.content.Context;
import com.imin.printerlib.port.UsbPrinter;

public class IminPrintUtils {
    public enum PrintConnectType { USB }

    private static IminPrintUtils instance;

    private final UsbPrinter usbPrinter = new UsbPrinter();

    public static synchronized IminPrintUtils getInstance(Context context) {
        if (instance == null) instance = new IminPrintUtils();
        return instance;
    }

    public void initPrinter(PrintConnectType type) {
        usbPrinter.open();
    }

    public int getPrinterStatus(PrintConnectType type) {
        return usbPrinter.isOpen() ? 0 : -1;
    }

    public UsbPrinter getUsbPrinter() {
        return usbPrinter;
    }

    public void release() {
        usbPrinter.close();
    }
}
