/*
 * Comparator object for ordering summary items by their total quantity.
 */
package com.obsalix.kitchen.data

import com.obsalix.kitchen.model.SummaryItem

// Highest total quantity first.
object SummaryItemQuantityComparator : Comparator<SummaryItem> {
    /**
     * Passing b before a makes larger totals sort earlier; equal totals compare as zero.
     */
    override fun compare(a: SummaryItem, b: SummaryItem): Int =
        compareValues(b.totalQuantity, a.totalQuantity)
}
