// Stands in for the serial SDK's frame reader a.a_2, the form SerialManager uses: the same reader
// as ProtocolHelper under the names i (pending bytes) and b (parse).
package a;

import com.valbevan.serialport.sdk.data.Weight;
import com.valbevan.serialport.sdk.data.WeightBean;

import java.util.List;

public class a_2 extends ProtocolHelper {
    /** Bytes received and not yet part of a frame. */
    public final List<Byte> i = buffer;

    public WeightBean<Weight> b(byte[] data, int size) {
        return parse(data, size);
    }
}
