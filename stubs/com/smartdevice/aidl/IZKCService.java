// Stands in for the ZKC device service (AIDL interface com.smartdevice.aidl.IZKCService, bound by
// action "com.zkc.aidl.all" in package "com.smartdevice.aidl"), which runs on ZKC terminals only.
// Stub is the service itself: a local Binder that accepts every print call and keeps what it was
// sent in static lists a run can read (Stub.bitmaps, Stub.texts, Stub.rawData, Stub.moduleFlags).
// A run hands a Stub to bindService (for example through Robolectric's
// setComponentNameAndServiceForBindServiceForIntent); asInterface returns it as is.
package com.smartdevice.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IZKCService extends IInterface {
    String getDeviceModel() throws RemoteException;

    void setModuleFlag(int flag) throws RemoteException;

    void registerCallBack(String flag, ICallBack callback) throws RemoteException;

    void unregisterCallBack(String flag, ICallBack callback) throws RemoteException;

    String getPrinterStatus() throws RemoteException;

    String getServiceVersion() throws RemoteException;

    boolean checkPrinterAvailable() throws RemoteException;

    void printerInit() throws RemoteException;

    void printBitmap(Bitmap bitmap) throws RemoteException;

    boolean printRasterImage(Bitmap bitmap) throws RemoteException;

    void printUnicodeText(String text) throws RemoteException;

    void sendRAWData(String flag, byte[] data) throws RemoteException;

    Bitmap createQRCode(String data, int width, int height) throws RemoteException;

    class Stub extends Binder implements IZKCService {
        private static final String DESCRIPTOR = "com.smartdevice.aidl.IZKCService";

        /** Every bitmap sent with printBitmap or printRasterImage, in order. */
        public static final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
        /** Every text sent with printUnicodeText. */
        public static final List<String> texts = new CopyOnWriteArrayList<>();
        /** Every sendRAWData payload (the cash drawer kick among them). */
        public static final List<byte[]> rawData = new CopyOnWriteArrayList<>();
        /** Every setModuleFlag value. */
        public static final List<Integer> moduleFlags = new CopyOnWriteArrayList<>();
        /** Registered callbacks by channel flag. */
        public static final Map<String, ICallBack> callbacks = new ConcurrentHashMap<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service behind [binder]; null for a null binder or any other binder. */
        public static IZKCService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IZKCService ? (IZKCService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public String getDeviceModel() {
            return "ZKC stand-in";
        }

        @Override
        public void setModuleFlag(int flag) {
            moduleFlags.add(flag);
        }

        @Override
        public void registerCallBack(String flag, ICallBack callback) {
            callbacks.put(flag, callback);
        }

        @Override
        public void unregisterCallBack(String flag, ICallBack callback) {
            callbacks.remove(flag, callback);
        }

        /** "0" is the ZKC code for a printer that is ready. */
        @Override
        public String getPrinterStatus() {
            return "0";
        }

        @Override
        public String getServiceVersion() {
            return "stand-in";
        }

        @Override
        public boolean checkPrinterAvailable() {
            return true;
        }

        @Override
        public void printerInit() {
        }

        @Override
        public void printBitmap(Bitmap bitmap) {
            bitmaps.add(bitmap);
        }

        @Override
        public boolean printRasterImage(Bitmap bitmap) {
            bitmaps.add(bitmap);
            return true;
        }

        @Override
        public void printUnicodeText(String text) {
            texts.add(text);
        }

        @Override
        public void sendRAWData(String flag, byte[] data) {
            rawData.add(data.clone());
        }

        /** The stand-in draws no QR codes; callers fall back to their own encoder. */
        @Override
        public Bitmap createQRCode(String data, int width, int height) {
            return null;
        }
    }
}
