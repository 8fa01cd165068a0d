// Stands in for the serial SDK's ByteUtil: the hex text helpers SerialMessageUtil, SerialManager
// and SerialPortActivity use to build and send command frames.
package com.valbevan.serialport.sdk.until;

public class ByteUtil {

    /** "AA0115" becomes {0xAA, 0x01, 0x15}; an empty text gives null. */
    public static byte[] parseHexStr2Byte(String hexStr) {
        if (hexStr.length() < 1) {
            return null;
        }
        return hexStr2Bytes(hexStr);
    }

    /** "AA0115" becomes {0xAA, 0x01, 0x15}, two hex digits per byte. */
    public static byte[] hexStr2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** Upper-case hex text of a decimal, at least two digits: 1 is "01", 1000 is "3E8". */
    public static String getTenToHex(int num) {
        String hex = Integer.toHexString(num).toUpperCase();
        return hex.length() < 2 ? "0" + hex : hex;
    }

    /** Bytes in a hex text: "" is 0, "3E8" is 1, "000003E8" is 4. */
    public static int getHexByteLength(String hex) {
        return hex.length() / 2;
    }

    /** Sum of the hex text's bytes, as hex text: "AA0115" is "C0". */
    public static String makeChecksum(String hex) {
        int total = 0;
        for (byte b : hexStr2Bytes(hex)) {
            total += b & 0xFF;
        }
        return getTenToHex(total);
    }

    /** The low eight bits of a hex number, as two hex digits: "1C3" is "C3". */
    public static String getLow8(String hex) {
        return getTenToHex(Integer.parseInt(hex, 16) & 0xFF);
    }
}
