package com.pelnoza.poshost

import android.util.Log
import com.smartdevice.aidl.ICallBack

/**
 * The callback [ZkcPrinter] registers with the ZKC service under its channel flag. The service
 * answers raw commands sent on that channel through it; printing never waits for an answer, so
 * the data is only logged.
 */
class ZkcPrinterCallback : ICallBack.Stub() {
    override fun onDataReturned(data: ByteArray?, length: Int) {
        Log.i(TAG, "ZKC service returned $length bytes")
    }

    private companion object {
        const val TAG = "ZkcPrinterCallback"
    }
}
