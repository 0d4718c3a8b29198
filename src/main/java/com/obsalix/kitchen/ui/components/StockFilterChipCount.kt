/*
 * Draws an integer count as small label text in the theme's labelSmall style, with a little
 * padding on every side.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StockFilterChipCount(private val count: Int) {
    @Composable
    operator fun invoke() {
        Text(
            text = "$count",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
