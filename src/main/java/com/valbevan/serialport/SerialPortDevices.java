/*
 * Keeps one shared SerialPort, built lazily from SerialPortConfig's current values and reused
 * until closeSerialPort drops it.
 */
package com.valbevan.serialport;

import java.io.IOException;

public class SerialPortDevices {
    private SerialPort mSerialPort;

    public static SerialPortDevices getInstance() {
        return SerialPortDevices.SingletonHolder.INSTANCE;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * If build throws IOException, the exception is ignored and null is returned; the field stays
     * null, so the next call tries again.
     */
    public SerialPort getSerialPort() {
        if (mSerialPort == null) {
            try {
                mSerialPort = SerialPort.newBuilder(SerialPortConfig.SP_PATH, SerialPortConfig.SP_BAUD_RATE)
                        .parity(SerialPortConfig.SP_PARITY)
                        .dataBits(SerialPortConfig.SP_DATA_BITS)
                        .stopBits(SerialPortConfig.SP_STOP_BITS)
                        .build();
            } catch (IOException e) {
            }
        }
        return mSerialPort;
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization runs
     * once, so concurrent first calls share one instance.
     */
    protected static class SingletonHolder {
        public static SerialPortDevices INSTANCE = new SerialPortDevices();
    }
}
