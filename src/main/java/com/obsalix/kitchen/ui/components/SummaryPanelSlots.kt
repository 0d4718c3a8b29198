/*
 * Provides one shared composable lambda for a summary panel's collapse control: a 24 dp
 * left-chevron icon tinted with the current theme's onSurface color.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SummaryPanelSlots {

    /**
     * The content description makes screen readers announce it as Collapse Summary. The lambda
     * only draws the icon, so the caller must attach the click action.
     */
    internal val collapseIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = "Collapse Summary",
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
