/*
 * Builds a lazy list block that adds one card per summary item, keyed by item name and sharing one
 * null content type.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import com.obsalix.kitchen.model.SummaryItem

/**
 * Item names must be unique here, because lazy list keys must not repeat.
 */
internal fun SummaryItemsListScope(
    summaryItems: List<SummaryItem>
): LazyListScope.() -> Unit = {
    items(
        count = summaryItems.size,
        key = ItemKeyProvider(SummaryItemNameKey, summaryItems),
        contentType = ItemContentTypeProvider(NullContentType, summaryItems),
        itemContent = ItemContent(summaryItems)
    )
}
