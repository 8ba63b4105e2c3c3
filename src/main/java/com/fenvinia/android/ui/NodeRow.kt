/*
 * Renders one selectable node entry as a full-width row containing a flag, a name and city column,
 * and a latency pill. The row's shadow, fill and border depend on the `selected` flag and on press
 * state. Press state is read from the same interaction source that the click handler uses. The
 * click shows no ripple, so the pressed fill is the only touch feedback.
 */
package com.fenvinia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvinia.android.data.GopApiClient

// NodeRow draws one node entry with its flag, name, city and latency pill.
@Composable
private fun NodeRow(
    node: GopApiClient.ClientNode,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition, letting `pressed` track touches on
    // this row's clickable.
    val interactionSource = remember { MutableInteractionSource() }
    // Changes to the pressed state recompose the row while a touch is held.
    val pressed by interactionSource.collectIsPressedAsState()
    // The shadow, clip and border all share this one shape, so their corners match.
    val shape = RoundedCornerShape(14.dp)

    // Modifier order matters here. The shadow comes before the clip, so it is not cut off. The
    // outer padding lies outside the clickable area, while the inner padding sits inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .then(
                if (selected) Modifier.shadow(
                    10.dp, shape,
                    ambientColor = accentA, spotColor = accentA,
                ) else Modifier
            )
            .clip(shape)
            .background(
                when {
                    // Because `selected` is checked first, pressing an already selected row keeps
                    // the selected fill.
                    selected -> Color(0x33B7E9DC)
                    pressed -> glassFillHover
                    else -> Color.Transparent
                },
            )
            .border(
                1.dp,
                if (selected) Color(0x9917A79A) else Color.Transparent,
                shape,
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Country flag from the node's ISO code.
        Text(countryFlag(node.country), fontSize = 21.sp)
        Spacer(Modifier.width(12.dp))
        // The column takes all width left over after the flag, spacer and pill. Long text
        // therefore ellipsizes instead of pushing the pill off the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = node.name,
                color = textMain,
                fontSize = 13.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = node.city,
                color = textFaint,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Both the pill's text and its colour come from `latency_ms`.
        GlassPill {
            Text(
                text = latencyText(node.latency_ms),
                color = latencyColor(node.latency_ms),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
