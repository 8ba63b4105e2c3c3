package com.fenvinia.android.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import com.fenvinia.android.GopViewModel

// ──────────────────────────────────────────────────────────────────────────────
// APP ROOT — swap login ⇄ home
// ──────────────────────────────────────────────────────────────────────────────

/**
 * cubic-bezier(.33, 1, .68, 1)
 */
private val EnterEasing = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)

/**
 * Entry point. Shows [LoginScreen] while there is no session and [HomeScreen]
 * once there is one, on top of the ambient gradient background and the
 * floating letters.
 *
 * The toast host overlays everything at the bottom-center.
 */
@Composable
fun GopApp(vm: GopViewModel) {
    val session by vm.session.collectAsState()
    // A null toast passes a null message; a missing second value counts as ok.
    val toast   by vm.toast.collectAsState()

    // ── Ambient background (bgTop → bgBottom, shared by both screens) ──
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(bgTop, bgBottom),
                ),
            ),
    ) {
        // Drawn first so it sits behind the screens and the toast.
        FloatingLetters(Modifier.fillMaxSize())
        // System-bar and keyboard insets apply only to this inner box, so the screens avoid bars
        // and the keyboard while the background and letters still fill the whole window.
        Box(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding(),
        ){
            // The session flag alone picks the screen; when it flips, the other screen leaves
            // composition, so state held inside either screen is dropped on each login or logout.
            if (!session) {
                LoginScreen(vm)
            } else {
                HomeScreen(vm)
            }
        }

        // ── Toast host ──────────────────────────────────
        ToastHost(
            message = toast?.first,
            ok = toast?.second ?: true,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
