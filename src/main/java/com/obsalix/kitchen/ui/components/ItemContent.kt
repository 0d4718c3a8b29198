/*
 * Builds a lazy list item lambda that draws the summary item at each index as a card.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obsalix.kitchen.model.SummaryItem

internal fun ItemContent(items: List<SummaryItem>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    SummaryItemCard(item)
}
