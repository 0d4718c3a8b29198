/*
 * Holds one kitchen order parsed with Gson, which accepts either an id or an _id key. It derives
 * display labels and a status bucket from the order flags, orderStatus and each item's
 * normalizedStatus. The getters recompute on every read, so changes to the mutable isReady,
 * isDelivered and orderItems show up at once. hasPreparing and allDelivered feed the preparing,
 * ready and delivered checks. A "rejected" orderStatus, trimmed and lowercased, counts as canceled
 * throughout.
 */
package com.obsalix.kitchen.model

import com.google.gson.annotations.SerializedName

data class Order(
    @SerializedName("id") val id: String? = null,
    @SerializedName("_id") val underscoreId: String? = null,
    @SerializedName("number") val number: String? = null,
    @SerializedName("orderType") val orderType: String? = null,
    @SerializedName("orderStatus") val orderStatus: String? = null,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("isPaid") val isPaid: Boolean = false,
    @SerializedName("isReady") var isReady: Boolean = false,
    @SerializedName("inProgress") val inProgress: Boolean = true,
    @SerializedName("isDelivered") var isDelivered: Boolean = false,
    @SerializedName("isCanceled") val isCanceled: Boolean = false,
    @SerializedName("orderItems") var orderItems: List<OrderItem> = emptyList(),
    @SerializedName("action") var action: String? = null,
    @SerializedName("tableNumber") val tableNumber: String? = null,
    @SerializedName("notes") val notes: String? = null
) {
    val displayId: String
        get() = id ?: underscoreId ?: ""

    /**
     * With no number and id "abc12345", this shows "#2345". With neither id set, it shows just
     * "#".
     */
    val displayNumber: String
        get() = if (!number.isNullOrBlank()) "#$number" else "#${displayId.takeLast(4)}"

    val typeEnum: OrderType
        get() = OrderType.fromString(orderType)

    /**
     * True if any item has a status outside ready, served, delivered and canceled, including an
     * unknown status. It is false for an empty list.
     */
    val hasPreparing: Boolean
        get() = orderItems.any { item ->
            val s = item.normalizedStatus
            s != "ready" && s != "served" && s != "delivered" && s != "canceled"
        }

    val allDelivered: Boolean
        get() = !orderItems.isEmpty() && orderItems.all { item ->
            val s = item.normalizedStatus
            s == "served" || s == "delivered"
        }

    val isOrderPreparing: Boolean
        get() {
            if (!hasPreparing || allDelivered || isDelivered || isCanceled) return false
            val os = orderStatus?.trim()?.lowercase()
            if (os == "rejected") return false
            return true
        }

    val isOrderReady: Boolean
        get() {
            // An order with no items and no flags set ends up here as ready, because hasPreparing
            // is false for an empty list.
            if (hasPreparing || allDelivered || isDelivered || isCanceled) return false
            val os = orderStatus?.trim()?.lowercase()
            if (os == "rejected") return false
            return true
        }

    val isOrderDelivered: Boolean
        get() {
            // A "completed" status counts as delivered even while items are still preparing,
            // unless the order is canceled or rejected.
            if (!(allDelivered || isDelivered || orderStatus?.trim()?.lowercase() == "completed")) return false
            if (isCanceled || orderStatus?.trim()?.lowercase() == "rejected") return false
            return true
        }

    val isOrderCanceled: Boolean
        get() = isCanceled || orderStatus?.trim()?.lowercase() == "rejected"

    val isAllItemsReady: Boolean
        get() = isOrderReady || isOrderDelivered

    val openItems: List<OrderItem>
        get() = orderItems.filter { it.isOpen }

    val canMarkAllReady: Boolean
        get() = hasPreparing && !isCanceled && !allDelivered && !isDelivered

    val canMarkAllServed: Boolean
        get() {
            if (hasPreparing || allDelivered || isDelivered || isCanceled) return false
            return orderItems.any { it.isReady } || isReady
        }

    val isValidActiveKitchenOrder: Boolean
        get() {
            if (isCanceled || orderStatus?.trim()?.lowercase() == "rejected") return false
            // The type is read as typeEnum reads it, so " table order" and "TABLE" still match.
            // Paid table orders are no longer shown in the kitchen
            if (typeEnum == OrderType.TABLE_ORDER && isPaid) return false
            // Past those filters, the order shows while inProgress or the order-level isReady flag
            // is set.
            return inProgress || isReady
        }
}
