/*
 * Builds command frames for the scale as byte arrays but does not send them. Each public method
 * checks its argument range; when the argument is out of range it logs and returns null, and
 * otherwise it gives sendCmd the command code from CmdEnum plus the argument in hex. sendCmd
 * assembles the frame as start marker, length, command, data, checksum and end marker, logs it
 * through print and converts the hex text to bytes. One shared instance comes from getInstance,
 * though the public constructor allows others.
 */
package com.valbevan.serialport.sdk.until;

import android.text.TextUtils;
import android.util.Log;

import com.valbevan.serialport.sdk.data.CmdEnum;

/**
 * 设置电子秤
 */
public class SerialMessageUtil {

    // 指令开头
    private final String STX = "AA";
    // 指令结尾
    private final String ETX = "2F";

    public String TAG = "CMD-->";
    /**
     * When false, print logs nothing, but sendCmd still builds and returns the frame.
     */
    public boolean debug = true;

    public SerialMessageUtil() {

    }

    /**
     * The holder class is initialised only on the first getInstance call, and class initialisation
     * makes that single creation thread-safe.
     */
    private static class SingletonHolder {
        private static SerialMessageUtil instance = new SerialMessageUtil();
    }

    public static SerialMessageUtil getInstance() {
        return SerialMessageUtil.SingletonHolder.instance;
    }



    /**
     * 取重量（毛重、净重）
     *
     * @param type 0（毛重） 1（净重）
     */
    public byte[] get_rough_net(int type) {
        if (type != 0 && type != 1) {
            Log.e(TAG, "取重量毛重、净重 0毛重 1净重");
            return null;
        }
        return sendCmd(CmdEnum.CMD_16_ROUGH_NET.cmd, ByteUtil.getTenToHex(type));
    }

    /**
     * 获取版本号
     */
    public byte[] get_version() {
        return sendCmd(CmdEnum.CMD_14_VERSION.cmd, "");
    }


