/*
 * Gson maps an add-on's name and price; missing keys stay null.
 */
package com.obsalix.kitchen.model

import com.google.gson.annotations.SerializedName

data class Addon(
    @SerializedName("name") val name: String? = null,
    @SerializedName("price") val price: Double? = null
)
