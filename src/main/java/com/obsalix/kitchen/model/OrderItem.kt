/*
 * Models one kitchen order item read by Gson and derives display values from it, falling back when
 * fields are missing. The sub_pro payload becomes a SubPro only on first access and is then
 * cached. Each status flag compares the string ItemStatus.normalize gives for status and
 * isReadyToServe, and that string is recomputed on every read.
 */
package com.obsalix.kitchen.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class OrderItem(
    @SerializedName("id")
    val id: String? = null,

    @SerializedName("_id")
    val underscoreId: String? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("quantity")
    val quantity: Double = 1.0,

    @SerializedName("status")
    var status: String? = null, // "preparing", "ready", "served", "delivered", "canceled"

    @SerializedName("isReadyToServe")
    val isReadyToServe: Boolean? = false,

    @SerializedName("kitchenId")
    val kitchenId: String? = null,

    @SerializedName("sub_pro")
    val subProRaw: Any? = null // Keep generic since it can be String or Map
) {
    /**
     * The last fallback is this instance's identity hash, so two copies of one item can show
     * different ids.
     */
    val displayId: String
        get() = id ?: underscoreId ?: System.identityHashCode(this).toString()

    val displayName: String
        get() = name ?: "Item"

    /**
     * Whole quantities drop the decimals (2.0 gives "2"); others keep one place in the default
     * locale (0.75 gives "0.8").
     */
    val formattedQuantity: String
        get() = if (quantity % 1.0 == 0.0) quantity.toInt().toString() else String.format("%.1f", quantity)

    /** Lazily parsed sub_pro object */
    @delegate:Transient
    val parsedSubPro: SubPro? by lazy {
        // sub_pro may arrive as a JSON string or as an object that Gson has read into a Map; blank
        // or unparsable input yields null instead of throwing.
        when (subProRaw) {
            is String -> {
                if (subProRaw.isBlank()) null
                else try {
                    Gson().fromJson(subProRaw, SubPro::class.java)
                } catch (e: Exception) {
                    null
                }
            }
            is Map<*, *> -> {
                try {
                    val json = Gson().toJson(subProRaw)
                    Gson().fromJson(json, SubPro::class.java)
                } catch (e: Exception) {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Translates various item status strings from the backend to a normalized internal status.
     */
    val normalizedStatus: String
        get() = ItemStatus.normalize(status, isReadyToServe)

    val isPreparing: Boolean get() = normalizedStatus == "preparing"
    val isReady: Boolean get() = normalizedStatus == "ready"
    val isServed: Boolean get() = normalizedStatus == "served"
    val isDelivered: Boolean get() = normalizedStatus == "delivered"
    val isCanceled: Boolean get() = normalizedStatus == "canceled"
    /**
     * Canceled items count as neither open nor done.
     */
    val isOpen: Boolean get() = isPreparing
    val isDoneOrDelivered: Boolean get() = isReady || isServed || isDelivered
}
