package com.fenvinia.android.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// 呼吸缩放、明暗变化的渐变发光球
internal val GlowHalo: @Composable AnimatedVisibilityScope.() -> Unit = {
            val breath = rememberInfiniteTransition("breath")
            val s by breath.animateFloat(1f, 1.14f, infiniteRepeatable(tween(2200), RepeatMode.Reverse), "breath-scale")
            val a by breath.animateFloat(0.25f, 0.6f, infiniteRepeatable(tween(2200), RepeatMode.Reverse), "breath-alpha")
            Box(
                Modifier.size(230.dp).graphicsLayer { scaleX = s; scaleY = s; alpha = a }
                    .background(orbGlowBrush),
            )
          }

    // 旋转圆环
internal val TransitionRing: @Composable AnimatedVisibilityScope.() -> Unit = { SpinRing(206.dp) }

    // 内圈渐变描边
internal val PulseRing: @Composable AnimatedVisibilityScope.() -> Unit = {
            Box(Modifier.size(206.dp).border(2.5.dp, mintGradient, CircleShape))
          }
