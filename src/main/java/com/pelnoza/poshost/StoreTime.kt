package com.pelnoza.poshost

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object StoreTime {
    // Timestamps are rendered in this zone, regardless of the host
    // device's clock zone.
    val ZONE: TimeZone = TimeZone.getTimeZone("Asia/Bangkok")

    fun format(epochMs: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        fmt.timeZone = ZONE
        return fmt.format(Date(epochMs))
    }

    fun now(): String = format(System.currentTimeMillis())
}
