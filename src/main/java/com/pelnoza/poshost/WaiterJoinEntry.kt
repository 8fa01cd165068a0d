package com.pelnoza.poshost

interface WaiterJoinEntry {
    fun launch(): Boolean
}
