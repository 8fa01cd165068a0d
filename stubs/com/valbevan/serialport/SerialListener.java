// Stands in for the serial SDK's SerialListener: the callbacks SerialManager hands each accepted
// frame and each open failure to.
package com.valbevan.serialport;

import com.valbevan.serialport.sdk.data.Weight;
import com.valbevan.serialport.sdk.data.WeightBean;

public interface SerialListener {
    /** Called on the reader thread with the read bytes, the parsed frame and its hex text. */
    void onDataReceived(byte[] buffer, int size, WeightBean<Weight> weightBean, String hex);

    /** code is -1 for missing permission, -2 for an unconfigured port, -3 otherwise. */
    void openSerialError(String message, int code);
}
