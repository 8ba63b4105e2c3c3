/*
 * Draws a round connect button whose look follows three flags: connected, busy and enabled.
 * Touches on the disc feed one interaction source, and its pressed state drives a spring scale on
 * the disc. The connected flag fades a halo and a pulse ring in or out and sets the disc gradient,
 * icon and label. The busy flag fades a transition ring and overrides the label, while enabled
 * only gates clicks.
 */
package com.fenvinia.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both connected fade-ins use this curve, so the halo and the pulse ring appear in step.
 */
private val EnterEasing = CubicBezierEasing(0.33f, 1f, 0.68f, 1f) // ease-out-cubic

/**
 * Connect dial: a gradient disc inside a fixed glass ring that scales down while pressed.
 * On connect the icon swaps (play → power) and the label changes; a busy ring shows while
 * connecting.
 */
@Composable
internal fun ConnectDial(connected: Boolean, busy: Boolean, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered so the same source survives recomposition, and shared with clickable below so
    // press tracking sees the disc's own touches.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A damping ratio of 0.5 is underdamped, so the disc overshoots past 1 on release. At 0.94 the
    // 172dp disc draws at about 161.7dp, while its layout size stays the same.
    val press by animateFloatAsState(if (pressed) 0.94f else 1f, spring(stiffness = 1500f, dampingRatio = 0.5f), label = "dial-scale")
    // Box children draw in order, so each later child sits on top of the earlier ones.
    Box(modifier.height(246.dp), contentAlignment = Alignment.Center) {
        // As the first child, the halo draws beneath the glass ring and the disc.
        AnimatedVisibility(connected, enter = fadeIn(tween(380, easing = EnterEasing)), exit = fadeOut(tween(300))) { GlowHalo() }
        // fixed glass ring
        Box(Modifier.size(206.dp).border(2.dp, glassBorder, CircleShape))
        // transition ring shown while busy
        AnimatedVisibility(busy, enter = fadeIn(tween(220)), exit = fadeOut(tween(260))) { TransitionRing() }
        // Placed after the transition ring, so both rings can show together when busy and
        // connected are both true.
        AnimatedVisibility(connected, enter = fadeIn(tween(380, easing = EnterEasing)), exit = fadeOut(tween(300))) { PulseRing() }
        // graphicsLayer comes first, so the shadow, clip, gradient and touch area all scale
        // together. indication is null, so the scale is the only press feedback.
        Box(
            Modifier.size(172.dp).graphicsLayer { scaleX = press; scaleY = press }
                .shadow(20.dp, CircleShape, ambientColor = accentA, spotColor = accentA)
                .clip(CircleShape)
                .background(if (connected) Brush.linearGradient(listOf(Color(0xFF2FBF85), Color(0xFF5CF0B5))) else accentGradient)
                .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // subtle inner top highlight
            Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color(0x40FFFFFF), Color(0x00FFFFFF)))))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(if (connected) "⏻" else "▶", color = Color.White.copy(alpha = 0.95f), fontSize = 30.sp)
                Spacer(Modifier.height(4.dp))
                // busy is checked first, so its label wins whatever connected is.
                Text(if (busy) "连接中…" else if (connected) "断 开" else "一键连接", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
