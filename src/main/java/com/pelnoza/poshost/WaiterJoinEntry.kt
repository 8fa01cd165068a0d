/*
 * Declares a fun interface, so a lambda returning Boolean can implement launch.
 */
package com.pelnoza.poshost

fun interface WaiterJoinEntry {
    fun launch(): Boolean
}
