package com.obsalix.kitchen

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The order board: loading, the stream, filters, search, summary, toggles, refresh, messages. */
class KdsOrdersTest : KdsTestBase() {

    private fun shown(vararg numbers: String) = listOf("#101", "#103", "#105", "#106", "#107").forEach {
        if (it in numbers) waitText(it) else waitGone(it)
    }

    @Test fun ordersLoadAndShow() {
        launch()
        shown("#101", "#103", "#106")
        assertEquals(1, backend.calls("GET", "/api/orders/recent?merchantCode=DEMO01").size)
        button("Butter Chicken").assert(hasText("2x")).assert(hasText("PREPARING"))
        compose.onNodeWithText("Large").assertExists()
        compose.onNodeWithText("Less spicy").assertExists()
        compose.onNodeWithText("Note: Allergy: nuts").assertExists()
    }

    @Test fun streamEventReloadsAndNewOrderChimes() {
        val players = recordPlayers()
        launch()
        assertTrue(players.isEmpty())
        backend.addNewOrder()
        backend.push("""{"path":"/o107","data":{}}""")
        waitText("#107")
        waitUntil { playing(players) }
        assertEquals(2, backend.calls("GET", "/api/orders/recent").size)
    }

    @Test fun filterByType() {
        launch()
        button("Take Away").performClick()
        shown("#103")
        button("All Tickets").performClick()
        shown("#101", "#103", "#106")
    }

    @Test fun search() {
        launch()
        compose.onNode(hasSetTextAction()).performTextInput("biryani")
        shown("#106")
        assertEquals("biryani", state.searchQuery)
    }

    @Test fun summaryShowsOpenItemsAndCollapses() {
        launch()
        fun stat(value: String, label: String) = compose.onNode(hasText(value) and hasAnySibling(hasText(label))).assertExists()
        stat("4", "TOKENS / TABLE")
        stat("3", "ITEMS")
        stat("2", "RUSH TICKETS (>10m)")
        compose.onNode(hasText("Butter Chicken") and hasAnySibling(hasText("#101")) and hasAnySibling(hasAnyChild(hasText("2x")))).assertExists()
        compose.onNode(hasText("Lamb Biryani") and hasAnySibling(hasText("#106"))).assertExists()
        compose.onNode(hasText("Garlic Naan") and hasAnySibling(hasText("#101"))).assertDoesNotExist()

        compose.onNodeWithContentDescription("Collapse Summary").performClick()
        waitGone("ORDERS SUMMARY")
        compose.onNodeWithContentDescription("Expand Summary").performClick()
        waitText("ORDERS SUMMARY")
    }

    @Test fun showServedToggle() {
        launch()
        button("Show Served").performClick()
        shown("#101", "#103", "#105", "#106")
        button("Fries").assert(hasText("SERVED"))
        assertTrue(prefs.getBoolean("show_served_items", false))
    }

    @Test fun showReadyToggle() {
        launch("kds_purpose" to "Only Kitchen")
        button("Show Ready").performClick()
        waitText("Hide Ready")
        shown("#101", "#106")
        waitGone("Garlic Naan")
        assertTrue(prefs.getBoolean("hide_ready_items", false))
    }

    @Test fun refresh() {
        launch()
        backend.addNewOrder()
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitText("#107")
        assertEquals(2, backend.calls("GET", "/api/orders/recent").size)
    }

    @Test fun statusMessageShowsAsSnackbarAndIsCleared() {
        launch()
        vm._uiState.update { it.copy(statusMessage = "Printer is out of paper") }
        waitText("Printer is out of paper")
        waitUntil { state.statusMessage == null }
        waitGone("Printer is out of paper")
        assertFalse(state.isLoading)
    }
}
