/*
 * Gson-mapped product that accepts alternate JSON keys for several fields; productId and
 * displayCategory derive a usable id and a readable category from them.
 */
package com.obsalix.kitchen.model

import com.google.gson.annotations.SerializedName

/**
 * inStock and isUpdating are the only var fields, so they can change after parsing.
 */
data class KdsProduct(
    @SerializedName("id") val id: String? = null,
    @SerializedName("_id") val mongoId: String? = null,
    @SerializedName("name") val name: String = "",
    /** May be a category name or a Mongo category id. */
    @SerializedName(value = "category", alternate = ["categoryName"]) val category: String? = "General",
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName(value = "image", alternate = ["imageUrl", "img"]) val image: String? = null,
    @SerializedName(value = "inStock", alternate = ["isAvailable", "available"])
    var inStock: Boolean = true,
    @SerializedName("kitchenId") val kitchenId: String? = null,
    @SerializedName("description") val description: String? = null,
    var isUpdating: Boolean = false
) {
    /**
     * An empty id falls back to mongoId, then to "".
     */
    val productId: String get() = id?.takeIf { it.isNotEmpty() } ?: mongoId ?: ""

    val displayCategory: String
        get() {
            val c = category?.trim().orEmpty()
            // Null, empty or whitespace-only categories become "General".
            if (c.isEmpty()) return "General"
            // A 24-character hex value, the shape of a Mongo ObjectId, is shown as "General"
            // instead of the raw id.
            if (c.matches(Regex("^[0-9a-fA-F]{24}$"))) return "General"
            return c
        }
}
