// Stands in for the serial scale at the far end of the scale's serial line. It makes a FIFO pair
// in a folder: "scale" (scale to app) is the path to give the app as the scale path, and
// "scale.tx" (app to scale) is where the SerialPort stand-in writes when it opens that path. Every
// command frame the app writes (AA, length, cmd, data, checksum, 2F) is recorded as hex text; a
// weight request is answered with the frames set by answerWith, in the 16-byte layout that
// ScaleFrameParser reads. Linux only (mkfifo).
package com.pelnoza.stubs;

import com.valbevan.serialport.sdk.data.CmdEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ScaleStandIn implements AutoCloseable {
    private static final int STX = 0xAA;
    private static final int ETX = 0x2F;
    private static final int WEIGHT_REQUEST = Integer.parseInt(CmdEnum.CMD_15_SEND_WEIGHT.cmd, 16);

    private final File device;
    private final File tx;
    /** Both FIFOs are held open read-write, so the app's opens never wait for a peer. */
    private final RandomAccessFile toApp;
    private final RandomAccessFile fromApp;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Thread reader;
    private volatile byte[] answer = new byte[0];
    private volatile boolean closed;

    /** Makes the FIFO pair in dir and starts listening; silent until answerWith is called. */
    public ScaleStandIn(File dir) throws IOException, InterruptedException {
        device = new File(dir, "scale");
        tx = new File(dir, "scale.tx");
        mkfifo(device);
        mkfifo(tx);
        toApp = new RandomAccessFile(device, "rw");
        fromApp = new RandomAccessFile(tx, "rw");
        reader = new Thread(this::serve, "scale-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    /** The scale path to give the app (readWeight's path, or setScaleConfig). */
    public String path() {
        return device.getPath();
    }

    /** Frames sent, in order, for each weight request; none makes the scale silent. */
    public void answerWith(byte[]... frames) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            all.write(frame, 0, frame.length);
        }
        answer = all.toByteArray();
    }

    /**
     * Hex text of every command frame received so far, e.g. "AA0115162F" for the weight request,
     * "AA0117182F" for tare and "AA01191A2F" for zero.
     */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /**
     * A 16-byte frame: SOH STX, state ('S' stable, 'U' unstable, 'F' overload), '+', the 6-character
     * weight in kg (e.g. "01.250"), "kg", 0x00, ETX EOT, state bits 0.
     */
    public static byte[] frame(char state, String weight) {
        byte[] f = new byte[16];
        f[0] = 0x01;
        f[1] = 0x02;
        f[2] = (byte) state;
        f[3] = '+';
        System.arraycopy(weight.getBytes(StandardCharsets.US_ASCII), 0, f, 4, 6);
        f[10] = 'k';
        f[11] = 'g';
        f[13] = 0x03;
        f[14] = 0x04;
        return f;
    }

    private void serve() {
        List<Byte> pending = new ArrayList<>();
        byte[] chunk = new byte[64];
        try {
            while (!closed) {
                int n = fromApp.read(chunk);
                if (n < 0) {
                    return;
                }
                for (int i = 0; i < n; i++) {
                    pending.add(chunk[i]);
                }
                takeFrames(pending);
            }
        } catch (IOException ignored) {
            // The FIFO was closed under the reader.
        }
    }

    /** Cuts whole command frames off the front of pending, dropping bytes that start none. */
    private void takeFrames(List<Byte> pending) throws IOException {
        while (!pending.isEmpty()) {
            if ((pending.get(0) & 0xFF) != STX) {
                pending.remove(0);
                continue;
            }
            if (pending.size() < 2) {
                return;
            }
            int total = (pending.get(1) & 0xFF) + 4;
            if (pending.size() < total) {
                return;
            }
            if ((pending.get(total - 1) & 0xFF) != ETX) {
                pending.remove(0);
                continue;
            }
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < total; i++) {
                hex.append(String.format("%02X", pending.get(i) & 0xFF));
            }
            boolean weightRequest = total > 4 && (pending.get(2) & 0xFF) == WEIGHT_REQUEST;
            pending.subList(0, total).clear();
            received.add(hex.toString());
            byte[] reply = answer;
            if (weightRequest && reply.length > 0) {
                toApp.write(reply);
            }
        }
    }

    private static void mkfifo(File f) throws IOException, InterruptedException {
        if (new ProcessBuilder("mkfifo", f.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IOException("mkfifo failed: " + f);
        }
    }

    /** Stops the reader and removes the FIFO pair. */
    @Override
    public void close() throws IOException, InterruptedException {
        closed = true;
        // A byte of our own wakes the reader blocked on the FIFO, which then sees closed.
        fromApp.write(0);
        reader.join(1000);
        fromApp.close();
        toApp.close();
        device.delete();
        tx.delete();
    }
}
