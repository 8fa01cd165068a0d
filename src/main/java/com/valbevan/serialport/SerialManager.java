/*
 * Runs one serial connection. openSerialPort gets the shared port from SerialPortDevices, takes
 * its two streams, empties the parser's buffer and starts a ReadThread. That thread blocks on
 * reads of up to 64 bytes, passes them to helper.parse, and hands each non-null result to the
 * listeners. send writes raw bytes, or hex text decoded to bytes, to the output stream.
 * closeSerialPort releases the device, stops the reader, closes both streams and removes every
 * listener, so listeners must be added again before the next open.
 */
package com.valbevan.serialport;

import a.ProtocolHelper;

import android.util.Log;

import com.valbevan.serialport.sdk.data.WeightBean;
import com.valbevan.serialport.sdk.until.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns one serial port's streams and a reader thread, and passes each frame that helper.parse accepts
 * to every registered listener.
 */
public class SerialManager {

    /**
     * Marked volatile for the double-checked locking in getInstance, so another thread never sees
     * a reference to a half-built object.
     */
    public static volatile SerialManager serialManager;
    private InputStream mInputStream;
    protected SerialPort mSerialPort;
    protected ProtocolHelper helper;
    protected OutputStream mOutputStream;
    private ReadThread mReadThread;
    /**
     * Copy-on-write lets the reader thread loop over listeners while other threads add or remove
     * them, without a ConcurrentModificationException.
     */
    private List<SerialListener> serialListenerList = new CopyOnWriteArrayList<>();

    public SerialManager() {
        helper = new ProtocolHelper();
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each creating one.
     */
    public static SerialManager getInstance() {
        if (serialManager == null) {
            synchronized (SerialManager.class) {
                if (serialManager == null) {
                    serialManager = new SerialManager();
                }
            }
        }
        return serialManager;
    }

    public void addSerialListener(SerialListener serialListener){
        serialListenerList.add(serialListener);
    }

    public void closeSerialPort() {
        SerialPortDevices.getInstance().closeSerialPort();
        if (mReadThread != null) {
            // An interrupt alone does not wake a thread blocked in InputStream.read. The reader
            // stops when its loop next sees the flag or when a read throws.
            mReadThread.interrupt();
            mReadThread = null;
        }
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
                // The field is cleared only after a successful close; if close throws, the old
                // stream stays referenced.
                mOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Listeners added before this call get no further callbacks, including openSerialError
        // from a later open.
        serialListenerList.clear();
        mSerialPort = null;
        Log.i("mSerialPort","mSerialPortClose");
    }

    /**
     * 串口数据流的读取
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                int size;
                try {
                    // A fresh array on each pass means a buffer already handed to listeners is not
                    // overwritten by the next read.
                    byte[] buffer = new byte[64];
                    if (mInputStream == null) return;
                    size = mInputStream.read(buffer);
                    // A read of zero or -1 bytes is not parsed, and neither is a read that
                    // finishes after an interrupt.
                    if (size > 0 & !isInterrupted()) {
                        WeightBean weightBean = helper.parse(buffer,size);
                        // A null result means parse produced no bean, and then listeners are not
                        // called at all.
                        if(weightBean != null){
                            for (SerialListener serialListener:serialListenerList) {
                                serialListener.onDataReceived(buffer,size,weightBean,weightBean.hex);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as a read failing on a closed stream, ends this thread;
                    // only openSerialPort starts a new one.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Returns true even when opening fails; errors reach callers only through openSerialError with
     * codes -1, -2 or -3, and only listeners registered beforehand hear them. If getSerialPort
     * returns null, getOutputStream throws NullPointerException, which is reported as -3.
     */
    public boolean openSerialPort() {
        try {
            mSerialPort = SerialPortDevices.getInstance().getSerialPort();
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            /* Create a receiving thread */
            helper.buffer.clear();
            mReadThread = new ReadThread();
            mReadThread.start();

        } catch (SecurityException e) {
            e.printStackTrace();
            for (SerialListener serialListener:serialListenerList) {
                serialListener.openSerialError( "You do not have read/write permission to the serialport.", -1);
            }

        } catch (InvalidParameterException e) {
            e.printStackTrace();
            for (SerialListener serialListener:serialListenerList) {
                serialListener.openSerialError( "Please configure your serial port first.", -2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (SerialListener serialListener:serialListenerList) {
                serialListener.openSerialError("The serial port can not be opened for an unknown reason.",-3);
            }
        }
        return true;
    }

    public void removeSerialListener(SerialListener serialListener){
        serialListenerList.remove(serialListener);
    }

    /**
     * 发送字符串
     */
    public boolean send(String hex){
        // If the decoded array is null, the byte overload returns false.
        return send(ByteUtil.parseHexStr2Byte(hex));
    }

    /**
     * 发送二进制
     */
    public boolean send(byte[] buf) {
        // Returns false when the port is not open, when buf is null, or when the write throws.
        if (mOutputStream != null && buf != null) {
            try {
                mOutputStream.write(buf);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

}
