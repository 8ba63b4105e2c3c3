package com.fenvinia.android.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ── 配色：深色玻璃底；文字在深色底与浅色「我的」面板（0xE6EAF4FA）上都要看得清 ──
val bgTop = Color(0xFF101A2E)
val bgBottom = Color(0xFF060910)
val textMain = Color(0xFFEEF2FA)
val textSub = Color(0xFF7D889E)
val textFaint = Color(0xFF6B7488)
val brand = Color(0xFF12877C)
val brandGlow = Color(0xFF5CF0D0)
val glass = Color(0x17FFFFFF)
val glassBorder = Color(0x33FFFFFF)
val glassFillHover = Color(0x26FFFFFF)
val green = Color(0xFF1F9D68)
val greenC = Color(0xFF6FE3B0)
val red = Color(0xFFFF6B6B)
val danger = Color(0xFFC62828)
val accentA = Color(0xFF4C8DFF)

// 白字压在上面（「我的」按钮、连接盘、选中节点），所以两端都够深。
val accentGradient = Brush.linearGradient(listOf(Color(0xFF2A62D8), Color(0xFF12877C)))
val mintGradient = Brush.linearGradient(listOf(Color(0xFF5CF0B5), Color(0xFF17A79A)))
val orbGlowBrush = Brush.radialGradient(listOf(Color(0x7317A79A), Color(0x002A62D8)))

/** 节点延迟：未测出时为 null，列表显示「测速中…」。 */
fun latencyLabel(latency: Int?): String? = latency?.let { latencyText(it) }

/**
 * null gives a dash instead of a number.
 */
fun latencyText(ms: Int?): String = if (ms == null) "—" else "$ms ms"

/** good / fair / poor */
fun latencyColor(ms: Int?): Color = when {
    ms == null -> textFaint
    // Bounds: 149ms is green, 150–299ms is amber, and 300ms or more is red.
    ms < 150 -> green
    ms < 300 -> Color(0xFFE0A030)
    else -> red
}

/** 两位国家码 → 国旗 emoji（两个区域指示符）。 */
fun countryFlag(isoCode: String): String {
    // " cn" and "CN" give the same result.
    val c = isoCode.trim().uppercase()
    // Anything other than exactly two ASCII letters gets the white flag.
    if (c.length != 2 || !c.all { it in 'A'..'Z' }) return "🏳"
    // Each letter is offset from regional indicator A: "CN" gives the indicators for C (+2) and N
    // (+13), which fonts that support them show as one flag.
    return c.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}
