/*
 * Holds one item's quantity totalled across orders; whole totals print without decimals, for
 * example 3.0 gives "3".
 */
package com.obsalix.kitchen.model

/**
 * Individual aggregated items across multiple orders
 */
data class SummaryItem(
    val name: String,
    val totalQuantity: Double,
    val associatedOrderNumbers: List<String> = emptyList()
) {
    val formattedQuantity: String
        get() = if (totalQuantity % 1.0 == 0.0) totalQuantity.toInt().toString() else String.format("%.1f", totalQuantity)
}
