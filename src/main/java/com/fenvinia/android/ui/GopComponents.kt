package com.fenvinia.android.ui

import android.graphics.Paint
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin

/** 「我的」面板入场时自下而上滑入的距离（px）。 */
internal const val ProfilePanelSlideOffset = 80

/**
 * The return value is ignored; whether the tap is felt depends on the device and system settings.
 */
fun performTap(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}

/** 半透明玻璃卡片；内容是一列，子项可以带 weight。 */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    // Clip comes before background, so the fill takes the rounded corners. Padding comes last, so
    // content sits 12dp inside the border.
    Column(modifier.clip(shape).background(glass).border(1.dp, glassBorder, shape).padding(12.dp), content = content)
}

@Composable
fun GlassPill(content: @Composable RowScope.() -> Unit) {
    // Same order as GlassCard: clip, then the dark fill, then the border, then the inner padding.
    Row(
        Modifier.clip(CircleShape).background(Color(0x40000000)).border(1.dp, glassBorder, CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
fun BrandText(text: String, size: TextUnit) {
    // The gradient brush paints the glyphs themselves, so no separate colour is set.
    Text(text, style = TextStyle(brush = mintGradient, fontSize = size, fontWeight = FontWeight.Black))
}

/** 柔光球：缓慢呼吸（缩放 + 明暗），delayNorm 错开各球的节律（0..1 个周期）。 */
@Composable
fun OrbBlob(modifier: Modifier, size: Dp, delayNorm: Float = 0f, alpha: Float = 1f) {
    val breath = rememberInfiniteTransition("orb")
    // With Reverse, one way takes 5200ms and a full breath takes 10.4s. The offset is 5200 ×
    // delayNorm, so delayNorm 0.5 starts the orb 2600ms in.
    val p by breath.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(5200, easing = LinearEasing), RepeatMode.Reverse, StartOffset((5200 * delayNorm).toInt())),
        "orb-breath",
    )
    Box(
        modifier.size(size)
            .graphicsLayer { scaleX = 0.9f + 0.15f * p; scaleY = 0.9f + 0.15f * p; this.alpha = alpha * (0.55f + 0.45f * p) }
            .background(orbGlowBrush, CircleShape),
    )
}

/** 登录卡片里的输入框：前面一个小图标。 */
@Composable
fun GopTextField(value: String, onValueChange: (String) -> Unit, placeholder: String, isPassword: Boolean = false, tag: String) {
    // The tag is drawn as text in front of the input, with a 52dp minimum height and 12dp corners.
    InputField(value, onValueChange, Modifier.fillMaxWidth(), placeholder, KeyboardType.Text, isPassword,
        TextAlign.Start, 14.sp, 52.dp, 12.dp, leading = tag)
}

@Composable
fun GlassField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    keyboard: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    textAlign: TextAlign = TextAlign.Start,
    fontSize: TextUnit = 14.sp,
    minHeight: Dp = 48.dp,
    cornerRadius: Dp = 14.dp,
) {
    // Same field with no leading text.
    InputField(value, onValueChange, modifier, placeholder, keyboard, password, textAlign, fontSize, minHeight, cornerRadius, leading = null)
}

// 深色实底，在深色页面和浅色面板上都看得清白字。
@Composable
private fun InputField(
    value: String, onValueChange: (String) -> Unit, modifier: Modifier, placeholder: String, keyboard: KeyboardType,
    password: Boolean, textAlign: TextAlign, fontSize: TextUnit, minHeight: Dp, cornerRadius: Dp, leading: String?,
) {
    val shape = RoundedCornerShape(cornerRadius)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.heightIn(min = minHeight).clip(shape).background(Color(0xE61C2436)).border(1.dp, glassBorder, shape),
        singleLine = true,
        textStyle = TextStyle(color = textMain, fontSize = fontSize, textAlign = textAlign),
        cursorBrush = SolidColor(brandGlow),
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { inner ->
            Row(Modifier.heightIn(min = minHeight).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                if (leading != null) {
                    Text(leading, color = textSub, fontSize = 14.sp)
                    Spacer(Modifier.width(10.dp))
                }
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn first and only while value is empty; inner() then
                    // lays the cursor over it.
                    if (value.isEmpty()) Text(placeholder, color = textSub, fontSize = fontSize, textAlign = textAlign, modifier = Modifier.fillMaxWidth())
                    inner()
                }
            }
        },
    )
}

/** 主按钮：忙碌时文字后加省略号。 */
@Composable
fun BrandButton(text: String, enabled: Boolean, busy: Boolean, onClick: () -> Unit) {
    // busy only changes the text; the caller must also pass enabled = false to block taps.
    AccentButton(if (busy) "$text…" else text, onClick, Modifier.fillMaxWidth().height(50.dp), enabled)
}

@Composable
fun AccentButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier.alpha(if (enabled) 1f else 0.45f).clip(shape).background(accentGradient)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

