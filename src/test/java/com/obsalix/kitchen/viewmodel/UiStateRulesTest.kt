/*
 * Tests the derived values of KdsUiState. These are stock filtering, the category list and stock
 * counts over a fixed product list, plus the rush count of old orders against a given clock time.
 * Each check builds a fresh state through the constructor and reads a computed property, so no
 * view model or timing is involved.
 */
package com.obsalix.kitchen.viewmodel

import com.obsalix.kitchen.model.KdsProduct
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.util.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Test

class UiStateRulesTest {
    private val products = listOf(
        KdsProduct(id = "1", name = "Paneer Tikka", category = "Starters", inStock = true),
        KdsProduct(id = "2", name = "Chicken Tikka", category = "Mains", inStock = false),
        KdsProduct(id = "3", name = "Veg Soup", category = " Starters ", inStock = true),
        KdsProduct(id = "4", name = "Lassi", category = "64b7f0c2e1a4d5f6a7b8c9d0", inStock = false),
        KdsProduct(id = "5", name = "Water", category = " ", inStock = true),
        KdsProduct(id = "6", name = "Ice Cream", category = "desserts", inStock = true)
    )

    /**
     * The defaults ALL, ALL and an empty query mean no filtering.
     */
    private fun ids(filter: String = "ALL", category: String = "ALL", query: String = "") =
        KdsUiState(products = products, stockFilter = filter, selectedStockCategory = category, stockSearchQuery = query)
            .filteredProducts.map { it.id }

    @Test
    fun stockFiltersCategoriesAndCounts() {
        assertEquals(listOf("1", "2", "3", "4", "5", "6"), ids())
        assertEquals(listOf("1", "3", "5", "6"), ids(filter = "IN_STOCK"))
        assertEquals(listOf("2", "4"), ids(filter = "OUT_OF_STOCK"))
        // Category matching trims and ignores case, so "starters" matches both Starters and "
        // Starters ".
        assertEquals(listOf("1", "3"), ids(category = "starters"))
        // The blank category and product 4's category are both grouped under General.
        assertEquals(listOf("4", "5"), ids(category = "GENERAL"))
        // The query is trimmed and matched case-insensitively anywhere in the name. The checks
        // below show that stock, category and query filters combine.
        assertEquals(listOf("1", "2"), ids(query = " TIKKA "))
        assertEquals(listOf("1"), ids(filter = "IN_STOCK", query = "tikka"))
        assertEquals(listOf("2"), ids(filter = "OUT_OF_STOCK", category = "mains", query = "chick"))
        assertEquals(emptyList<String>(), ids(category = "Mains", query = "soup"))

        val state = KdsUiState(products = products)
        // ALL comes first, then the display names sorted with upper case before lower case, so
        // desserts is last. " Starters " merges into Starters.
        assertEquals(listOf("ALL", "General", "Mains", "Starters", "desserts"), state.stockCategories)
        assertEquals(listOf("ALL"), KdsUiState().stockCategories)
        assertEquals(4, state.inStockCount)
        assertEquals(2, state.outOfStockCount)
    }

    @Test
    fun rushCountsOrdersTenMinutesOrOlder() {
        val now = TimeUtils.parseDate("2026-01-01T12:00:00Z")!!.time
        val orders = listOf(
            "2026-01-01T11:50:00Z", "2026-01-01T11:50:01Z", "2026-01-01T13:00:00+02:00",
            "2026-01-01T12:30:00Z", "garbage", null
        ).map { Order(createdAt = it) }
        // Only orders at least ten minutes old count. 11:50:00 is exactly ten minutes and counts,
        // while 11:50:01 does not. 13:00+02:00 is 11:00Z and counts, and 12:30Z lies in the
        // future. Unparsable and null times are skipped, giving 2.
        assertEquals(2, KdsUiState(orders = orders, currentTimeMillis = now).rushTicketsCount)
    }
}
