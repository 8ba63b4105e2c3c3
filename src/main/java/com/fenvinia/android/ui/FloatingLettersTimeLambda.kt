/*
 * Writes the seconds elapsed since the first frame into a float state, once per frame, until
 * cancelled.
 */
package com.fenvinia.android.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos

// 每帧更新的时间：首帧为起点，time 为自起点经过的秒数
internal suspend fun runFrameClock(time: MutableFloatState) {
    var t0 = -1L
    while (true) withFrameNanos { now -> if (t0 < 0) t0 = now; time.floatValue = (now - t0) / 1_000_000_000f }
}
