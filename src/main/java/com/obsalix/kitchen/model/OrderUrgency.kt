/*
 * Grades an order's wait in minutes into three urgency levels, each with a label, colors and a
 * critical flag.
 */
package com.obsalix.kitchen.model

import androidx.compose.ui.graphics.Color

enum class OrderUrgency(
    val title: String,
    val color: Color,
    val containerColor: Color,
    val isCritical: Boolean
) {
    NORMAL(
        "Normal",
        Color(0xFF10B981),
        Color(0x1F10B981),
        false
    ),
    WARNING(
        "Warning",
        Color(0xFFF59E0B),
        Color(0x2FF59E0B),
        false
    ),
    CRITICAL(
        "Rush",
        Color(0xFFEF4444),
        Color(0x3FEF4444),
        true
    );

    companion object {
        /**
         * Under 5 is NORMAL, 5 to 9 is WARNING, and 10 and up is CRITICAL; for example 7 gives
         * WARNING, and negatives give NORMAL.
         */
        fun fromMinutes(minutes: Long): OrderUrgency {
            return when {
                minutes >= 10 -> CRITICAL
                minutes >= 5 -> WARNING
                else -> NORMAL
            }
        }
    }
}
