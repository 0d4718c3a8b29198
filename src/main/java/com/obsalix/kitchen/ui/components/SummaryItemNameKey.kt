package com.obsalix.kitchen.ui.components

import com.obsalix.kitchen.model.SummaryItem

// Lazy list items are keyed by their name.
internal val SummaryItemNameKey: (SummaryItem) -> Any = { it.name }
