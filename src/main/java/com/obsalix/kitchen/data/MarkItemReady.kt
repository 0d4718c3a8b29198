package com.obsalix.kitchen.data

import com.obsalix.kitchen.model.Order

/**
 * Toggles a single line item's ready state. The order's completion flag is
 * set when no item is still pending and not every item has already been
 * served; the updated order is posted to the API when a merchant code is
 * configured.
 */
suspend fun markItemReady(
    order: Order,
    repository: KdsRepository,
    itemId: String,
): Result<Order> {
    // An itemId that matches nothing leaves the items unchanged, but the completion flag is still
    // recomputed and, with a merchant code, posted.
    val updatedItems = order.orderItems.map { item ->
        if (item.displayId != itemId) {
            item
        } else {
            // The toggle follows isReady, not the status text, so a served item with isReady true
            // goes back to "preparing".
            val nextReady = !item.isReady
            item.copy(
                isReadyToServe = nextReady,
                status = if (nextReady) "ready" else "preparing",
            )
        }
    }
    val hasPendingItems = updatedItems.any {
        it.normalizedStatus !in setOf("ready", "served", "delivered", "canceled")
    }
    val allItemsServed = updatedItems.isNotEmpty() &&
        updatedItems.all {
            it.normalizedStatus == "served" || it.normalizedStatus == "delivered"
        }
    // Ready plus served items give true; all served gives false; an empty list gives true.
    val updatedOrder = order.copy(
        isReady = !hasPendingItems && !allItemsServed,
        orderItems = updatedItems,
    )

    if (repository.preferences.merchantCode.isBlank()) {
        return Result.success(updatedOrder)
    }

    return try {
        val response = RetrofitClient.getService(repository.preferences.serverUrl)
            .updateOrder(updatedOrder.displayId, updatedOrder)
        if (response.isSuccessful) {
            Result.success(updatedOrder)
        } else {
            Result.failure(Exception("Update failed: HTTP ${response.code()}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
