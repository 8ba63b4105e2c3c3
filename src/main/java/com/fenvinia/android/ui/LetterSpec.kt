package com.fenvinia.android.ui

// 单个悬浮字母的布置：站位 + 外观 + 各自独立的漂浮/起伏/旋转节律。
internal class LetterSpec(
    val text: String,
    val nx: Float, val ny: Float,       // 站位（容器宽/高的相对比例 0..1）
    val sizeDp: Float, val paintAlpha: Int,
    val rotAmp: Float, val rotDur: Float, val rotPhase: Float,
    val scaleMax: Float, val scaleDur: Float, val scalePhase: Float,
    val dxAmp: Float, val dyAmp: Float,
    val driftDurX: Float, val driftDurY: Float,
    val driftPhaseX: Float, val driftPhaseY: Float,
)
