/*
 * Adapts a per-order key function to the index-based form by looking up items[index] on each call.
 */
package com.obsalix.kitchen.ui.screens

import com.obsalix.kitchen.model.Order

internal fun KdsOrderKeyLookup(
    items: List<Order>,
    key: (Order) -> Any
): (Int) -> Any {
    return { index -> key(items[index]) }
}
