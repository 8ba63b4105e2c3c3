package com.fenvinia.android.ui

// 取给定尺寸的一半
internal val toastHalfOffset: (Int) -> Int = { it / 2 }
