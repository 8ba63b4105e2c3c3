/*
 * Shows a centered account panel as an overlay inside a parent Box, animated in and out by the
 * caller-owned visible flag, with onDismiss bound to the close button. While shown, it collects
 * the card code, profile message and redeem-busy flows from the view model. The text field writes
 * straight back to vm.cardCode, and the buttons call the view model's redeem, update-check and
 * logout actions.
 */
package com.fenvinia.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.fenvinia.android.GopViewModel

private val EnterEasing = CubicBezierEasing(0.33f, 1f, 0.68f, 1f) // easeOutCubic
/** 头像面板:上滑+渐隐入场,渐隐退场 */
@Composable
fun BoxScope.ProfilePanel(visible: Boolean, onDismiss: () -> Unit, vm: GopViewModel) {
    // Both enter parts share the easing, but the slide runs 80 ms longer than the fade, so the
    // panel is fully opaque before it settles; the offset lambda ignores the measured height and
    // always starts ProfilePanelSlideOffset pixels down.
    val enter = fadeIn(animationSpec = tween(260, easing = EnterEasing)) +
        slideInVertically(animationSpec = tween(340, easing = EnterEasing), initialOffsetY = { ProfilePanelSlideOffset })
    // Exit only fades, in 150 ms, with no slide.
    val exit = fadeOut(animationSpec = tween(150))
    // The BoxScope receiver is what allows align here; zIndex 20 draws the panel above lower-z
    // siblings in the same Box.
    AnimatedVisibility(visible = visible, enter = enter, exit = exit,
        modifier = Modifier.align(Alignment.Center).zIndex(20f)) {
        // Collection lives inside the animated content, so it runs only while that content is
        // composed, including during the exit fade.
        val code by vm.cardCode.collectAsState()
        val profMsg by vm.profileMsg.collectAsState()
        val redeemBusy by vm.redeemBusy.collectAsState()
        val haptic = LocalView.current
        // Clip comes before background and border so that both follow the 26 dp rounded corners;
        // alpha 0xE6 leaves the fill slightly translucent.
        Column(modifier = Modifier.fillMaxWidth(0.9f).clip(RoundedCornerShape(26.dp)).background(Color(0xE6EAF4FA))
            .border(1.dp, glassBorder, RoundedCornerShape(26.dp)).padding(horizontal = 22.dp, vertical = 20.dp)) {
            Box(Modifier.fillMaxWidth().height(10.dp)) {
                GhostButton("✕", modifier = Modifier.align(Alignment.CenterEnd), onClick = onDismiss, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp))
            }
            Box(Modifier.fillMaxWidth().padding(top = 18.dp).height(1.dp).background(Color(0x22000000)))
            Text("续费升级", color = textFaint, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No local copy of the code is kept: each keystroke updates vm.cardCode, and the
                // collected value flows back into the field.
                GlassField(code, { vm.cardCode.value = it }, Modifier.weight(1f), "输入购买获得的卡密", minHeight = 42.dp, cornerRadius = 12.dp)
                Spacer(Modifier.width(8.dp))
                // While redeemBusy is true the button shows "…" and is disabled, which blocks
                // repeat submissions until the view model clears the flag.
                GhostButton(if (redeemBusy) "…" else "兑换", onClick = { performTap(haptic); vm.redeem(code) },
                    enabled = !redeemBusy, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp))
            }
            GhostButton("检查更新", onClick = { vm.checkUpdate() }, modifier = Modifier.fillMaxWidth().padding(top = 14.dp), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 11.dp))
            GhostButton("退出登录", onClick = { vm.logout() }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                tint = danger, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 11.dp))
            // An empty message removes the row entirely rather than leaving blank space.
            if (profMsg.isNotEmpty()) Text(profMsg, color = textSub, fontSize = 11.5.sp, modifier = Modifier.padding(start = 4.dp, top = 12.dp))
        }
    }
}
