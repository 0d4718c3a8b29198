/*
 * Tests KdsViewModel.applyFilterAndSearch on hand-built orders: which orders and items survive
 * kitchen routing and the unpaid, ready and served toggles. The view model comes from KdsTestBase
 * through launch. The filter helper fixes the all-orders filter and an empty search, so only the
 * kitchen and toggle arguments vary.
 */
package com.obsalix.kitchen.viewmodel

import com.obsalix.kitchen.KdsTestBase
import com.obsalix.kitchen.model.KdsProduct
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.model.OrderItem
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Test

/** KdsViewModel.applyFilterAndSearch: kitchen routing, unpaid, ready and served rules. */
class ViewModelFilterTest : KdsTestBase() {

    /**
     * Items default to preparing with no kitchen, and each item's name equals its id.
     */
    private fun item(id: String, status: String = "preparing", kitchen: String? = null, name: String = id) =
        OrderItem(id = id, name = name, status = status, kitchenId = kitchen)

    private fun order(id: String, type: String, vararg items: OrderItem, paid: Boolean = true, ready: Boolean = false) =
        Order(id = id, number = id, orderType = type, isPaid = paid, isReady = ready, orderItems = items.toList())

    private fun ids(orders: List<Order>) = orders.map { it.displayId }

    /**
     * The defaults keep everything: no kitchen selected, ready orders shown, served orders shown
     * and unpaid orders shown.
     */
    private fun filter(orders: List<Order>, kitchen: String = "", hideReady: Boolean = false, served: Boolean = true, unpaid: Boolean = true) =
        vm.applyFilterAndSearch(orders, OrderFilter.ALL, "", kitchen, hideReady, served, unpaid)

    @Test fun kitchenRoutingKeepsThatKitchensAndUnassignedItems() {
        // The saved kitchen is not among the fetched kitchens, so the selection falls back to all.
        launch("selected_kitchen_id" to "gone", "selected_kitchen_name" to "Gone")
        // The fallback to all kitchens arrives asynchronously after loading, so the test waits for
        // it before filtering.
        waitUntil { state.selectedKitchenName == "All Kitchens" }
        // Product p9, named Soup, belongs to the bar kitchen.
        vm._uiState.update { it.copy(products = listOf(KdsProduct(id = "p9", name = "Soup", kitchenId = "bar"))) }
        val mixed = order("a", "Delivery", item("hot1", kitchen = "hot"), item("bar1", kitchen = "bar"),
            item("free"), item("soup", name = "soup"))
        val barOnly = order("b", "Delivery", item("bar2", kitchen = "bar"))
        val shown = filter(listOf(mixed, barOnly), kitchen = "hot")
        // barOnly disappears because none of its items are left for the hot kitchen.
        assertEquals(listOf("a"), ids(shown))
        // Items for the hot kitchen and items with no kitchen stay, while bar1 is dropped. Item
        // soup has no kitchenId but matches product Soup by name apart from case, so it is dropped
        // too.
        assertEquals(listOf("hot1", "free"), shown[0].orderItems.map { it.displayId })
        // An empty kitchen and the method's default arguments both keep every order.
        assertEquals(listOf("a", "b"), ids(filter(listOf(mixed, barOnly))))
        assertEquals(listOf("a", "b"), ids(vm.applyFilterAndSearch(listOf(mixed, barOnly), OrderFilter.ALL, "")))
    }

    @Test fun unpaidReadyAndServedRules() {
        launch()
        val orders = listOf(
            order("selfUnpaid", "Self Serve", item("1"), paid = false),
            order("takeUnpaid", "Take Away", item("2"), paid = false),
            order("tableUnpaid", "Table Order", item("3"), paid = false),
            order("allReady", "Delivery", item("4", "ready")),
            order("flaggedReady", "Delivery", item("5"), ready = true),
            order("served", "Pick Up", item("6", "served"))
        )
        // Hiding unpaid orders drops the self-serve and take-away ones but keeps the unpaid table
        // order.
        assertEquals(listOf("tableUnpaid", "allReady", "flaggedReady", "served"), ids(filter(orders, unpaid = false)))
        // Hiding ready orders drops the order whose item is ready, the order flagged isReady, and
        // the served order as well.
        assertEquals(listOf("selfUnpaid", "takeUnpaid", "tableUnpaid"), ids(filter(orders, hideReady = true)))
        // Hiding served orders drops only the order whose item is served.
        assertEquals(listOf("selfUnpaid", "takeUnpaid", "tableUnpaid", "allReady", "flaggedReady"), ids(filter(orders, served = false)))
    }
}
