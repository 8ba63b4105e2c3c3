package com.fenvinia.android.ui

import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvinia.android.GopViewModel

// Email / password / verification-code form shown inside the login GlassCard.
@Composable
internal fun ColumnScope.LoginScreenColumnContent(email: MutableState<String>, password: MutableState<String>, code: MutableState<String>, cooldown: State<Int>, view: View, viewModel: GopViewModel, codeHint: State<String>, error: State<String?>, shakeX: Animatable<Float, AnimationVector1D>, busy: State<Boolean>, registerMode: State<Boolean>) {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "邮箱", color = textSub, fontSize = 12.sp, modifier = Modifier.padding(start = Dp(4.0f), bottom = Dp(8.0f)))
            // The email keyboard type only changes the soft keyboard layout.
            GlassField(value = emailOf(email), onValueChange = EmailChange(email), modifier = Modifier.fillMaxWidth(), placeholder = "you@example.com", keyboard = KeyboardType.Email)
            Text(text = "密码", color = textSub, fontSize = 12.sp, modifier = Modifier.padding(start = Dp(4.0f), top = Dp(18.0f), bottom = Dp(8.0f)))
            GlassField(value = passwordOf(password), onValueChange = PasswordChange(password), modifier = Modifier.fillMaxWidth(), password = true)
            Text(text = "验证码", color = textSub, fontSize = 12.sp, modifier = Modifier.padding(start = Dp(4.0f), top = Dp(18.0f), bottom = Dp(8.0f)))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The code field takes all width left after the 10 dp spacer and the send button,
                // and the button keeps at least 46 dp of height.
                GlassField(value = codeOf(code), onValueChange = CodeChange(code), modifier = Modifier.weight(1.0f), textAlign = TextAlign.Center, fontSize = 16.sp)
                Spacer(modifier = Modifier.width(Dp(10.0f)))
                // The button is disabled whenever the cooldown is above zero and re-enables at
                // zero or below. While it counts down, the label shows the remaining seconds, so a
                // cooldown of 42 reads "重新获取（42s）".
                GhostButton(text = if (cooldownOf(cooldown) > 0) "重新获取（" + cooldownOf(cooldown) + "s）" else "获取验证码", onClick = SendCodeClick(view, viewModel, email, password), modifier = Modifier.heightIn(min = Dp(46.0f)), enabled = cooldownOf(cooldown) <= 0, contentPadding = PaddingValues(horizontal = Dp(12.0f), vertical = Dp(12.0f)))
            }
            // The hint Text is only composed for a non-empty hint, so an empty hint adds no row
            // and no 8 dp top padding.
            if (codeHintOf(codeHint).length > 0) {
                Text(text = codeHintOf(codeHint), color = textFaint, fontSize = 11.sp, modifier = Modifier.padding(start = Dp(4.0f), top = Dp(8.0f)))
            }
            val ec = errorOf(error)
            // Visibility is keyed on ec, but the Text below reads the error again with an ""
            // fallback. During the 150 ms fade-out the error is already null while the content is
            // still drawn, so the fallback keeps the Text from receiving null.
            AnimatedVisibility(visible = ec != null, modifier = Modifier.padding(top = Dp(14.0f)), enter = fadeIn(animationSpec = tween(200)), exit = fadeOut(animationSpec = tween(150))) {
                // Error message, shifted horizontally by the shake animation
                Text(text = errorOf(error) ?: "", modifier = Modifier.graphicsLayer { translationX = shakeX.value })
            }
            Spacer(modifier = Modifier.height(Dp(20.0f)))
            // The busy label takes precedence over the register/login label. The button stays
            // disabled while busy, so taps are ignored until the current request finishes.
            AccentButton(text = if (busyOf(busy)) "请稍候\u2026" else if (registerModeOf(registerMode)) "创建账号" else "登 录", onClick = AccentClick(view, viewModel, registerMode, email, code, password), modifier = Modifier.fillMaxWidth().height(Dp(50.0f)), enabled = !busyOf(busy))
            Spacer(modifier = Modifier.height(Dp(18.0f)))

// Toggle register/login

            Row(modifier = Modifier.fillMaxWidth().padding(bottom = Dp(2.0f)), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                Text(text = if (registerModeOf(registerMode)) "已有账号？" else "还没有账号？", color = textFaint, fontSize = 13.sp)
                Spacer(modifier = Modifier.width(Dp(8.0f)))
                // The interaction source is remembered so it survives recomposition. Passing it
                // with indication = null makes the toggle text clickable without a ripple.
                val src = remember({ MutableInteractionSource() })
                Text(text = if (registerModeOf(registerMode)) "直接登录" else "注册，送 30 分钟试用", color = accentA, fontSize = 13.sp, modifier = Modifier.clickable(interactionSource = src, indication = null, onClick = RegisterToggle(viewModel)))
            }
        }
}
