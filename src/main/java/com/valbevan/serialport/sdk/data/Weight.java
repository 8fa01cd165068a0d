/*
 * Holds one scale reading: a sign flag, a unit code, and net, tare and gross weights as BigDecimal
 * values that start at zero.
 */
package com.valbevan.serialport.sdk.data;

import java.math.BigDecimal;

/**
 * 重量数据
 */
public class Weight {

    /**
     * 正数  true 正数
     */
    public boolean symbol;

    /**
     * 1: (公斤)
     * 2 ：(克) ,
     * 3：(市斤)
     */
    public int type;
    /**
     * 净重
     */
    public BigDecimal netWeight = BigDecimal.ZERO;
    /**
     * 去皮重量
     */
    public BigDecimal tareDeduction = BigDecimal.ZERO;

    /**
     * 重量
     */
    public BigDecimal weight = BigDecimal.ZERO;

    /**
     * Unit codes 1, 2 and 3 print as their Chinese unit labels, and any other code prints as its
     * number.
     */
    @Override
    public String toString() {
        return "Weight{" +
                "正数" + symbol +
                ", type=" + (type == 1 ? "公斤" : type == 2 ? "克" : type == 3 ? "市斤" : type) +
                ", 净重=" + netWeight.toString() +
                ", 去皮重量=" + tareDeduction.toString() +
                ", 重量=" + weight.toString() +
                '}';
    }
}
