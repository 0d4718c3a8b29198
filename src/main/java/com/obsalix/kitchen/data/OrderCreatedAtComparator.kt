package com.obsalix.kitchen.data

import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.util.TimeUtils

// Oldest orders first; orders whose creation date can't be parsed go last.
object OrderCreatedAtComparator : Comparator<Order> {
    override fun compare(a: Order, b: Order): Int {
        // Unparseable dates become Long.MAX_VALUE so they sort last; two such orders compare
        // equal.
        val dateA = TimeUtils.parseDate(a.createdAt)?.time ?: Long.MAX_VALUE
        val dateB = TimeUtils.parseDate(b.createdAt)?.time ?: Long.MAX_VALUE
        return dateA.compareTo(dateB)
    }
}
