/*
 * Plain JVM tests of the model rules. They cover how ItemStatus.normalize weighs a status string
 * against the ready flag, how Order derives its preparing, ready, delivered and canceled flags and
 * its mark-all buttons from item statuses, orderStatus and its own flags, and which orders stay on
 * the kitchen screen. They also cover the order-type spellings fromString accepts, and how Member
 * picks a display role and decides whether a member may edit items.
 */
package com.obsalix.kitchen.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {
    /**
     * A 24-character hex string, shaped like the ObjectId the role tests refer to.
     */
    private val hexId = "64b7f0c2e1a4d5f6a7b8c9d0"

    /**
     * Items carry only a status; the order's own flags and orderStatus come from the named
     * arguments.
     */
    private fun order(
        vararg statuses: String?, orderStatus: String? = null, isReady: Boolean = false,
        isDelivered: Boolean = false, isCanceled: Boolean = false
    ) = Order(
        id = "o1", orderStatus = orderStatus, isReady = isReady, isDelivered = isDelivered,
        isCanceled = isCanceled, orderItems = statuses.map { OrderItem(status = it) }
    )

    @Test
    fun normalizeLetsRecognizedStatusWinAndOtherwiseFollowsReadyFlag() {
        // Served, delivered and canceled win over the flag in any case or spacing, and both
        // "canceled" and "cancelled" are accepted. "ready" is READY even when the flag is false.
        assertEquals(ItemStatus.SERVED, ItemStatus.normalize(" Served ", false))
        assertEquals(ItemStatus.DELIVERED, ItemStatus.normalize("DELIVERED", true))
        assertEquals(ItemStatus.CANCELED, ItemStatus.normalize("canceled", true))
        assertEquals(ItemStatus.CANCELED, ItemStatus.normalize(" Cancelled", true))
        assertEquals(ItemStatus.READY, ItemStatus.normalize("ready", false))
        // An unrecognized or null status follows the flag: true gives READY, while false or null
        // gives PREPARING.
        assertEquals(ItemStatus.READY, ItemStatus.normalize("cooking", true))
        assertEquals(ItemStatus.READY, ItemStatus.normalize("preparing", true))
        assertEquals(ItemStatus.READY, ItemStatus.normalize(null, true))
        assertEquals(ItemStatus.PREPARING, ItemStatus.normalize("cooking", false))
        assertEquals(ItemStatus.PREPARING, ItemStatus.normalize(null, null))
    }

    @Test
    fun preparingReadyAndCanceledFlags() {
        // Any preparing item makes the order preparing and not ready.
        order("preparing", "ready").let {
            assertTrue(it.hasPreparing); assertTrue(it.isOrderPreparing); assertFalse(it.isOrderReady)
        }
        // Canceled items do not block readiness.
        order("ready", "canceled").let {
            assertFalse(it.hasPreparing); assertFalse(it.isOrderPreparing); assertTrue(it.isOrderReady)
        }
        // An order with no items counts as ready.
        assertTrue(order().isOrderReady)
        assertFalse(order("ready", isDelivered = true).isOrderReady)
        assertFalse(order("ready", isCanceled = true).isOrderReady)
        assertFalse(order("preparing", isCanceled = true).isOrderPreparing)
        // orderStatus " Rejected " (trimmed, any case) makes the order canceled and stops it
        // showing as preparing or ready; "completed" does not cancel it.
        order("preparing", orderStatus = " Rejected ").let {
            assertFalse(it.isOrderPreparing); assertTrue(it.isOrderCanceled)
        }
        assertFalse(order("ready", orderStatus = "rejected").isOrderReady)
        assertTrue(order("ready", isCanceled = true).isOrderCanceled)
        assertFalse(order("ready", orderStatus = "completed").isOrderCanceled)
    }

    @Test
    fun deliveredFlag() {
        // Delivered when every item is served or delivered, when orderStatus is completed, or when
        // isDelivered is set. A mix with a ready item is not delivered, and neither is an order
        // with no items.
        assertTrue(order("served", "delivered").isOrderDelivered)
        assertTrue(order("preparing", orderStatus = " Completed").isOrderDelivered)
        assertTrue(order("ready", isDelivered = true).isOrderDelivered)
        assertFalse(order("served", "ready").isOrderDelivered)
        assertFalse(order().isOrderDelivered)
        // Canceling or rejecting overrides every delivered signal.
        assertFalse(order("served", isCanceled = true).isOrderDelivered)
        assertFalse(order("served", orderStatus = "REJECTED").isOrderDelivered)
    }

    @Test
    fun markAllReadyAndServedAvailability() {
        // Mark-all-ready needs a preparing item on an order that is neither canceled nor
        // delivered. Mark-all-served is on for ready plus served items.
        order("preparing", "ready").let { assertTrue(it.canMarkAllReady); assertFalse(it.canMarkAllServed) }
        order("ready", "served").let { assertFalse(it.canMarkAllReady); assertTrue(it.canMarkAllServed) }
        assertFalse(order("preparing", isCanceled = true).canMarkAllReady)
        assertFalse(order("preparing", isDelivered = true).canMarkAllReady)
        // With only a canceled item, mark-all-served follows the isReady flag, yet an all-served
        // order with isReady set still has it off.
        assertTrue(order("canceled", isReady = true).canMarkAllServed)
        assertFalse(order("canceled").canMarkAllServed)
        assertFalse(order("served", isReady = true).canMarkAllServed)
        assertFalse(order("ready", isDelivered = true).canMarkAllServed)
        assertFalse(order("ready", isCanceled = true).canMarkAllServed)
    }

    @Test
    fun activeKitchenOrderHidesPaidTableOrdersCanceledAndFinished() {
        // Paid table orders are hidden, with the type matched trimmed and in any case, while
        // unpaid ones stay. Canceled and rejected orders are hidden, and an order not in progress
        // stays only if it is ready.
        assertFalse(Order(orderType = " table order", isPaid = true).isValidActiveKitchenOrder)
        assertTrue(Order(orderType = "TABLE ORDER", isPaid = false).isValidActiveKitchenOrder)
        assertTrue(Order(orderType = "Take Away", isPaid = true).isValidActiveKitchenOrder)
        assertFalse(Order(isCanceled = true).isValidActiveKitchenOrder)
        assertFalse(Order(orderStatus = " Rejected").isValidActiveKitchenOrder)
        assertFalse(Order(inProgress = false, isReady = false).isValidActiveKitchenOrder)
        assertTrue(Order(inProgress = false, isReady = true).isValidActiveKitchenOrder)
    }

    @Test
    fun orderTypeSpellings() {
        // Matching ignores case, edges and the space inside words, and SELF_SERVE maps to EAT_IN.
        // The underscore forms TAKE_AWAY, PICK_UP and TABLE_ORDER fall to OTHER, as do null, empty
        // and unknown text.
        mapOf(
            OrderType.TABLE_ORDER to listOf("TABLE ORDER", "table"),
            OrderType.EAT_IN to listOf("dine in", "Eat In", "EATIN", "self serve", "SELF_SERVE", "selfserve"),
            OrderType.TAKE_AWAY to listOf(" take away ", "TAKEAWAY", "Take Out", "takeout"),
            OrderType.DELIVERY to listOf("Delivery"),
            OrderType.PICK_UP to listOf("pick up", "PICKUP"),
            OrderType.OTHER to listOf(null, "", "TAKE_AWAY", "PICK_UP", "TABLE_ORDER", "drive thru")
        ).forEach { (type, spellings) ->
            spellings.forEach { assertEquals("$it", type, OrderType.fromString(it)) }
        }
    }

    @Test
    fun displayRoleNeverShowsObjectId() {
        // A trimmed roleName wins unless it is blank or ObjectId-shaped; then a trimmed role is
        // used; failing both, "Staff".
        assertEquals("Head Chef", Member(roleName = " Head Chef ", role = "Cook").displayRole)
        assertEquals("Waiter", Member(roleName = hexId, role = " Waiter").displayRole)
        assertEquals("Waiter", Member(roleName = " ", role = "Waiter").displayRole)
        assertEquals("Staff", Member(roleName = null, role = hexId).displayRole)
        assertEquals("Staff", Member(role = null).displayRole)
    }

    @Test
    fun itemEditPermission() {
        val viewOnly = "IS_ORDERS_VIEW,IS_REPORTS_VIEW"
        // Administrator, Sous Chef and Line Cook roles, and the id ADMIN_STATIC, get edit rights
        // even with view-only permissions.
        assertTrue(Member(role = "Administrator", permissions = viewOnly).hasItemEditPermission)
        assertTrue(Member(id = "ADMIN_STATIC", role = "x", permissions = viewOnly).hasItemEditPermission)
        assertTrue(Member(roleName = "Sous Chef", permissions = viewOnly).hasItemEditPermission)
        assertTrue(Member(role = "Line Cook", permissions = viewOnly).hasItemEditPermission)
        listOf(
            "ALL", "is_items_edit", "IS_ITEM_EDIT", "IS_PRODUCTS_EDIT", "IS_PRODUCT_EDIT", "IS_ORDERS_EDIT",
            "IS_ORDER_EDIT", "IS_ORDERS_STATUS_CHANGE", "IS_KITCHEN_EDIT"
        ).forEach {
            // Any listed token, in any case, anywhere in the permissions text grants edit, and
            // rolePermissions are checked too. A cashier with only view tokens is refused.
            assertTrue(it, Member(role = "Cashier", permissions = "IS_REPORTS_VIEW $it").hasItemEditPermission)
        }
        assertTrue(Member(role = "Cashier", rolePermissions = "IS_KITCHEN_EDIT").hasItemEditPermission)
        assertFalse(Member(role = "Cashier", permissions = viewOnly).hasItemEditPermission)
        // No permissions at all: allowed, unless the role is only a raw ObjectId.
        assertTrue(Member(role = "Waiter").hasItemEditPermission)
        assertTrue(Member(role = null).hasItemEditPermission)
        assertFalse(Member(role = hexId).hasItemEditPermission)
    }
}
