/*
 * Adapts a per-item key function to the index-based key lazy lists need.
 */
package com.obsalix.kitchen.ui.components

import com.obsalix.kitchen.model.SummaryItem

internal fun ItemKeyProvider(
    key: (SummaryItem) -> Any,
    items: List<SummaryItem>
): (Int) -> Any = { index -> key(items[index]) }
