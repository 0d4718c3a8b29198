/*
 * Shows a category name as text, with the value "ALL" rendered as "All Categories" and any other
 * string shown unchanged.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CategoryLabel(private val cat: String) {
    @Composable
    operator fun invoke() {
        Text(text = if (cat == "ALL") "All Categories" else cat)
    }
}
