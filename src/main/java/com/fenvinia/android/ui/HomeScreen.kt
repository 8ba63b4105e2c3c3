/*
 * Renders the home screen by collecting connection, busy, access text, node list and selected id
 * from the view model as Compose state. It lays out a brand bar, a connect dial, a status line and
 * a node list card over two decorative orbs. Config is loaded once on entry and then reloaded
 * every 60 seconds while the screen stays composed. Taps on the dial and the nodes give haptic
 * feedback and then call toggle or selectNode. A local flag opens and closes the profile panel.
 */
package com.fenvinia.android.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvinia.android.GopViewModel
import com.fenvinia.android.data.GopApiClient

// ---------------------------------------------------------------- 页面：首页
@Composable
fun HomeScreen(vm: GopViewModel) {
    // Each collectAsState recomposes the screen when its flow emits, and the values read here feed
    // both the layout and the click lambdas.
    val isConnected by vm.isConnected.collectAsState()
    val isBusy by vm.isBusy.collectAsState()
    val accessText by vm.accessText.collectAsState()
    val nodes by vm.nodes.collectAsState()
    val selectedId by vm.selectedId.collectAsState()
    val view = LocalView.current
    // Held with remember only, so it survives recomposition but is not saved across configuration
    // changes, and the panel then starts hidden again.
    var profileModal by remember { mutableStateOf(false) }

    // 进首页先拉一次配置，之后每 60 秒刷新
    LaunchedEffect(Unit) { vm.loadConfig() }
    // Both effects are keyed on Unit, so each starts once and is cancelled when the screen leaves
    // composition, which stops the loop. The first effect loads immediately, so this loop waits
    // before its first call, giving loads at 0 s, 60 s, 120 s and so on.
    LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(60_000); vm.loadConfig() } }

    // Box children are drawn in order, so the orbs sit behind the column and the profile panel is
    // drawn on top of everything.
    Box(Modifier.fillMaxSize()) {
        // 背景极光球
        OrbBlob(modifier = Modifier.align(Alignment.TopEnd).offset(x = 180.dp, y = (-200).dp), size = 460.dp)
        // The large offsets push both orbs mostly outside the screen edges, so only part of each
        // shows in the corners.
        OrbBlob(modifier = Modifier.align(Alignment.BottomStart).offset(x = (-160).dp, y = 160.dp), size = 380.dp, alpha = 0.5f)

        Column(
            modifier = Modifier.fillMaxSize().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // 顶栏：品牌 + 显示名 + 「我的」按钮
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandText("Gop", 18.sp)
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the access text all width left after the brand and button,
                // keeping the button at the right edge. Long text is cut to one line with an
                // ellipsis.
                Text(
                    text = accessText, color = textSub, fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier.size(width = 42.dp, height = 26.dp).clip(RoundedCornerShape(13.dp))
                        .background(accentGradient)
                        .clickable { profileModal = true },
                    contentAlignment = Alignment.Center
                ) { Text("我的", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }

            // 主按钮
            ConnectDial(
                connected = isConnected, busy = isBusy, enabled = !isBusy,
                onClick = {
                    view.performHapticFeedback(if (isConnected) HapticFeedbackConstants.LONG_PRESS else HapticFeedbackConstants.CONTEXT_CLICK)
                    vm.toggle()
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
            )
            // Busy is checked first, so the connecting message shows even when isConnected is
            // already true.
            Text(
                text = when { isBusy -> "正在建立安全隧道…"; isConnected -> "已连接 · 安全隧道运行中"; else -> "未连接" },
                color = textSub, fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            )

            // 节点清单卡
            Spacer(Modifier.height(14.dp))
            // weight(1f) gives the card the column height left below the dial and status text. The
            // LazyColumn's own weight then lets the list scroll inside the card.
            GlassCard(Modifier.fillMaxWidth().weight(1f)) {
                Text("全球节点", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 6.dp))
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 8.dp),
                    contentPadding = PaddingValues(bottom = 8.dp)) {
                    // nodeItems extends LazyListScope, so it adds its rows straight into this
                    // list.
                    nodeItems(nodes, selectedId, view, vm)
                }
            }
        }

        // 「我的」面板
        ProfilePanel(visible = profileModal, onDismiss = { profileModal = false }, vm = vm)
    }
}

// ---------------------------------------------------------------- 节点清单
private fun LazyListScope.nodeItems(
    nodes: List<GopApiClient.ClientNode>, selectedId: Long, view: android.view.View, vm: GopViewModel
) {
    // Keying by id keeps each row's identity when a refresh reorders the nodes. Ids must be
    // unique, because LazyColumn rejects duplicate keys.
    items(nodes, key = { it.id }) { node ->
        val lat = node.latency_ms
        val online = node.reachable
        GlassCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)
                .clickable {
                    // Selection is not checked against reachable, so offline nodes can be chosen
                    // too. The highlight only changes after selectedId emits the new id.
                    view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                    vm.selectNode(node.id)
                }
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The selected node gets the accent gradient and white text, and every other node
                // gets a fixed dark gradient.
                Box(
                    Modifier.size(30.dp).clip(RoundedCornerShape(9.dp))
                        .background(if (selectedId == node.id) accentGradient else Brush.linearGradient(listOf(Color(0xFF232836), Color(0xFF2A2F40)))),
                    contentAlignment = Alignment.Center
                ) {
                    Text(node.flag, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        color = if (selectedId == node.id) Color.White else textSub)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(node.name, color = if (selectedId == node.id) Color.White else textMain,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // An offline node shows "line · 离线". An online node with a null latencyLabel
                    // shows "line · 测速中…".
                    Text(node.line + " · " + if (online) (latencyLabel(lat) ?: "测速中…") else "离线",
                        color = if (selectedId == node.id) Color.White.copy(alpha = 0.7f) else textSub, fontSize = 12.sp)
                }
                // A 7 dp square with 4 dp corners draws as a dot, green when the node is
                // reachable.
                Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp))
                    .background(if (online) green else Color(0xFF333844)))
            }
        }
    }
    // A trailing spacer goes after the last node, and it is added even when the list is empty.
    item { Spacer(Modifier.height(8.dp)) }
}