/** 描边按钮，tint 同时给文字、淡底和描边。 */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
    tint: Color = brand,
) {
    val shape = RoundedCornerShape(12.dp)
    // Unbounded height first, so a button in a slot lower than itself (the panel's close button)
    // overflows the slot instead of being cut to it.
    Box(
        Modifier.wrapContentHeight(unbounded = true).then(modifier).alpha(if (enabled) 1f else 0.45f).clip(shape).background(tint.copy(alpha = 0.12f))
            .border(1.dp, tint.copy(alpha = 0.5f), shape).clickable(enabled = enabled, onClick = onClick).padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}

/** 连接中的旋转虚线环。 */
@Composable
fun SpinRing(size: Dp) {
    val spin = rememberInfiniteTransition("spin")
    // One turn per 1400ms. 360° looks the same as 0°, so the restart shows no jump.
    val deg by spin.animateFloat(0f, 360f, infiniteRepeatable(tween(1400, easing = LinearEasing)), "spin-deg")
    // The rotation lives in the graphics layer, so each frame rotates the drawn arc rather than
    // drawing it again.
    Canvas(Modifier.size(size).graphicsLayer { rotationZ = deg }, onDraw = spinRingArc)
}

/**
 * The list order is the draw order; later letters paint over earlier ones.
 */
private val brandLetters = listOf(
    LetterSpec("G", 0.14f, 0.16f, 72f, 30, 9f, 11f, 0f, 1.10f, 7f, 0f, 16f, 22f, 13f, 17f, 0f, 1.1f),
    LetterSpec("o", 0.82f, 0.30f, 56f, 24, 12f, 9f, 1.3f, 1.14f, 6f, 2.1f, 20f, 14f, 11f, 15f, 2.4f, 0.6f),
    LetterSpec("p", 0.24f, 0.62f, 64f, 26, 10f, 13f, 2.2f, 1.08f, 8f, 1.0f, 14f, 24f, 17f, 12f, 1.7f, 3.0f),
    LetterSpec("G", 0.76f, 0.84f, 48f, 20, 14f, 10f, 4.0f, 1.12f, 9f, 3.3f, 18f, 16f, 15f, 19f, 4.2f, 2.2f),
)

/** 背景里漂浮的品牌字母：每个字母按自己的 LetterSpec 站位、漂移、缩放和摆动。 */
@Composable
fun FloatingLetters(modifier: Modifier) {
    // runFrameClock writes the time here. Only the Canvas reads it, so each tick redraws without
    // recomposing.
    val time = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) { runFrameClock(time) }
    // One Paint is shared by all letters, so every letter must set textSize and alpha itself
    // before drawing.
    val paint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    }
    Canvas(modifier) {
        val t = time.floatValue
        // Returns -1..1 with a period of dur in the units of t. For example, t = dur/4 with phase
        // 0 gives 1.
        fun wave(dur: Float, phase: Float) = sin(2f * PI.toFloat() * t / dur + phase)
        brandLetters.forEach { l ->
            val x = size.width * l.nx + l.dxAmp.dp.toPx() * wave(l.driftDurX, l.driftPhaseX)
            val y = size.height * l.ny + l.dyAmp.dp.toPx() * wave(l.driftDurY, l.driftPhaseY)
            // Maps the wave onto 1..scaleMax: a wave of -1 gives 1 and a wave of 1 gives scaleMax,
            // so 1.1 gives 1.0..1.1.
            val s = 1f + (l.scaleMax - 1f) * (wave(l.scaleDur, l.scalePhase) + 1f) / 2f
            paint.textSize = l.sizeDp.dp.toPx()
            paint.alpha = l.paintAlpha
            drawIntoCanvas { c ->
                c.nativeCanvas.apply {
                    // Translate, then rotate, then scale, so each letter turns and grows about its
                    // own anchor: centred horizontally, on the baseline. save and restore keep
                    // these out of the next letter.
                    save(); translate(x, y); rotate(l.rotAmp * wave(l.rotDur, l.rotPhase)); scale(s, s)
                    drawText(l.text, 0f, 0f, paint); restore()
                }
            }
        }
    }
}

/** 底部提示：成功绿、失败红，自下方半个高度滑入；没有消息时什么也不显示。 */
@Composable
fun ToastHost(message: String?, ok: Boolean, modifier: Modifier) {
    // The last message stays so the fade-out still has its text.
    val last = remember { mutableStateOf("" to true) }
    // Written during composition and kept while message is null; the initial "" is never shown,
    // because the host is hidden until a message arrives.
    if (message != null) last.value = message to ok
    AnimatedVisibility(
        message != null, modifier.padding(start = 24.dp, end = 24.dp, bottom = 40.dp),
        enter = slideInVertically(tween(260), toastHalfOffset) + fadeIn(tween(260)), exit = fadeOut(tween(200)),
    ) {
        // Reads last, not message, because message is already null while the exit fade runs.
        val (text, good) = last.value
        Text(
            text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (good) green else danger)
                .padding(horizontal = 18.dp, vertical = 10.dp),
        )
    }
}
