/*
 * Robolectric tests for the data layer, using KdsPreferences over the app context's
 * SharedPreferences and a KdsRepository built on them. They check how orders are filtered and
 * sorted, how open items fold into a summary, and how the item-status helpers rewrite statuses and
 * recompute the order's ready and delivered flags. They also check that each helper PUTs the whole
 * order and turns an HTTP error into a failed Result, and that the settings fall back to defaults
 * or clamp out-of-range values.
 */
package com.obsalix.kitchen.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.model.OrderItem
import com.obsalix.kitchen.model.SummaryItem
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = KdsPreferences(context)
    private val repo = KdsRepository(prefs)

    /**
     * Items default to quantity 1, a name equal to the id, and isReadyToServe false.
     */
    private fun item(id: String, status: String?, qty: Double = 1.0, name: String = id, ready: Boolean = false) =
        OrderItem(id = id, name = name, quantity = qty, status = status, isReadyToServe = ready)

    /**
     * single throws if the id is missing or repeated, so each lookup also asserts that there is
     * exactly one such item.
     */
    private fun Order.item(id: String) = orderItems.single { it.id == id }

    @Test
    fun filterDropsInvalidAndUnpaidSelfServeTakeAwayAndSortsOldestFirst() {
        // Expected: the canceled order, the idle one (not in progress) and the paid table order
        // are dropped. The unpaid take-away is dropped unless the setting or the second argument
        // allows it. Sorting is oldest first: selfServe at 09:00+05:30 is 03:30Z, before takeAway
        // at 10:00Z and table at 10:05Z. Delivery, whose date does not parse, comes last.
        val table = Order(id = "table", orderType = "Table Order", createdAt = "2026-01-01T10:05:00Z")
        val delivery = Order(id = "delivery", orderType = "DELIVERY", createdAt = "not a date")
        val takeAway = Order(id = "takeAway", orderType = "Take Away", createdAt = "2026-01-01T10:00:00Z")
        val selfServe = Order(id = "selfServe", orderType = "Self Serve", isPaid = true, createdAt = "2026-01-01T09:00:00+05:30")
        val all = listOf(
            table, Order(id = "canceled", isCanceled = true), takeAway, selfServe,
            Order(id = "idle", inProgress = false), Order(id = "paidTable", orderType = "TABLE ORDER", isPaid = true), delivery
        )
        fun ids(list: List<Order>) = list.map { it.id }
        assertEquals(listOf("selfServe", "table", "delivery"), ids(repo.filterAndSortOrders(all)))
        // The reversed input gives the same result, so the order comes from the sort and not from
        // the input order.
        assertEquals(listOf("selfServe", "table", "delivery"), ids(repo.filterAndSortOrders(all.reversed())))
        assertEquals(listOf("selfServe", "takeAway", "table", "delivery"), ids(repo.filterAndSortOrders(all, true)))
        prefs.showUnpaidSelfServeTakeAway = true
        assertEquals(listOf("selfServe", "takeAway", "table", "delivery"), ids(repo.filterAndSortOrders(all)))
    }

    @Test
    fun summaryFoldsOpenItemsByTrimmedNameHighestTotalFirst() {
        // Open items are those still preparing, new or without status and not flagged ready. So
        // Burger (ready), Wrap (null status but ready) and Soup and Cake (served and cancelled)
        // are left out.
        val o12 = Order(
            number = "12", orderItems = listOf(
                item("a", "preparing", 2.0, " Fries "), item("b", "ready", 5.0, "Burger"),
                item("c", null, 1.0, "Fries"), item("d", "new", 1.0, "Tea"), item("e", null, 9.0, "Wrap", ready = true)
            )
        )
        val o15 = Order(
            number = "15", orderItems = listOf(
                item("f", "preparing", 1.0, "Fries"), item("g", "preparing", 1.0, "Cola"),
                item("h", "served", 3.0, "Soup"), item("i", "cancelled", 4.0, "Cake")
            )
        )
        // Fries folds " Fries " 2, Fries 1 and Fries 1 into 4, from #12 and #15. Tea and Cola tie
        // at 1, and Tea stays first because it was met first.
        assertEquals(
            listOf(
                SummaryItem("Fries", 4.0, listOf("#12", "#15")),
                SummaryItem("Tea", 1.0, listOf("#12")),
                SummaryItem("Cola", 1.0, listOf("#15"))
            ),
            repo.buildSummary(listOf(o12, o15))
        )
    }

    @Test
    fun markItemReadyTogglesItemAndComputesReadyFlag() = runTest {
        // Marking i1 (preparing) sets it to "ready" with isReadyToServe true. With both items
        // ready, the order's isReady becomes true.
        val order = Order(id = "o1", orderItems = listOf(item("i1", "preparing"), item("i2", "ready", ready = true)))
        markItemReady(order, repo, "i1").getOrThrow().let {
            assertEquals("ready", it.item("i1").status); assertEquals(true, it.item("i1").isReadyToServe)
            assertTrue(it.isReady)
        }
        // On an item already ready it toggles back to "preparing", and isReady is recomputed to
        // false even though the input had true.
        markItemReady(order.copy(isReady = true), repo, "i2").getOrThrow().let {
            assertEquals("preparing", it.item("i2").status); assertEquals(false, it.item("i2").isReadyToServe)
            assertFalse(it.isReady)
        }
        // An unknown item id changes no item. With every item served or delivered, isReady comes
        // out false despite the input.
        val served = Order(id = "o2", isReady = true, orderItems = listOf(item("s1", "served"), item("s2", "delivered")))
        assertFalse(markItemReady(served, repo, "none").getOrThrow().isReady)
    }

    @Test
    fun updateAndAdvanceItemStatusRecomputeOrderFlags() = runTest {
        val order = Order(id = "o1", orderItems = listOf(item("i1", "preparing"), item("i2", "served", ready = true)))
        // The status text is normalized, so " Ready" is stored as "ready". i2 is already served,
        // so the order is ready but not delivered.
        updateItemStatus(repo, order, "i1", " Ready").getOrThrow().let {
            assertEquals("ready", it.item("i1").status); assertEquals(true, it.item("i1").isReadyToServe)
            assertTrue(it.isReady); assertFalse(it.isDelivered)
        }
        // Serving i1 keeps isReadyToServe true. With every item served, isReady clears and
        // isDelivered is set.
        updateItemStatus(repo, order, "i1", "served").getOrThrow().let {
            assertEquals(true, it.item("i1").isReadyToServe); assertFalse(it.isReady); assertTrue(it.isDelivered)
        }
        val delivered = order.copy(isDelivered = true)
        // "cancelled" is stored as "canceled". With i2 served and i1 canceled, isReady is true and
        // the input's isDelivered stays true.
        updateItemStatus(repo, delivered, "i1", "cancelled").getOrThrow().let {
            assertEquals("canceled", it.item("i1").status); assertEquals(false, it.item("i1").isReadyToServe)
            assertTrue(it.isReady); assertTrue(it.isDelivered)
        }
        // Sending a served item back to preparing clears both isReady and isDelivered, even on an
        // order already delivered.
        updateItemStatus(repo, delivered, "i2", "preparing").getOrThrow().let {
            assertEquals(false, it.item("i2").isReadyToServe); assertFalse(it.isReady); assertFalse(it.isDelivered)
        }
        val mixed = Order(id = "o2", orderItems = listOf(item("p", "preparing"), item("r", "ready", ready = true)))
        // advance moves only the named item one step: preparing to ready, ready to served.
        assertEquals("ready", advanceItemStatus(mixed, repo, "p").getOrThrow().item("p").status)
        advanceItemStatus(mixed, repo, "r").getOrThrow().let {
            assertEquals("served", it.item("r").status); assertEquals("preparing", it.item("p").status)
        }
    }

    @Test
    fun markAllItemsReadyAndServedSkipFinishedItems() = runTest {
        val order = Order(
            id = "o1",
            orderItems = listOf(item("a", "preparing"), item("b", null), item("c", "Served"), item("d", " Cancelled"))
        )
        // Only a and b, preparing and no status, become "ready". Served and cancelled items keep
        // their status text exactly, odd case and space included, along with their isReadyToServe.
        markAllItemsReady(order, repo).getOrThrow().let {
            assertTrue(it.isReady)
            assertEquals(listOf("ready", "ready", "Served", " Cancelled"), it.orderItems.map { i -> i.status })
            assertEquals(listOf(true, true, false, false), it.orderItems.map { i -> i.isReadyToServe })
        }
        // Every item but the cancelled one becomes "served". With a canceled item present,
        // isDelivered stays false here.
        markAllItemsServed(order, repo).getOrThrow().let {
            assertEquals(listOf("served", "served", "served", " Cancelled"), it.orderItems.map { i -> i.status })
            assertEquals(true, it.item("a").isReadyToServe)
            assertFalse(it.isDelivered)
        }
        val open = Order(id = "o2", orderItems = listOf(item("a", "preparing"), item("b", "ready")))
        // Preparing and ready items all served give a delivered order. An order with no items
        // stays as its input flag says.
        assertTrue(markAllItemsServed(open, repo).getOrThrow().isDelivered)
        assertFalse(markAllItemsServed(Order(id = "o3"), repo).getOrThrow().isDelivered)
        assertTrue(markAllItemsServed(Order(id = "o3", isDelivered = true), repo).getOrThrow().isDelivered)
    }

    @Test
    fun withMerchantCodeEachUpdatePutsTheOrderAndReportsHttpErrors() = runTest {
        // The dispatcher echoes the body through a clone, so the recorded request keeps a readable
        // body for takeRequest.
        MockWebServer().use { server ->
            // Like a backend that stores the order as sent and answers with it; order "bad" gets a 500.
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path!!.endsWith("/bad")) MockResponse().setResponseCode(500)
                    else MockResponse().setBody(request.body.clone().readUtf8())
            }
            prefs.merchantCode = "DEMO01"
            // A loopback address is kept as given; serverUrlFallbacks shows only blank values and
            // "apps." hosts are changed.
            prefs.serverUrl = server.url("/").toString()
            val order = Order(id = "o-1", number = "7", orderItems = listOf(item("i1", "preparing"), item("i2", "ready")))
            val calls: List<suspend (Order) -> Result<Order>> = listOf(
                { markItemReady(it, repo, "i1") },
                { updateItemStatus(repo, it, "i1", "served") },
                { advanceItemStatus(it, repo, "i1") },
                { markAllItemsReady(it, repo) },
                { markAllItemsServed(it, repo) }
            )
            // For each helper, one successful PUT to /api/orders/<id>, with no query, whose body
            // decodes to the order returned. Then one call for id "bad" gives a failed Result
            // whose message contains "HTTP 500". Requests are taken in that order.
            calls.forEachIndexed { n, call ->
                val sent = call(order).getOrThrow()
                val request = server.takeRequest()
                assertEquals("PUT", request.method)
                assertEquals("/api/orders/o-1", request.path)
                assertEquals("call $n", sent, Gson().fromJson(request.body.readUtf8(), Order::class.java))
                val failed = call(order.copy(id = "bad"))
                assertTrue("call $n", failed.exceptionOrNull()?.message.orEmpty().contains("HTTP 500"))
                assertEquals("/api/orders/bad", server.takeRequest().path)
            }
        }
    }

    @Test
    fun serverUrlFallbacks() {
        // With nothing stored, the default is returned.
        assertEquals(KdsPreferences.DEFAULT_SERVER_URL, prefs.serverUrl)
        // Blank counts as unset.
        prefs.serverUrl = "  "
        assertEquals(KdsPreferences.DEFAULT_SERVER_URL, prefs.serverUrl)
        prefs.serverUrl = "http://127.0.0.1:8080"
        assertEquals("http://127.0.0.1:8080", prefs.serverUrl)
        assertEquals("http://127.0.0.1:8080", prefs.authBaseUrl)
        // An "apps." host is read back as "menuapi." for the menu API and "authapi." for auth,
        // while a loopback URL serves both as is.
        prefs.serverUrl = "https://apps.vendor.example"
        assertEquals("https://menuapi.vendor.example", prefs.serverUrl)
        assertEquals("https://authapi.vendor.example", prefs.authBaseUrl)
        // A raw value written straight to SharedPreferences is rewritten too, so the mapping
        // happens on read.
        context.getSharedPreferences("kitchen_kds_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "https://apps.other.example").commit()
        assertEquals("https://menuapi.other.example", prefs.serverUrl)
    }

    @Test
    fun otherPreferenceFallbacks() {
        assertEquals("USB_ESC_POS", prefs.printerType)
        listOf("NETWORK_ESC_POS", "BLUETOOTH_ESC_POS").forEach { prefs.printerType = it; assertEquals(it, prefs.printerType) }
        // Any value other than the three known types reads back as USB_ESC_POS.
        prefs.printerType = "LASER"
        assertEquals("USB_ESC_POS", prefs.printerType)

        assertEquals(KdsPreferences.DEFAULT_APK_UPDATE_URL, prefs.apkUpdateUrl)
        // Stored values are trimmed. A blank value, or this app-release.apk URL, reads back as the
        // default.
        prefs.apkUpdateUrl = " https://cdn.example/kds-2.apk "
        assertEquals("https://cdn.example/kds-2.apk", prefs.apkUpdateUrl)
        listOf(" ", "https://cdn.example/downloads/app-release.apk").forEach {
            prefs.apkUpdateUrl = it
            assertEquals(KdsPreferences.DEFAULT_APK_UPDATE_URL, prefs.apkUpdateUrl)
        }

        assertEquals(10, prefs.refreshIntervalSec)
        // Clamped to 3..60: 1 gives 3, 600 gives 60, and values inside the range are kept.
        mapOf(1 to 3, 3 to 3, 25 to 25, 60 to 60, 600 to 60).forEach { (given, kept) ->
            prefs.refreshIntervalSec = given
            assertEquals(kept, prefs.refreshIntervalSec)
        }

        assertEquals("", prefs.merchantCode)
        // Trimmed; blank gives the empty string.
        prefs.merchantCode = "  DEMO01 "
        assertEquals("DEMO01", prefs.merchantCode)
        prefs.merchantCode = "   "
        assertEquals("", prefs.merchantCode)
    }
}
