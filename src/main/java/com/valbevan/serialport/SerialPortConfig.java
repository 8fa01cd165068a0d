/*
 * Holds the path and line settings that SerialPortDevices reads when it builds the port.
 * initSerial replaces all five settings and then requests the port.
 */
package com.valbevan.serialport;

public class SerialPortConfig {
    //串口地址
    public static String SP_PATH = "/dev/ttyS0";
    //波特率
    public static int SP_BAUD_RATE = 9600;
    //校验位
    public static int SP_PARITY ;
    //数据位
    public static int SP_DATA_BITS = 8;
    //停止位
    public static int SP_STOP_BITS = 1;

    public static void initSerial(String path,int baud,int parity,int dataBits,int stopBits){
        SP_PATH = path;
        SP_BAUD_RATE = baud;
        SP_PARITY = parity;
        SP_DATA_BITS = dataBits;
        SP_STOP_BITS = stopBits;

        // An already built port is reused, so new settings apply only after closeSerialPort has
        // released it.
        SerialPortDevices.getInstance().getSerialPort();
    }

}
