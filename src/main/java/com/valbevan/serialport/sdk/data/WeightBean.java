/*
 * Holds one decoded scale frame: the start marker, length, command, checksum and end marker as hex
 * strings, the payload typed by T, and the whole raw frame.
 */
package com.valbevan.serialport.sdk.data;

/**
 * @param <T> class Weight
 *
 */
public class WeightBean<T> {

    public String imagic1;//头  AA

    public String lenght;//数据长度：指令位与数据位的字节数

    public String cmd;//指令类型

    public T data;//返回数据内容

    public String sumCheck;//（校验码）：以字节为单位，累加数据长度位到数据位的数据，只取低八位的值

    public String imagic2;//结束位  2F

    /**
     * SerialPortActivity's reader passes this string to onDataReceived as its hex argument.
     */
    public String hex;//原始指令

    @Override
    public String toString() {
        return "WeightBean{" +
                "imagic1='" + imagic1 + '\'' +
                ", lenght='" + lenght + '\'' +
                ", cmd='" + cmd + '\'' +
                ", data=" + data +
                ", sumCheck='" + sumCheck + '\'' +
                ", imagic2='" + imagic2 + '\'' +
                ", hex='" + hex + '\'' +
                '}';
    }
}
