package com.obsalix.kitchen.data

import com.obsalix.kitchen.model.Order

/**
 * Marks every line item that isn't already ready, served, delivered or
 * cancelled as ready, sets the order's completion flag, and posts the
 * updated order to the API when a merchant code is configured.
 */
suspend fun markAllItemsReady(
    order: Order,
    repository: KdsRepository,
): Result<Order> {
    val updatedItems = order.orderItems.map { item ->
        val normalized = item.status?.trim()?.lowercase()
        when {
            normalized != null && normalized in setOf("ready", "served", "delivered", "canceled", "cancelled") -> item
            else -> item.copy(status = "ready", isReadyToServe = true)
        }
    }
    val updatedOrder = order.copy(
        isReady = true,
        orderItems = updatedItems,
    )

    // Without a merchant code the change stays local and no request is made.
    if (repository.preferences.merchantCode.isBlank()) {
        return Result.success(updatedOrder)
    }

    return try {
        val response = RetrofitClient.getService(repository.preferences.serverUrl)
            .updateOrder(updatedOrder.displayId, updatedOrder)
        // A non-2xx reply returns failure, so the caller never receives the updated order.
        if (response.isSuccessful) {
            Result.success(updatedOrder)
        } else {
            Result.failure(Exception("Update failed: HTTP ${response.code()}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
