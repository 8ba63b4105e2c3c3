/*
 * Draws the email, password and verification-code form as a composable extension on ColumnScope,
 * reading and writing state holders the caller owns. The fields write directly into the email,
 * password and code MutableStates. The buttons hand their current values to the view model's
 * requestCode, login or verify. cooldown, codeHint, error, busy, registerMode and shakeX are only
 * read here, so the form mirrors whatever the caller or view model sets. registerMode decides the
 * labels, the submit action and the toggle text.
 */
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvinia.android.GopViewModel

// Email / password / verification-code form shown inside the login GlassCard.
@Composable
internal fun ColumnScope.LoginScreenColumnContent(email: MutableState<String>, password: MutableState<String>, code: MutableState<String>, cooldown: State<Int>, view: View, viewModel: GopViewModel, codeHint: State<String>, error: State<String?>, shakeX: Animatable<Float, AnimationVector1D>, busy: State<Boolean>, registerMode: State<Boolean>) {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "邮箱", color = textSub, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
            GlassField(value = email.value, onValueChange = { email.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = "you@example.com", keyboard = KeyboardType.Email)
            Text(text = "密码", color = textSub, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 8.dp))
            GlassField(value = password.value, onValueChange = { password.value = it }, modifier = Modifier.fillMaxWidth(), password = true)
            Text(text = "验证码", color = textSub, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) makes the code field take all the row width left after the spacer and
                // the button.
                GlassField(value = code.value, onValueChange = { code.value = it }, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 16.sp)
                Spacer(modifier = Modifier.width(10.dp))
                // The button is disabled while cooldown is above zero. For example, cooldown 30
                // shows the countdown label with 30s, and taps are ignored until the value drops
                // to 0 or below. requestCode receives both the email and the password.
                GhostButton(text = if (cooldown.value > 0) "重新获取（${cooldown.value}s）" else "获取验证码", onClick = { performTap(view); viewModel.requestCode(email.value, password.value) }, modifier = Modifier.heightIn(min = 46.dp), enabled = cooldown.value <= 0, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp))
            }
            // The hint line is laid out only when the hint is non-empty, so an empty hint leaves
            // no gap.
            if (codeHint.value.isNotEmpty()) {
                Text(text = codeHint.value, color = textFaint, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp, top = 8.dp))
            }
            // ec is read once to drive visibility. The Text below reads error.value again and
            // falls back to "", so while it fades out after the error becomes null it shows empty
            // text.
            val ec = error.value
            AnimatedVisibility(visible = ec != null, modifier = Modifier.padding(top = 14.dp), enter = fadeIn(animationSpec = tween(200)), exit = fadeOut(animationSpec = tween(150))) {
                // Error message, shifted horizontally by the shake animation
                Text(text = error.value ?: "", modifier = Modifier.graphicsLayer { translationX = shakeX.value })
            }
            Spacer(modifier = Modifier.height(20.dp))
            // busy takes priority over registerMode for the label. In register mode the action
            // sends email and code to verify, without the password. Otherwise it sends email and
            // password to login. The button stays disabled while busy.
            AccentButton(text = if (busy.value) "请稍候\u2026" else if (registerMode.value) "创建账号" else "登 录", onClick = { performTap(view); if (registerMode.value) viewModel.verify(email.value, code.value) else viewModel.login(email.value, password.value) }, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = !busy.value)
            Spacer(modifier = Modifier.height(18.dp))
            // Toggle register/login
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                Text(text = if (registerMode.value) "已有账号？" else "还没有账号？", color = textFaint, fontSize = 13.sp)
                Spacer(modifier = Modifier.width(8.dp))
                // remember keeps one interaction source across recompositions. With indication =
                // null the clickable text shows no press ripple.
                val src = remember { MutableInteractionSource() }
                // toggleMode is passed as a function reference, so flipping registerMode is left
                // entirely to the view model.
                Text(text = if (registerMode.value) "直接登录" else "注册，送 30 分钟试用", color = accentA, fontSize = 13.sp, modifier = Modifier.clickable(interactionSource = src, indication = null, onClick = viewModel::toggleMode))
            }
        }
}
