/*
 * Holds stateless composable lambdas for the slots of a stock-status dialog: a filter chip label,
 * search and clear icons, and three action labels. As vals in an object, each lambda is created
 * once and shared by every caller. Colors and type styles are read from MaterialTheme when the
 * lambda is invoked, so they follow the enclosing theme.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object StockStatusDialogSlots {

    /**
     * Tinted onPrimary, so it is meant to sit on a primary-colored container. The RowScope
     * receiver lets it be passed straight to slots that take row content.
     */
    internal val allChipLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            UiText.DynamicString("All").asString(),
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * A null content description makes accessibility services skip this icon as decorative.
     */
    internal val searchIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Unlike searchIcon, this icon carries a description, so screen readers announce it as Clear.
     * Any click handling comes from the caller.
     */
    internal val clearIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Clear",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val resetFiltersLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            "Reset Filters",
            color = MaterialTheme.colorScheme.onSurface
        )
    }

    internal val markOutOfStockLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            "Mark Out of Stock",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    internal val markInStockLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            "Mark In Stock",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
