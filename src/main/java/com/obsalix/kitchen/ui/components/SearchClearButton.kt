/*
 * An icon button that clears the search by passing an empty string to the change handler.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SearchClearButton(
    private val searchQuery: String,
    private val onSearchChange: (String) -> Unit,
) {
    // Only offered while a search query is entered.
    @Composable
    operator fun invoke() {
        // When the query is empty, nothing is drawn. The button goes away once the caller builds
        // this again with the cleared query and recomposes.
        if (searchQuery.isNotEmpty()) {
            IconButton(
                onClick = { onSearchChange("") },
                content = { Icon(Icons.Default.Clear, contentDescription = null) },
            )
        }
    }
}
