// Stands in for the serial SDK's CmdEnum: the scale command codes SerialMessageUtil frames, each
// as the hex text of its command byte.
package com.valbevan.serialport.sdk.data;

public enum CmdEnum {
    CMD_1_DIVISION("01"),
    CMD_2_BAUD("02"),
    CMD_3_COM_AGR("03"),
    CMD_4_COM_FREQ("04"),
    CMD_5_START_ZERO("05"),
    CMD_6_ZERO_FROM("06"),
    CMD_7_UNTIL("07"),
    CMD_8_FAST_DISPLAY("08"),
    CMD_9_SEND_MODE("09"),
    CMD_10_MAX_REMOVE_PEEL("10"),
    CMD_11_MAX_WEIGHT("11"),
    CMD_12_CALIBRATE("12"),
    CMD_13_RESET("13"),
    CMD_14_VERSION("14"),
    CMD_15_SEND_WEIGHT("15"),
    CMD_16_ROUGH_NET("16"),
    CMD_17_REMOVE_PEEL("17"),
    CMD_18_RECOVER_PEEL("18"),
    CMD_19_ZERO("19");

    /** Hex text of the command byte, e.g. "15". */
    public final String cmd;

    CmdEnum(String cmd) {
        this.cmd = cmd;
    }
}
