/*
 * Draws a summary item's formatted quantity with an "x" suffix as heavy, padded text in the
 * theme's on-surface colour.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obsalix.kitchen.model.SummaryItem

@Composable
internal fun SummaryItemCardContent(item: SummaryItem) {
    // Only the quantity is drawn; for example, a formattedQuantity of "3" shows as "3x".
    Text(
        item.formattedQuantity + "x",
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 16.sp,
        fontWeight = FontWeight.Black
    )
}
