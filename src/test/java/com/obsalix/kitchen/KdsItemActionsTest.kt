package com.obsalix.kitchen

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** Item taps, all ready, all served and the staff PIN login in front of them. */
class KdsItemActionsTest : KdsTestBase() {

    /** The one PUT the app sent, for this order. */
    private fun put(orderId: String): Call {
        waitUntil { backend.calls("PUT", "/api/orders/").isNotEmpty() }
        return backend.calls("PUT", "/api/orders/").single().also { assertEquals("/api/orders/$orderId", it.path) }
    }
    private fun Call.item(id: String) = json["orderItems"].asJsonArray.map { it.asJsonObject }.first { it["_id"].asString == id }

    @Test fun tapInKitchenCumServiceAdvancesTheStatus() {
        launch()
        button("Garlic Naan").performClick()
        val item = put("o101").item("i2")
        assertEquals("served", item["status"].asString)
        waitGone("Garlic Naan")
    }

    @Test fun tapInOnlyKitchenTogglesReady() {
        launch("kds_purpose" to "Only Kitchen")
        button("Garlic Naan").performClick()
        val item = put("o101").item("i2")
        assertEquals("preparing", item["status"].asString)
        assertEquals(false, item["isReadyToServe"].asBoolean)
        waitUntil { runCatching { button("Garlic Naan").assert(hasText("PREPARING")) }.isSuccess }
    }

    @Test fun allItemsReady() {
        launch()
        compose.onAllNodesWithText("ALL ITEMS READY").assertCountEquals(2)[0].performClick()
        val sent = put("o101")
        assertEquals(listOf("ready", "ready"), sent.json["orderItems"].asJsonArray.map { it.asJsonObject["status"].asString })
        assertEquals(true, sent.json["isReady"].asBoolean)
        waitUntil { compose.onAllNodesWithText("ALL ITEMS READY").fetchSemanticsNodes().size == 1 }
    }

    @Test fun allServed() {
        launch()
        button("MARK ALL SERVED").performClick()
        val sent = put("o103")
        assertEquals(listOf("served", "served"), sent.json["orderItems"].asJsonArray.map { it.asJsonObject["status"].asString })
        assertEquals(true, sent.json["isDelivered"].asBoolean)
        waitGone("#103")
    }

    @Test fun staffPinLoginRunsTheWaitingAction() {
        backend.withMembers()
        launch()
        waitUntil { state.members.size == 2 }
        button("Butter Chicken").performClick()
        waitText("Staff Login")
        assertEquals(0, backend.calls("PUT", "/").size)
        button("Priya Nair", inDialog = true).performClick()
        "1234".forEach { button("$it", inDialog = true).performClick() }
        assertEquals("ready", put("o101").item("i1")["status"].asString)
        val pin = backend.calls("POST", "/user/validate-member-names-pin").single().json
        assertEquals("m1" to "1234", pin["_id"].asString to pin["mpin"].asString)
        waitGone("Staff Login")
        assertEquals("Priya Nair", state.loggedInMember?.fullName)
        assertEquals(TestBackend.TOKEN, prefs.getString("staff_token", ""))
    }
}
