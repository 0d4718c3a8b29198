package com.obsalix.kitchen.data

import com.obsalix.kitchen.model.Order

// Moves a single line item one step forward: "preparing" becomes "ready",
// any other status becomes "served".
suspend fun advanceItemStatus(
    order: Order,
    repository: KdsRepository,
    itemId: String,
): Result<Order> {
    val current = order.orderItems.find { it.displayId == itemId }?.normalizedStatus
    // An unknown itemId or a null status also yields "served", and the update is still requested.
    val next = if (current == "preparing") "ready" else "served"
    return updateItemStatus(repository, order, itemId, next)
}
