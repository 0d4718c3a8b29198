/*
 * Turns the backend's free-form order-type strings into fixed categories, each carrying a title,
 * icon and badge color for display. fromString trims and uppercases the input, then matches it
 * against known spellings. Null and anything unrecognised become OTHER.
 */
package com.obsalix.kitchen.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.DinnerDining
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

enum class OrderType(val title: String, val icon: ImageVector, val badgeColor: Color) {
    /**
     * Dine-in spellings land here too, so they show the title "Self Serve".
     */
    EAT_IN(
        title = "Self Serve",
        icon = Icons.Default.Restaurant,
        badgeColor = Color(0xFF3B82F6)
    ),
    TAKE_AWAY(
        title = "Take Away",
        icon = Icons.Default.ShoppingBag,
        badgeColor = Color(0xFFF59E0B)
    ),
    TABLE_ORDER(
        title = "Table Order",
        icon = Icons.Default.TableRestaurant,
        badgeColor = Color(0xFF8B5CF6)
    ),
    DELIVERY(
        title = "Delivery",
        icon = Icons.Default.DeliveryDining,
        badgeColor = Color(0xFF06B6D4)
    ),
    /**
     * Shares the ShoppingBag icon with TAKE_AWAY, so only the color and title tell them apart.
     */
    PICK_UP(
        title = "Pick Up",
        icon = Icons.Default.ShoppingBag,
        badgeColor = Color(0xFFF97316)
    ),
    OTHER(
        title = "Order",
        icon = Icons.Default.DinnerDining,
        badgeColor = Color(0xFF64748B)
    );

    companion object {
        fun fromString(type: String?): OrderType {
            // Only the ends are trimmed, so inner spacing must match exactly: " take away " gives
            // TAKE_AWAY, while "DINE_IN" or "take  away" gives OTHER.
            val normalized = type?.trim()?.uppercase() ?: return OTHER
            return when (normalized) {
                "TABLE ORDER", "TABLE" -> TABLE_ORDER
                "DINE IN", "EAT IN", "EATIN", "SELF SERVE", "SELF_SERVE", "SELFSERVE" -> EAT_IN
                "TAKE AWAY", "TAKEAWAY", "TAKE OUT", "TAKEOUT" -> TAKE_AWAY
                "DELIVERY" -> DELIVERY
                "PICK UP", "PICKUP" -> PICK_UP
                else -> OTHER
            }
        }
    }
}
