package com.fenvinia.android.ui

import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// 一条渐变虚线圆环
internal val spinRingArc: DrawScope.() -> Unit = {
            val w = 2.5.dp.toPx()
            drawCircle(
                brush = accentGradient, radius = size.minDimension / 2 - w / 2,
                style = Stroke(width = w, cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(w * 6, w * 26))),
            )
          }
