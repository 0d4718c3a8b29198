package com.obsalix.kitchen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** What goes wrong, driven through the view model: the app must say so and keep its data. */
class KdsErrorPathsTest : KdsTestBase() {

    /** An item tap while nobody is logged in, then [pin] typed for [first]. */
    private fun loginAfterTap(first: String, pin: String) {
        backend.withMembers()
        launch()
        waitUntil { state.members.size == 2 }
        vm.markItemReady("o101", "i1")
        waitText("Staff Login")
        vm.selectStaffMember(state.members.first { it.firstName == first })
        pin.forEach { vm.appendPinDigit("$it") }
    }

    @Test fun wrongPinShowsTheErrorAndClearsTheDigits() {
        loginAfterTap("Priya", "9999")
        waitText("Incorrect PIN. Please try again.")
        assertEquals("", state.enteredPin)
        assertEquals(null, state.loggedInMember)
        assertEquals(0, backend.calls("PUT", "/").size)
    }

    @Test fun memberWithoutEditPermissionIsDenied() {
        loginAfterTap("Sam", "1111")
        waitUntil { state.statusMessage == "Permission denied: Sam Lee does not have item edit permission" }
        assertEquals(1, backend.calls("POST", "/user/validate-member-names-pin").size)
        assertEquals(0, backend.calls("PUT", "/").size)
    }

    @Test fun failedStockChangeIsPutBack() {
        backend.failPatch = true
        launch()
        waitUntil { state.products.size == 4 }
        vm.toggleProductStock(state.products.first { it.name == "Chicken Wrap" })
        assertEquals(false, state.products.first { it.name == "Chicken Wrap" }.inStock)
        waitUntil { state.statusMessage == "Failed to update stock: Failed to update: HTTP 500" }
        assertEquals(true, state.products.first { it.name == "Chicken Wrap" }.inStock)
        assertTrue(state.updatingProductIds.isEmpty())
        assertEquals(1, backend.calls("PATCH", "/api/products/p1").size)
    }

    @Test fun failedOrderUpdateKeepsTheOrderAndShowsTheError() {
        backend.failPut = true
        launch()
        vm.markItemReady("o101", "i1")
        waitText("Update failed: HTTP 500")
        assertEquals("preparing", state.orders.first { it.displayId == "o101" }.orderItems[0].status)
        assertEquals(1, backend.calls("PUT", "/api/orders/o101").size)
    }
}
