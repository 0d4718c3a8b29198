package com.obsalix.kitchen.data

import com.obsalix.kitchen.model.Order

/**
 * Marks every line item that isn't cancelled as served. The order is flagged
 * delivered once all its items are served or delivered (otherwise it keeps
 * its previous delivered flag), and the updated order is posted to the API
 * when a merchant code is configured.
 */
suspend fun markAllItemsServed(
    order: Order,
    repository: KdsRepository,
): Result<Order> {
    val updatedItems = order.orderItems.map { item ->
        when (item.status?.trim()?.lowercase()) {
            "canceled", "cancelled" -> item
            else -> item.copy(status = "served", isReadyToServe = true)
        }
    }
    // An empty item list never counts as all served, so such an order is not flagged delivered
    // here.
    val allItemsServed = updatedItems.isNotEmpty() &&
        updatedItems.all {
            it.normalizedStatus == "served" || it.normalizedStatus == "delivered"
        }
    // The delivered flag can be set here but never cleared; an order already delivered stays
    // delivered.
    val updatedOrder = order.copy(
        isDelivered = allItemsServed || order.isDelivered,
        orderItems = updatedItems,
    )

    // Without a merchant code the result is returned with no network call.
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
