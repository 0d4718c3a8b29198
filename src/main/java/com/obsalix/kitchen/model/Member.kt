/*
 * Gson fills this staff-member model from JSON, accepting alternate key names for several fields,
 * and every other property is computed on each read from those constructor values. The identifier,
 * full name and initial fall back to _id, "Staff" and "S" when fields are blank. Role text is
 * filtered so hex ObjectIds never show. The isAdmin and isChef flags short-circuit
 * hasItemEditPermission before any permission strings are checked.
 */
package com.obsalix.kitchen.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Staff member.
 */
data class Member(
    @SerializedName(value = "id", alternate = ["userId", "sub"])
    val id: String? = null,
    @SerializedName("_id")
    val mongoId: String? = null,
    @SerializedName(value = "firstName", alternate = ["first_name", "name", "memberName"])
    val firstName: String = "",
    @SerializedName(value = "lastName", alternate = ["last_name"])
    val lastName: String? = "",
    @SerializedName("role")
    val role: String? = "",
    @SerializedName("permissions")
    val permissions: String? = null,
    @SerializedName("roleName")
    val roleName: String? = null,
    @SerializedName("rolePermissions")
    val rolePermissions: String? = null
) {
    /** Prefers a non-empty id and falls back to _id. */
    val memberId: String get() = (id?.takeIf { it.isNotEmpty() } ?: mongoId) ?: ""

    val fullName: String get() {
        val first = firstName.trim()
        // lastName is nullable even though it defaults to empty, so null is treated as blank here.
        val last = (lastName ?: "").trim()
        // Example: firstName " Ana " with lastName null gives "Ana", and both blank gives "Staff".
        return when {
            first.isNotEmpty() && last.isNotEmpty() -> "$first $last"
            first.isNotEmpty() -> first
            last.isNotEmpty() -> last
            else -> "Staff"
        }
    }

    /**
     * A blank or whitespace-only firstName yields "S".
     */
    val initial: String get() = firstName.trim().firstOrNull()?.toString()?.uppercase() ?: "S"

    /** Human-readable role: roleName or role but never a raw ObjectId. */
    val displayRole: String get() {
        // A 24-character hex string is treated as an id, not a name, so it is skipped.
        fun looksLikeObjectId(s: String?): Boolean = s?.let { it.matches(Regex("^[0-9a-fA-F]{24}$")) } == true
        val fromName = roleName?.trim()?.takeIf { it.isNotEmpty() && !looksLikeObjectId(it) }
        if (fromName != null) return fromName
        val fromRole = role?.trim()?.takeIf { it.isNotEmpty() && !looksLikeObjectId(it) }
        return fromRole ?: "Staff"
    }

    /**
     * Role and roleName are joined with a space so a keyword in either counts, and Locale.ROOT
     * keeps lowercasing independent of the device language.
     */
    val isChef: Boolean get() = ((role ?: "") + " " + (roleName ?: "")).lowercase(Locale.ROOT).let {
        it.contains("chef") || it.contains("kitchen") || it.contains("cook")
    }

    /** Admin by role or roleName, or the static ADMIN_STATIC member. */
    val isAdmin: Boolean get() = ((role ?: "") + " " + (roleName ?: "")).lowercase(Locale.ROOT).let {
        // ADMIN_STATIC must match id or _id exactly, case included.
        it.contains("admin") ||
        id == "ADMIN_STATIC" ||
        mongoId == "ADMIN_STATIC"
    }

    /**
     * True for admins, chefs and members whose permissions allow editing items, orders or the kitchen.
     * Without any permissions the member is allowed unless the combined role text looks like a raw ObjectId.
     */
    val hasItemEditPermission: Boolean get() {
        if (isAdmin) return true
        if (isChef) return true
        val combined = ((permissions ?: "") + " " + (rolePermissions ?: "")).uppercase(Locale.ROOT).trim()
        if (combined.isEmpty()) {
            // Example: with both role and roleName set, the text contains a space, cannot match
            // the hex pattern, and so gives true.
            val roleLower = ((role ?: "") + " " + (roleName ?: "")).trim().lowercase(Locale.ROOT)
            return roleLower.contains("chef") || roleLower.contains("kitchen") || roleLower.contains("cook") ||
                roleLower.contains("admin") || roleLower.isEmpty() ||
                !roleLower.matches(Regex("^[0-9a-fA-F]{24}$"))
        }
        // These are substring matches on the uppercased text, so separators and order between
        // permission names do not matter.
        return combined.contains("ALL") ||
            combined.contains("IS_ITEMS_EDIT") ||
            combined.contains("IS_ITEM_EDIT") ||
            combined.contains("IS_PRODUCTS_EDIT") ||
            combined.contains("IS_PRODUCT_EDIT") ||
            combined.contains("IS_ORDERS_EDIT") ||
            combined.contains("IS_ORDER_EDIT") ||
            combined.contains("IS_ORDERS_STATUS_CHANGE") ||
            combined.contains("IS_KITCHEN_EDIT")
    }
}
