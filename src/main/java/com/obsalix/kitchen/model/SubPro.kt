package com.obsalix.kitchen.model

import com.google.gson.annotations.SerializedName

// ---------------------------------------------------------------------------
// SubPro - parsed representation of the `sub_pro` JSON blob on each order item
// ---------------------------------------------------------------------------

data class SubPro(
    @SerializedName("variety")
    val variety: Map<String, Any>? = null,

    @SerializedName("addons")
    val addons: List<Addon>? = null,

    @SerializedName("cookInstructions")
    val cookInstructions: List<String>? = null
) {
    /** Returns the first variety key/name, e.g. "Butter Chiken" */
    val varietyName: String?
        get() = variety?.keys?.firstOrNull()
}
