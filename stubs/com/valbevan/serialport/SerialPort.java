// Stands in for the serial SDK's SerialPort (a native tty driver): build() opens the device path
// as plain file streams, with no native code and no line settings. Reads come from the path;
// writes go to "<path>.tx" when that file exists (the FIFO pair of ScaleStandIn), otherwise to the
// path itself, as on a real tty.
package com.valbevan.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream input;
    private final FileOutputStream output;

    private SerialPort(String path) throws IOException {
        // The input is opened first, so a missing path fails before any file is created.
        input = new FileInputStream(path);
        File tx = new File(path + ".tx");
        // Appending never truncates a plain file that also serves as the input.
        output = new FileOutputStream(tx.exists() ? tx.getPath() : path, true);
    }

    public static Builder newBuilder(String path, int baudRate) {
        return new Builder(path);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            input.close();
        } catch (IOException ignored) {
        }
        try {
            output.close();
        } catch (IOException ignored) {
        }
    }

    public static final class Builder {
        private final String path;

        private Builder(String path) {
            this.path = path;
        }

        /** Line settings mean nothing to a file stream; they are accepted and dropped. */
        public Builder parity(int parity) {
            return this;
        }

        public Builder dataBits(int dataBits) {
            return this;
        }

        public Builder stopBits(int stopBits) {
            return this;
        }

        /** Throws when the path cannot be opened. */
        public SerialPort build() throws IOException {
            return new SerialPort(path);
        }
    }
}
