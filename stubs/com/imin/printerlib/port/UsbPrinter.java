// Stands in for the iMin SDK's USB printer port: while open it accepts every write whole and
// keeps the bytes, in order, in the static list received, where a run reads them.
package com.imin.printerlib.port;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbPrinter {
    /** Every buffer written while open, in order. */
    public static final List<byte[]> received = new CopyOnWriteArrayList<>();

    private volatile boolean open;

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    /** Returns the number of bytes taken, or -1 when the port is closed. */
    public int writeBuffer(byte[] data, int length) {
        if (!open) return -1;
        received.add(Arrays.copyOf(data, length));
        return length;
    }
}
