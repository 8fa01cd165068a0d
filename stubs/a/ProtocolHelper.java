// Stands in for the serial SDK's frame reader a.ProtocolHelper: gathers the bytes a serial reader
// hands it and cuts out whole frames (AA, length, cmd, data, checksum, 2F, as
// SerialMessageUtil.sendCmd builds them) as WeightBean fields of hex text. The layout of a
// weight inside the data is not known here, so data stays null.
package a;

import com.valbevan.serialport.sdk.data.Weight;
import com.valbevan.serialport.sdk.data.WeightBean;

import java.util.ArrayList;
import java.util.List;

public class ProtocolHelper {
    private static final int STX = 0xAA;
    private static final int ETX = 0x2F;

    /** Bytes received and not yet part of a frame. */
    public final List<Byte> buffer = new ArrayList<>();

    /**
     * Adds the first size bytes and returns the first whole frame, or null while none is complete.
     * Bytes before a frame start, and starts whose end byte is wrong, are dropped.
     */
    public WeightBean<Weight> parse(byte[] data, int size) {
        for (int i = 0; i < size; i++) {
            buffer.add(data[i]);
        }
        while (!buffer.isEmpty()) {
            if ((buffer.get(0) & 0xFF) != STX) {
                buffer.remove(0);
                continue;
            }
            if (buffer.size() < 2) {
                return null;
            }
            int total = (buffer.get(1) & 0xFF) + 4;
            if (buffer.size() < total) {
                return null;
            }
            if ((buffer.get(total - 1) & 0xFF) != ETX) {
                buffer.remove(0);
                continue;
            }
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < total; i++) {
                hex.append(String.format("%02X", buffer.get(i) & 0xFF));
            }
            buffer.subList(0, total).clear();
            String text = hex.toString();
            WeightBean<Weight> bean = new WeightBean<>();
            bean.imagic1 = text.substring(0, 2);
            bean.lenght = text.substring(2, 4);
            bean.cmd = text.substring(4, 6);
            bean.sumCheck = text.substring(text.length() - 4, text.length() - 2);
            bean.imagic2 = text.substring(text.length() - 2);
            bean.hex = text;
            return bean;
        }
        return null;
    }
}
