/*
 * Gson-mapped kitchen record; kitchenId picks which of its two id fields to use.
 */
package com.obsalix.kitchen.model

import com.google.gson.annotations.SerializedName

data class KdsKitchen(
    @SerializedName("id") val id: String? = null,
    @SerializedName("_id") val mongoId: String? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("notes") val notes: String = "",
    @SerializedName("userId") val userId: String = ""
) {
    /**
     * A blank id such as " " is also skipped, so mongoId wins.
     */
    val kitchenId: String get() = id?.takeIf { it.isNotBlank() } ?: mongoId ?: ""
}
