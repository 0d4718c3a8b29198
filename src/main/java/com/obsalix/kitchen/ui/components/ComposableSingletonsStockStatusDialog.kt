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

/**
 * Each lambda is a val in this object, so one instance is shared by every caller and
 * recomposition.
 */
object `ComposableSingletons$StockStatusDialogKt` {

    /**
     * The RowScope receiver fits Row-scoped content slots; onPrimary text assumes a
     * primary-colored background.
     */
    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = {
        Text(
            UiText.DynamicString("All").asString(),
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * A null description marks this icon decorative, so accessibility services skip it.
     */
    internal val `lambda-5`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Unlike the search icon, this one is announced as "Clear".
     */
    internal val `lambda-6`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Clear",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda-7`: @Composable (RowScope.() -> Unit) = {
        Text(
            "Reset Filters",
            color = MaterialTheme.colorScheme.onSurface
        )
    }

    internal val `lambda-8`: @Composable (RowScope.() -> Unit) = {
        Text(
            "Mark Out of Stock",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    internal val `lambda-9`: @Composable (RowScope.() -> Unit) = {
        Text(
            "Mark In Stock",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
