// Stands in for the ZKC device service's callback interface (AIDL, com.smartdevice.aidl): what a
// client registers under a channel flag to hear the service answer raw commands. The vendor ships
// it with the device only; this stand-in is a local Binder and the service stand-in
// (IZKCService.Stub) never calls it.
package com.smartdevice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ICallBack extends IInterface {
    /** Bytes the service read back from the module on the registered channel. */
    void onDataReturned(byte[] data, int length);

    abstract class Stub extends Binder implements ICallBack {
        private static final String DESCRIPTOR = "com.smartdevice.aidl.ICallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
