// Stands in for the SUNMI built-in printer service (com.sunmi.peripheral.printer), which exists
// only on SUNMI terminals. The stand-in is a local Binder that reports a ready printer (state 1)
// and keeps every call it gets in static fields a run can read. The result-callback parameters
// take the SDK's callback object; the host always passes null and the stand-in ignores them.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SunmiPrinterService extends Binder implements IInterface {
    /** Every bitmap sent with printBitmap, in order. */
    public static final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
    /** Every lineWrap count, in order. */
    public static final List<Integer> lineWraps = new CopyOnWriteArrayList<>();
    public static final AtomicInteger cuts = new AtomicInteger();
    public static final AtomicInteger drawerOpens = new AtomicInteger();
    public static final AtomicInteger inits = new AtomicInteger();

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** 1 = printer ready. */
    public int updatePrinterState() {
        return 1;
    }

    public String getPrinterModal() {
        return "SUNMI stand-in";
    }

    public String getServiceVersion() {
        return "stand-in";
    }

    public void printerInit(IInterface callback) {
        inits.incrementAndGet();
    }

    public void printBitmap(Bitmap bitmap, IInterface callback) {
        bitmaps.add(bitmap);
    }

    public void lineWrap(int lines, IInterface callback) {
        lineWraps.add(lines);
    }

    public void cutPaper(IInterface callback) {
        cuts.incrementAndGet();
    }

    public void openDrawer(IInterface callback) {
        drawerOpens.incrementAndGet();
    }
}
