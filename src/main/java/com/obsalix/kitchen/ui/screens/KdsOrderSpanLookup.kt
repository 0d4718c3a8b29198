/*
 * Adapts a per-order span function to the index-based form and passes the scope through as span's
 * receiver. Kotlin accepts this two-argument type wherever LazyGridItemSpanScope.(Int) ->
 * GridItemSpan is expected.
 */
package com.obsalix.kitchen.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.obsalix.kitchen.model.Order

internal fun KdsOrderSpanLookup(
    items: List<Order>,
    span: LazyGridItemSpanScope.(Order) -> GridItemSpan
): (LazyGridItemSpanScope, Int) -> GridItemSpan {
    return { scope, index -> span(scope, items[index]) }
}
