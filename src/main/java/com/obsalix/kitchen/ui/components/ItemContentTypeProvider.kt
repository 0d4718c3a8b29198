/*
 * Adapts a per-item content type function to the index-based form lazy lists take.
 */
package com.obsalix.kitchen.ui.components

import com.obsalix.kitchen.model.SummaryItem

internal fun ItemContentTypeProvider(
    contentType: (SummaryItem) -> Any?,
    items: List<SummaryItem>
): (Int) -> Any? = { index -> contentType(items[index]) }
