/*
 * Drives the stock dialog as a logged-in chef holding the backend's token. It opens Stock, checks
 * that the stock and category chips narrow the list, marks a product in stock and checks the PATCH
 * the backend recorded, then resets the filters and searches. The expected lists follow
 * TestBackend.PRODUCTS, where Chicken Wrap and Onion Rings are in stock and Iced Tea is the only
 * Drinks product.
 */
package com.obsalix.kitchen

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

/** The stock dialog of a logged-in member: its filters and a stock change. */
class KdsStockTest : KdsTestBase() {
    private val all = listOf("Chicken Wrap", "Mutton Curry", "Onion Rings", "Iced Tea")

    /**
     * Checks all four products each time: names given must appear inside a dialog and the rest
     * must be gone. Each check is retried by waitUntil because the list changes only after
     * recomposition, and a call with no names expects an empty list.
     */
    private fun listed(vararg names: String) = all.forEach {
        if (it in names) waitUntil { runCatching { inDialog(it).assertExists() }.isSuccess }
        else waitUntil { runCatching { inDialog(it).assertDoesNotExist() }.isSuccess }
    }

    @Test fun filtersAndStockChange() {
        launch("staff_id" to "m1", "staff_name" to "Priya Nair", "staff_role" to "Chef", "staff_token" to TestBackend.TOKEN)
        compose.onNodeWithText("Stock", useUnmergedTree = true).performClick()
        waitText("Stock Status")
        listed(*all.toTypedArray())

        button("In Stock", inDialog = true).performClick()
        listed("Chicken Wrap", "Onion Rings")
        button("Out of Stock", inDialog = true).performClick()
        listed("Mutton Curry", "Iced Tea")
        button("Drinks", inDialog = true).performClick()
        listed("Iced Tea")

        // Out of Stock plus Drinks leaves only Iced Tea (p4), so this sends one PATCH for p4. Once
        // it is in stock it no longer matches the Out of Stock filter, which is why the list ends
        // up empty.
        button("Mark In Stock", inDialog = true).performClick()
        waitUntil { backend.calls("PATCH", "/").isNotEmpty() }
        val patch = backend.calls("PATCH", "/").single()
        assertEquals("/api/products/p4?merchantCode=DEMO01", patch.path)
        assertEquals("Bearer ${TestBackend.TOKEN}", patch.auth)
        assertEquals(true, patch.json["inStock"].asBoolean)
        listed()

        button("Reset Filters", inDialog = true).performClick()
        listed(*all.toTypedArray())
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("rings")
        listed("Onion Rings")
    }
}
