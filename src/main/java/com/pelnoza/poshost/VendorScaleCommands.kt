/*
 * Builds the scale's weight-request, tare and zero command bytes by delegating each call to the
 * vendor serial message utility's shared instance.
 */
package com.pelnoza.poshost

import com.valbevan.serialport.sdk.until.SerialMessageUtil

class VendorScaleCommands : ScaleCommands {
    private val messages = SerialMessageUtil.getInstance()
    override fun requestWeight(): ByteArray = messages.send_weight()
    override fun tare(): ByteArray = messages.setting_remove_peel()
    override fun zero(): ByteArray = messages.setting_zero()
}