    /**
     * Splits the hex text into two-character pairs joined by colons. The check i + 1 != length - 1
     * leaves out the colon after the last pair, so AA012F logs as AA:01:2F.
     */
    public void print(String message) {
        if (debug) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < message.length(); i = i + 2) {
                stringBuffer.append(message.substring(i, i + 2));
                if (i + 1 != message.length() - 1) {
                    stringBuffer.append(":");
                }
            }
            Log.i(TAG, stringBuffer.toString());
        }
    }

    /**
     * The length field is the byte count of command plus data as ByteUtil reports it. The start
     * marker, the length field itself, the checksum and the end marker are not counted, so
     * commands with empty data count only their command bytes.
     */
    public byte[] sendCmd(String cmd, String data) {
        String length = ByteUtil.getTenToHex(ByteUtil.getHexByteLength(data) + ByteUtil.getHexByteLength(cmd));
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(STX);
        stringBuffer.append(length);
        stringBuffer.append(cmd);
        stringBuffer.append(data);
        // The checksum is computed over the length, cmd and data, not STX, and it has to come
        // before ETX.
        stringBuffer.append(ByteUtil.getLow8(ByteUtil.makeChecksum(stringBuffer.substring(STX.length()))));
        stringBuffer.append(ETX);
        print(stringBuffer.toString());
        // The returned bytes include both markers, ready to pass to
        // SerialPortActivity.send(byte[]).
        return ByteUtil.hexStr2Bytes(stringBuffer.toString());
    }


    /**
     * 发送重量
     */

    public byte[] send_weight() {
        return sendCmd(CmdEnum.CMD_15_SEND_WEIGHT.cmd, "");
    }

    /**
     * 通讯协议 1..9
     */
    public byte[] setting_agree(int num) {
        if (num > 0 && num <= 9) {
            return sendCmd(CmdEnum.CMD_3_COM_AGR.cmd, ByteUtil.getTenToHex(num));
        } else {
            // A null return, if passed to SerialPortActivity.send(byte[]), makes it return false
            // without writing anything.
            Log.e(TAG, "1..9 通讯协议");
            return null;
        }
    }

    /**
     * 波特率 1..7
     */
    public byte[] setting_baud(int num) {
        if (num > 0 && num <= 7) {
            return sendCmd(CmdEnum.CMD_2_BAUD.cmd, ByteUtil.getTenToHex(num));
        } else {
            Log.e(TAG, "波特率 1..7");
            return null;
        }
    }

    /**
     * 标定秤
     * Num：标定砝码重量，补零到 8 位十六进制
     */
    public byte[] setting_calibrate(int num) {
        String hex = ByteUtil.getTenToHex(num);
        // Only hex strings of one to four characters pass; TextUtils.isEmpty also rejects null.
        if (TextUtils.isEmpty(hex) || hex.length() >= 5) {
            return null;
        }
        // Left-pads to eight hex characters, a four-byte field: a three-character value gets five
        // zeros and a four-character one gets four.
        int padding = 8 - hex.length();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < padding; i++) {
            stringBuffer.append("0");
        }
        stringBuffer.append(hex);
        return sendCmd(CmdEnum.CMD_12_CALIBRATE.cmd, stringBuffer.toString());
    }

    /**
     * 快速显示设置 0||1
     */
    public byte[] setting_display(int num) {
        // Only 0 and 1 are accepted here, unlike the ranges that start at 1 elsewhere.
        if (num == 0 || num == 1) {
            return sendCmd(CmdEnum.CMD_8_FAST_DISPLAY.cmd, ByteUtil.getTenToHex(num));
        } else {
            Log.e(TAG, "快速显示设置 0||1");
            return null;
        }
    }

    /**
     * 设置秤分度 1..19
     */
    public byte[] setting_division(int num) {
        if (num > 0 && num <= 19) {
            return sendCmd(CmdEnum.CMD_1_DIVISION.cmd, ByteUtil.getTenToHex(num));
        } else {
            Log.e(TAG, "分度值 1..19");
            return null;
        }
    }

    /**
     * 通讯频率设置 0..10
     */
    public byte[] setting_freq(int num) {
        // Unlike most setters here, frequency accepts 0 as well as 1..10.
        if (num >= 0 && num <= 10) {
            return sendCmd(CmdEnum.CMD_4_COM_FREQ.cmd, ByteUtil.getTenToHex(num));
        } else {
            Log.e(TAG, "0..10 通讯频率");
            return null;
        }
    }


    /**
     * 最大去皮范围设置
     */
    public byte[] setting_peel_range(int num) {
        if (num > 0 && num <= 100) {
            return sendCmd(CmdEnum.CMD_10_MAX_REMOVE_PEEL.cmd, ByteUtil.getTenToHex(num));
        } else {
            Log.e(TAG, "最大去皮范围设置 1..100");
            return null;
        }
    }

    /**
     * 恢复去皮
     */
    public byte[] setting_recover_peel() {
        // Commands like this one carry no data, so the frame holds only the command between the
        // length and the checksum.
        return sendCmd(CmdEnum.CMD_18_RECOVER_PEEL.cmd, "");
    }

    /**
     * 去皮
     */
    public byte[] setting_remove_peel() {
        return sendCmd(CmdEnum.CMD_17_REMOVE_PEEL.cmd, "");
    }

    /**
     * 复位
     */
    public byte[] setting_reset() {
        return sendCmd(CmdEnum.CMD_13_RESET.cmd, "");
    }

    /**
     * 串口发送模式设置 1..5
     */
    public byte[] setting_sp_mode(int num) {
        if (num > 0 && num <= 5) {
            return sendCmd(CmdEnum.CMD_9_SEND_MODE.cmd, ByteUtil.getTenToHex(num));
        } else {
            Log.e(TAG, "串口发送模式设置 1..5");
            return null;
        }
    }

    /**
     * 设置显示单位
     * 1：公斤
     * 2：克
     * 3：市斤
     */
    public byte[] setting_until(int num) {
        if (num > 0 && num <= 3) {
            return sendCmd(CmdEnum.CMD_7_UNTIL.cmd, ByteUtil.getTenToHex(num));
        } else {
            Log.e(TAG, "设置显示单位 1..3");
            return null;
        }
    }

    /**
     * 最大称重范围
     */
    public byte[] setting_weight_range(int num) {
        // Same 1..100 bound as setting_peel_range, but it sends a different command.
        if (num > 0 && num <= 100) {
            return sendCmd(CmdEnum.CMD_11_MAX_WEIGHT.cmd, ByteUtil.getTenToHex(num));
        } else {
            Log.e(TAG, "最大称重范围设置 1..100");
            return null;
        }
    }

    /**
     * 置零
     */
    public byte[] setting_zero() {
        // This no-argument overload sends the zeroing command, while setting_zero(int) sends the
        // start-up zero setting, a different command despite the shared name.
        return sendCmd(CmdEnum.CMD_19_ZERO.cmd, "");
    }

    /**
     * 开机零点设置 1..99
     */
    public byte[] setting_zero(int num) {
        if (num > 0 && num <= 99) {
            return sendCmd(CmdEnum.CMD_5_START_ZERO.cmd, ByteUtil.getTenToHex(num));
        } else {
            Log.e(TAG, "开机零点设置 1..99");
            return null;
        }
    }

    /**
     * 零点范围设置 1..5
     */
    public byte[] setting_zero_range(int num) {
        if (num > 0 && num <= 5) {
            return sendCmd(CmdEnum.CMD_6_ZERO_FROM.cmd, ByteUtil.getTenToHex(num));
        } else {
            Log.e(TAG, "零点范围设置 1..5");
            return null;
        }
    }


}
