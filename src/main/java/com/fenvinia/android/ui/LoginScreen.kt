/*
 * Renders the combined login and registration card. Field text is kept in local remembered state,
 * while the mode, busy flag, error, code hint and cooldown are collected from the view model's
 * flows. A one-time entrance animation scales, lifts and fades the column in, and a separate shake
 * animation replays each time a new non-null error arrives. Register mode adds a code field with a
 * send button. The main button calls verify(email, code) in register mode and login(email,
 * password) otherwise, and every text edit also calls vm.clearError().
 */
package com.fenvinia.android.ui

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvinia.android.GopViewModel

// ── 登录 / 注册（单卡片，含邮箱验证码）────────────────────────────────
// cubic-bezier(0.33, 1, 0.68, 1) — 登录入场 ease-out 缓动
private val EnterEasing = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)

@Composable
fun LoginScreen(vm: GopViewModel) {
    // Field text sits in remember, so it survives recomposition and is not reset when the mode
    // toggles. Email, password and code carry over between login and register.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    val isRegister by vm.registerMode.collectAsState()
    val busy by vm.isBusy.collectAsState()
    val error by vm.loginError.collectAsState()
    val codeHint by vm.codeHint.collectAsState()
    val cooldown by vm.codeCooldown.collectAsState()
    val view = LocalView.current
    val density = LocalDensity.current

    // 入场：scale(.96)+translateY(12) → 1（450ms ease-out）
    val enter = remember { Animatable(0f) }
    // Keyed on Unit, so the 0→1 run happens once each time this screen enters composition. The
    // graphicsLayer below reads enter.value to drive scale, offset and alpha.
    LaunchedEffect(Unit) { enter.animateTo(1f, tween(450, easing = EnterEasing)) }

    // 错误抖动：400ms，左右 9dp 衰减
    val shake = remember { Animatable(0f) }
    // Converted to pixels once with the current density, because both the keyframe values and
    // translationX work in pixels. At density 2.0 this is 18px.
    val shakeDp = with(density) { 9.dp.toPx() }
    // Keyed on the error value, so a new non-null message restarts the shake from 0, and a change
    // to null does nothing. A repeat of an equal message leaves the key unchanged, so no new shake
    // runs.
    LaunchedEffect(error) {
        if (error != null) {
            shake.snapTo(0f)
            shake.animateTo(
                0f,
                keyframes {
                    // Traced at shakeDp = 9dp, the offset swings ±9dp every 50ms until 250ms. It
                    // then decays to about +5.9dp at 300ms and about −3dp at 350ms, and settles at
                    // 0 at 400ms.
                    durationMillis = 400
                    0f at 0
                    (-shakeDp) at 50
                    shakeDp at 100
                    (-shakeDp) at 150
                    shakeDp at 200
                    (-shakeDp) at 250
                    (shakeDp * 0.66f) at 300
                    (-shakeDp * 0.33f) at 350
                    0f at 400
                },
            )
        }
    }

    // BoxWithConstraints is used to read maxHeight. That value is captured below before the scroll
    // container makes height unbounded.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        OrbBlob(Modifier.align(Alignment.TopStart).offset((-160).dp, (-160).dp), 420.dp)
        OrbBlob(Modifier.align(Alignment.BottomEnd).offset(140.dp, 140.dp), 360.dp, delayNorm = 0.6f)

        // Inside verticalScroll the column's max height is infinite, so Arrangement.Center alone
        // could not center it. heightIn(min = viewport) makes the column at least one screen tall,
        // which centers short content and lets taller content scroll.
        val viewport = maxHeight
        Box(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = viewport)
                    .padding(horizontal = 30.dp)
                    .graphicsLayer {
                        // Traced: p = 0 gives scale 0.96, a 12dp downward shift and alpha 0. p =
                        // 0.5 gives scale 0.98, 6dp and alpha 0.5. p = 1 is the identity. Reading
                        // enter.value inside the layer block updates drawing without recomposing
                        // the column.
                        val p = enter.value
                        scaleX = 0.96f + 0.04f * p
                        scaleY = 0.96f + 0.04f * p
                        translationY = 12.dp.toPx() * (1f - p)
                        alpha = p
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                BrandText("Gop", 40.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    "极速 · 安全 · 全球互联",
                    color = textSub,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(34.dp))

                GlassCard(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            if (isRegister) "创建账号" else "归途创造连接",
                            color = textMain,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                        )
                        Spacer(Modifier.height(18.dp))

                        // Each keystroke updates local state and also calls vm.clearError(). Edits
                        // to the code field do the same.
                        GopTextField(email, { email = it; vm.clearError() }, "邮箱", tag = "✉")
                        Spacer(Modifier.height(12.dp))
                        GopTextField(
                            password, { password = it; vm.clearError() },
                            if (isRegister) "密码（6 位以上）" else "密码",
                            isPassword = true, tag = "🔒",
                        )

                        // The code row exists only in register mode. Its text stays in the code
                        // state while the row is hidden.
                        if (isRegister) {
                            Spacer(Modifier.height(12.dp))
                            // 验证码 + 发送按钮
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Box(Modifier.weight(1f)) {
                                    GopTextField(code, { code = it; vm.clearError() }, "邮箱验证码", tag = "#")
                                }
                                // Sending requires a non-blank email, no busy flag and a cooldown
                                // of exactly 0. The password is passed to requestCode but is not
                                // checked here.
                                val canSend = email.isNotBlank() && !busy && cooldown == 0
                                Box(
                                    Modifier
                                        .height(52.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(
                                            if (canSend) brand.copy(alpha = 0.18f) else glass,
                                        )
                                        .border(
                                            1.dp,
                                            if (canSend) brand.copy(alpha = 0.5f) else glassBorder,
                                            RoundedCornerShape(12.dp),
                                        )
                                        .clickable(enabled = canSend) {
                                            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                            vm.requestCode(email, password)
                                        }
                                        .padding(horizontal = 14.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The label is checked in order, so cooldown takes priority
                                    // over busy. With cooldown = 42 it shows "42s". With cooldown
                                    // = 0 it shows "发送" when idle and "发送中" while busy.
                                    Text(
                                        when {
                                            cooldown > 0 -> "${cooldown}s"
                                            !busy -> "发送"
                                            else -> "发送中"
                                        },
                                        color = if (canSend) brandGlow else textSub,
                                        fontWeight = FontWeight.SemiBold,
                                        fontSize = 13.sp,
                                    )
                                }
                            }
                            // The hint line is added only when codeHint is non-null.
                            codeHint?.let {
                                Spacer(Modifier.height(6.dp))
                                Text(it, color = greenC, fontSize = 12.sp, modifier = Modifier.fillMaxWidth())
                            }
                        }

                        // 错误文案：淡入淡出（300ms）+ 抖动
                        val errShown by remember(error) {
                            derivedStateOf { if (error != null) 1f else 0f }
                        }
                        val errAlpha by animateFloatAsState(
                            targetValue = errShown,
                            animationSpec = tween(if (error != null) 250 else 300),
                            label = "err",
                        )
                        // When there is no error, a non-breaking space keeps one line of height
                        // reserved, so the card does not jump when a message appears. Alpha and
                        // the shake offset are applied in the layer, avoiding relayout.
                        Text(
                            error ?: "\u00A0",
                            color = red,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp)
                                .graphicsLayer {
                                    alpha = errAlpha
                                    translationX = shake.value
                                },
                        )

                        Spacer(Modifier.height(16.dp))
                        // Tapping gives confirm haptics, then calls verify with the email and code
                        // in register mode, or login with the email and password otherwise. The
                        // password reaches the register flow only through requestCode.
                        BrandButton(
                            if (isRegister) "注册" else "登录",
                            !busy,
                            busy,
                        ) {
                            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM) // 触感·确认落成
                            if (isRegister) vm.verify(email, code)
                            else vm.login(email, password)
                        }
                        Spacer(Modifier.height(14.dp))
                        Text(
                            text = if (isRegister) "已有账号？返回登录"
                                   else "没有账号？邮箱快捷注册",
                            color = brandGlow,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 13.sp,
                            modifier = Modifier.clickable {
                                // Switching modes goes through the view model. isRegister then
                                // changes through the collected registerMode flow, which swaps
                                // titles, labels and the code row.
                                vm.toggleMode()
                            }.padding(4.dp),
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
