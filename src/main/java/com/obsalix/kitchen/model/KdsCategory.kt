/*
 * Gson-mapped category whose identifier may arrive under "id" or "_id".
 */
package com.obsalix.kitchen.model

import com.google.gson.annotations.SerializedName

data class KdsCategory(
    @SerializedName("id") val id: String? = null,
    @SerializedName("_id") val mongoId: String? = null,
    @SerializedName("name") val name: String = ""
) {
    /**
     * An empty id defers to mongoId; both absent yield "".
     */
    val categoryId: String get() = id?.takeIf { it.isNotEmpty() } ?: mongoId ?: ""
}
