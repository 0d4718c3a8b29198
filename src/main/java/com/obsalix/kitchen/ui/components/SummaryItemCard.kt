/*
 * Draws one SummaryItem as a tinted rounded card. The name fills the left of the top row, and a
 * small primary-tinted badge holding SummaryItemCardContent sits to its right. The item's order
 * numbers follow on a second line, which appears only when there are any.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obsalix.kitchen.model.SummaryItem

/**
 * One aggregated item in the summary list: name and total quantity, then the order numbers it
 * appears in.
 */
@Composable
internal fun SummaryItemCard(item: SummaryItem) {
    val cs = MaterialTheme.colorScheme

    // The 3 dp vertical padding on each card leaves a 6 dp gap between cards stacked in a list.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        shape = RoundedCornerShape(8.dp),
        color = cs.surfaceVariant.copy(alpha = 0.4f)
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the name all the width the badge does not need. Two lines with
                // an ellipsis keep a long name from pushing the badge out of the row.
                Text(
                    text = item.name,
                    modifier = Modifier.weight(1f),
                    color = cs.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(8.dp))
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = cs.primary.copy(alpha = 0.15f)
                ) {
                    SummaryItemCardContent(item)
                }
            }
            // An empty list skips both the spacer and the text, so the card has no blank gap. For
            // example, order numbers 12 and 15 render as "12, 15", clipped after two lines.
            if (item.associatedOrderNumbers.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = item.associatedOrderNumbers.joinToString(", "),
                    color = cs.onSurfaceVariant,
                    fontSize = 11.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
