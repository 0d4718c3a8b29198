/*
 * Adapts a per-order content-type function to the index-based form by reading items[index] on each
 * call.
 */
package com.obsalix.kitchen.ui.screens

import com.obsalix.kitchen.model.Order

internal fun KdsOrderContentTypeLookup(
    items: List<Order>,
    contentType: (Order) -> Any?
): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
