package com.pelnoza.poshost

/** What the host knows of one attached display: its id, name, Display flags and state, and size in pixels. */
data class DisplayInfo(
    val id: Int,
    val name: String,
    val flags: Int,
    val state: Int,
    val width: Int,
    val height: Int,
)
