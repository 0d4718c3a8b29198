package com.obsalix.kitchen.data

import com.obsalix.kitchen.model.ItemStatus
import com.obsalix.kitchen.model.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets the status of one item in the given order and recomputes the order's
 * ready/delivered flags from its items.
 *
 * When a merchant code is configured, the updated order is sent to the server.
 */
internal suspend fun updateItemStatus(
    repo: KdsRepository,
    order: Order,
    itemId: String,
    newStatus: String
): Result<Order> = withContext(Dispatchers.IO) {
    val normalized = ItemStatus.normalize(newStatus)
    // If no displayId matches, the items stay unchanged, yet the flags are still recomputed.
    val updatedItems = order.orderItems.map { item ->
        if (item.displayId == itemId) {
            item.copy(
                status = normalized,
                isReadyToServe = normalized == "ready" || normalized == "served"
            )
        } else {
            item
        }
    }

    // No item is still waiting to be prepared
    val noPending = updatedItems.none { i ->
        i.normalizedStatus != "ready" &&
        i.normalizedStatus != "served" &&
        i.normalizedStatus != "delivered" &&
        i.normalizedStatus != "canceled"
    }
    // Every item has reached the guest
    val allServed = updatedItems.isNotEmpty() && updatedItems.all { i ->
        i.normalizedStatus == "served" || i.normalizedStatus == "delivered"
    }

    // Example: items ready and served give isReady true and allServed false, so isDelivered keeps
    // its earlier value. Canceled items count as finished but not as served.
    val finalOrder = order.copy(
        isReady = noPending && !allServed,
        isDelivered = allServed || (noPending && order.isDelivered),
        orderItems = updatedItems
    )

    // Push the update only when a merchant code is configured
    val merchantCode = repo.preferences.merchantCode
    // A blank code keeps the change local and always reports success.
    if (merchantCode.isNotBlank()) {
        try {
            val api = RetrofitClient.getService(repo.preferences.serverUrl)
            val response = api.updateOrder(finalOrder.displayId, finalOrder)
            if (response.isSuccessful) {
                return@withContext Result.success(finalOrder)
            } else {
                return@withContext Result.failure(Exception("Update failed: HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            // Any exception becomes a failure, and the computed order is then not returned.
            return@withContext Result.failure(e)
        }
    }

    Result.success(finalOrder)
}
