package com.pelnoza.poshost

import kotlin.math.abs

/**
 * Pure state machine for a long-press inside a zone at the top-left of the screen
 * ([zoneWidthPx] × [zoneHeightPx]). No Android/View dependency — feed it touch events + a
 * monotonic clock, get arm/disarm verdicts.
 *
 * Moving farther than [slopPx] from the press point, lifting, cancelling or a second pointer
 * disarms the gesture.
 */
class ReconfigureLongPress(
  private val zoneWidthPx: Int,
  private val zoneHeightPx: Int,
  private val slopPx: Float,
  private val holdMs: Long
) {
  companion object {
    /**
     * Action codes match android.view.MotionEvent masked actions, so getActionMasked() can be
     * passed in directly.
     */
    const val HOLD_MS = 3000L
    const val ACTION_DOWN = 0
    const val ACTION_UP = 1
    const val ACTION_MOVE = 2
    const val ACTION_CANCEL = 3
    const val ACTION_POINTER_DOWN = 5
  }

  /** NONE = nothing changed; ARM = a press started in the zone; DISARM = an armed press ended. */
  enum class Signal { NONE, ARM, DISARM }

  private var armed = false
  private var downX = 0f
  private var downY = 0f
  private var downTime = 0L

  /** Feed a touch event. Only ACTION_DOWN inside the zone arms. */
  fun onTouch(action: Int, x: Float, y: Float, timeMs: Long): Signal = when (action) {
    ACTION_DOWN ->
      if (x >= 0f && y >= 0f && x < zoneWidthPx && y < zoneHeightPx) {
        armed = true; downX = x; downY = y; downTime = timeMs; Signal.ARM
      } else disarm()
    // Slop is checked per axis, not as a distance. A move while not armed changes nothing.
    ACTION_MOVE -> if (armed && (abs(x - downX) > slopPx || abs(y - downY) > slopPx)) disarm() else Signal.NONE
    ACTION_UP, ACTION_CANCEL, ACTION_POINTER_DOWN -> disarm()
    else -> Signal.NONE
  }

  /** Held for at least [holdMs] → true exactly once, then the gesture is consumed (re-arms need a fresh press). */
  fun checkHeld(nowMs: Long): Boolean {
    // The hold only fires when this is polled. Reaching exactly holdMs counts.
    if (armed && nowMs - downTime >= holdMs) { armed = false; return true }
    return false
  }

  private fun disarm(): Signal { val was = armed; armed = false; return if (was) Signal.DISARM else Signal.NONE }
}
