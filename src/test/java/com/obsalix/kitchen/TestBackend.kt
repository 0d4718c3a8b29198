/*
 * Fakes the app's surroundings for Robolectric UI tests. TestBackend is a MockWebServer dispatcher
 * that serves orders, products, categories and members held as Gson JSON, and records each request
 * before routing it. Order-stream requests wait on a queue filled by push(); every other request
 * is answered under the backend's own lock, the same lock addNewOrder takes. KdsTestBase gives
 * each test a fresh backend, started and named in the kds.streamUrl property before launch()
 * writes the settings and starts MainActivity; @After tears it all down. TestPrinter is a loopback
 * socket that keeps one ticket per connection.
 */
package com.obsalix.kitchen

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obsalix.kitchen.viewmodel.KdsUiState
import com.obsalix.kitchen.viewmodel.KdsViewModel
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import kotlin.concurrent.thread
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.Config

/** One request the app made: method, path with query, Authorization header and body. */
data class Call(val method: String, val path: String, val auth: String?, val body: String) {
    /**
     * Parsed again on every read; it throws when the body is not a JSON object, for example the
     * empty body of a GET.
     */
    val json: JsonObject get() = JsonParser.parseString(body).asJsonObject
}

/**
 * The backend on a MockWebServer: menu API, PIN check, order stream and APK, served from data
 * held in memory as JSON. Every request is recorded in [calls].
 */
class TestBackend : Dispatcher() {
    val server = MockWebServer()
    /**
     * Trailing slash removed, so callers can append paths such as "/apps/kds.apk" without doubling
     * it.
     */
    val url: String get() = server.url("/").toString().trimEnd('/')
    /**
     * Appended to on MockWebServer's threads and read by the test thread, hence the copy-on-write
     * list.
     */
    val calls = CopyOnWriteArrayList<Call>()
    /**
     * Each fixture's "age" in minutes becomes an absolute createdAt and is removed. For example,
     * age 22 gives a time 22 minutes before this backend was built, which makes #101 the oldest
     * ticket.
     */
    val orders: JsonArray = arr(ORDERS).onEach { o ->
        val age = o.asJsonObject.remove("age").asLong
        o.asJsonObject.addProperty("createdAt", Instant.now().minusSeconds(age * 60).toString())
    }
    val products: JsonArray = arr(PRODUCTS)
    /** Empty unless a test turns staff login on with [withMembers]. */
    var members = JsonArray()
    /**
     * When set, a PUT of an order gets a 500 error instead of being stored.
     */
    var failPut = false
    /**
     * When set, a product PATCH gets a 500 error, sent after a 300 ms header delay.
     */
    var failPatch = false
    /**
     * Filled by push() on the test thread and taken by waiting stream requests, one event per
     * request.
     */
    private val events = LinkedBlockingQueue<String>()
    /**
     * Written by shutdown and read by the polling stream threads, so it is volatile.
     */
    @Volatile private var closed = false

    /**
     * The dispatcher is set before start, so the very first request is already routed here.
     */
    fun start() = apply { server.dispatcher = this; server.start() }
    fun withMembers() = apply { members = arr(MEMBERS) }
    /**
     * Matches on the recorded path, query included; a prefix of "/" selects every call of that
     * method.
     */
    fun calls(method: String, prefix: String) = calls.filter { it.method == method && it.path.startsWith(prefix) }
    /** A till adds order #107 (Pick Up, one Lime Soda). */
    fun addNewOrder() = synchronized(this) { orders.add(JsonParser.parseString(NEW_ORDER)) }

    /** Queues one stream event; a waiting stream request answers with it. */
    fun push(data: String) = events.put("event: put\ndata: $data\n\n")
    /**
     * Polls in 50 ms slices so it can notice closed. After shutdown a waiting stream request ends
     * with an empty body instead of blocking.
     */
    private fun nextEvent(): String {
        while (!closed) events.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        return ""
    }
    /**
     * Only raises the flag; it does not drain the event queue.
     */
    override fun shutdown() { closed = true }

    /**
     * The body is read once here, because reading consumes it. The recorded path gets the query
     * appended, for example "/api/products/p4?merchantCode=DEMO01".
     */
    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        val path = request.requestUrl!!.encodedPath
        calls += Call(request.method!!, path + (request.requestUrl!!.encodedQuery?.let { "?$it" } ?: ""),
            request.getHeader("Authorization"), body)
        // Stream requests such as "/orders/<id>.json" are answered outside the lock. Their wait
        // for an event would otherwise hold up every other request.
        if (path.matches(Regex("/orders/[^/]+\\.json"))) {
            return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(nextEvent())
        }
        // Holding the backend's monitor keeps PUT, PATCH and addNewOrder from changing the JSON
        // while another request serializes it.
        return synchronized(this) { answer(request, path, body) }
    }

    private fun answer(request: RecordedRequest, path: String, body: String): MockResponse {
        // Last path segment, for example "o101" from "/api/orders/o101".
        val id = path.substringAfterLast('/')
        return when {
            // Returns the whole array, served and new orders included.
            path == "/api/orders/recent" -> json(orders)
            // Replaces the stored order with the body exactly as sent. The id must match an
            // existing "_id"; otherwise indexOfFirst gives -1 and set throws.
            request.method == "PUT" && path.startsWith("/api/orders/") -> if (failPut) error() else {
                val stored = JsonParser.parseString(body).asJsonObject
                val i = orders.indexOfFirst { it.asJsonObject["_id"].asString == id }
                orders.set(i, stored)
                json(stored)
            }
            // failPatch is checked before the token, so a failing PATCH is a 500 whatever the
            // header. Otherwise a wrong token gets a 401, and a good one copies inStock into the
            // product in place, so later product lists show the change.
            request.method == "PATCH" && path.startsWith("/api/products/") -> when {
                // Answered late, so the optimistic change can be seen before it is put back.
                failPatch -> error().setHeadersDelay(300, TimeUnit.MILLISECONDS)
                request.getHeader("Authorization") != "Bearer $TOKEN" -> MockResponse().setResponseCode(401)
                else -> {
                    // first throws when no product has this id.
                    val p = products.map { it.asJsonObject }.first { it["_id"].asString == id }
                    p.add("inStock", JsonParser.parseString(body).asJsonObject["inStock"])
                    json(p)
                }
            }
            path == "/api/products" -> json(products)
            path == "/api/categories" -> json(arr(CATEGORIES))
            path == "/api/kitchens" -> json(arr("""[{"_id":"k1","name":"Hot Kitchen"}]"""))
            // Any path ending this way matches. The list is empty unless withMembers was called,
            // which leaves no member to choose.
            path.endsWith("/members/open") -> json(members)
            // Member ids are compared as JSON elements, then the PIN must equal PINS for that id.
            // For example, m1 with "1234" passes, while a wrong or missing mpin gets a 401. The
            // token is added to a deep copy, so members itself never carries it.
            path == "/user/validate-member-names-pin" -> {
                val req = JsonParser.parseString(body).asJsonObject
                val m = members.map { it.asJsonObject }.firstOrNull { it["_id"] == req["_id"] }
                if (m == null || PINS[m["_id"].asString] != req["mpin"]?.asString) MockResponse().setResponseCode(401)
                else json(JsonObject().apply { add("user", m.deepCopy().apply { addProperty("token", TOKEN) }) })
            }
            // Served as raw bytes from APK, with no content type set.
            path == "/apps/kds.apk" -> MockResponse().setBody(Buffer().write(APK))
            else -> MockResponse().setResponseCode(404)
        }
    }

    /**
     * Gson's toString yields JSON text, so arrays and objects can be passed straight in.
     */
    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())
    private fun error() = MockResponse().setResponseCode(500).setBody("""{"message":"boom"}""")

    companion object {
        const val TOKEN = "tok-123"
        // Each byte is its index mod 251, so a downloaded file can be compared byte for byte with
        // this array.
        val APK = ByteArray(40_000) { (it % 251).toByte() }
        // Keyed by member "_id", not by name.
        val PINS = mapOf("m1" to "1234", "m3" to "1111")
        // Parses a new array on each call, so each backend gets its own mutable copies of the
        // fixtures.
        fun arr(text: String): JsonArray = JsonParser.parseString(text).asJsonArray

        // Oldest first on screen. Shown by default: #101 (can be all ready), #103 (can be all
        // served), #106; #105 is all served, so hidden until "Show Served".
        const val ORDERS = """[
 {"_id":"o101","number":"101","orderType":"Self Serve","isPaid":true,"inProgress":true,"age":22,"notes":"Allergy: nuts",
  "orderItems":[{"_id":"i1","name":"Butter Chicken","quantity":2,"status":"preparing","isReadyToServe":false,
     "sub_pro":"{\"variety\":{\"Large\":40},\"cookInstructions\":[\"Less spicy\"]}"},
   {"_id":"i2","name":"Garlic Naan","quantity":3,"status":"ready","isReadyToServe":true}]},
 {"_id":"o103","number":"103","orderType":"Take Away","isPaid":true,"inProgress":true,"age":14,
  "orderItems":[{"_id":"i3","name":"Paneer Tikka","quantity":1,"status":"ready","isReadyToServe":true},
   {"_id":"i4","name":"Fries","quantity":2,"status":"served","isReadyToServe":true}]},
 {"_id":"o105","number":"105","orderType":"Table Order","isPaid":false,"inProgress":true,"tableNumber":"T7","age":8,
  "orderItems":[{"_id":"i5","name":"Masala Chai","quantity":2,"status":"served","isReadyToServe":true}]},
 {"_id":"o106","number":"106","orderType":"Delivery","isPaid":true,"inProgress":true,"age":6,
  "orderItems":[{"_id":"i6","name":"Lamb Biryani","quantity":1,"status":"preparing","isReadyToServe":false}]}]"""
        // Unlike ORDERS, it has no age, so it gets no createdAt, and its item has no
        // isReadyToServe.
        const val NEW_ORDER = """{"_id":"o107","number":"107","orderType":"Pick Up","isPaid":true,"inProgress":true,
  "orderItems":[{"_id":"i7","name":"Lime Soda","quantity":1,"status":"preparing"}]}"""
        const val PRODUCTS = """[
 {"_id":"p1","name":"Chicken Wrap","category":"c1","price":9.5,"inStock":true},
 {"_id":"p2","name":"Mutton Curry","category":"c1","price":16,"inStock":false},
 {"_id":"p3","name":"Onion Rings","category":"c2","price":4,"inStock":true},
 {"_id":"p4","name":"Iced Tea","category":"c3","price":3,"inStock":false}]"""
        // c3 (Drinks) holds only p4 (Iced Tea).
        const val CATEGORIES = """[{"_id":"c1","name":"Mains"},{"_id":"c2","name":"Sides"},{"_id":"c3","name":"Drinks"}]"""
        // m1 has an item-edit permission and m3 only a billing one; PINS gives each a PIN.
        const val MEMBERS = """[
 {"_id":"m1","firstName":"Priya","lastName":"Nair","role":"Chef","roleName":"Head Chef","permissions":"IS_ITEMS_EDIT"},
 {"_id":"m3","firstName":"Sam","lastName":"Lee","role":"Cashier","roleName":"Cashier","permissions":"IS_BILLING_VIEW"}]"""
    }
}

/** Shared set-up: a fresh backend, the settings written, MainActivity launched on a tablet screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
abstract class KdsTestBase {
    /**
     * An empty rule, because launch() starts the activity through ActivityScenario rather than
     * through the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance per test, so each test has its own server and data.
     */
    val backend = TestBackend()
    private var scenario: ActivityScenario<MainActivity>? = null
    val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("kitchen_kds_prefs", Context.MODE_PRIVATE)

    /**
     * The stream property is set before any launch, so the activity is pointed at this test's
     * server.
     */
    @Before fun startBackend() {
        forgetViewModelFactory()
        backend.start()
        System.setProperty("kds.streamUrl", backend.url)
    }

    /**
     * The activity is closed before the server, and the property and the factory are cleared so
     * the next test starts from nothing left over.
     */
    @After fun stopAll() {
        scenario?.close()
        backend.server.shutdown()
        System.clearProperty("kds.streamUrl")
        forgetViewModelFactory()
    }

    /** lifecycle keeps one factory, and with it the first test's Application, in a static field. */
    private fun forgetViewModelFactory() =
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)

    /** Writes the settings (plus [extra]) and launches the app; waits for the first tickets. */
    fun launch(vararg extra: Pair<String, Any>) {
        // The same base settings as KdsStart; extra pairs written after them can replace any of
        // these keys.
        val edit = prefs.edit().putString("server_url", backend.url).putString("merchant_code", "DEMO01")
            .putString("printer_type", "NETWORK_ESC_POS").putString("printer_ip", "127.0.0.1")
            .putString("apk_update_url", "${backend.url}/apps/kds.apk")
        // Int and Boolean values keep their types; every other value is stored as its string form.
        extra.forEach { (k, v) -> if (v is Int) edit.putInt(k, v) else if (v is Boolean) edit.putBoolean(k, v) else edit.putString(k, v.toString()) }
        // commit writes synchronously, so the settings are in place before the activity starts.
        edit.commit()
        // Grants BLUETOOTH_CONNECT through Robolectric's shadow, so any check for it passes.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The view model is taken on the main thread inside onActivity, from the activity's own
        // ViewModelProvider.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            vm = ViewModelProvider(it)[KdsViewModel::class.java]
        }
        // Up to 15 s for "#101", the oldest fixture order, to be on screen.
        waitUntil(15_000) { compose.onAllNodesWithText("#101").fetchSemanticsNodes().isNotEmpty() }
    }

    /** The activity's view model, taken once at launch. */
    lateinit var vm: KdsViewModel
    /**
     * Reads the current value each time rather than a copy taken at launch.
     */
    val state: KdsUiState get() = vm.uiState.value

    /** Runs the main looper (network results land there) until the condition holds. */
    fun waitUntil(millis: Long = 5_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis = millis) { compose.waitForIdle(); condition() }
    /**
     * With substring true, text containing the given text also matches.
     */
    fun waitText(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * True only once no node, merged tree, shows exactly this text.
     */
    fun waitGone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** A clickable node with this text (chips, item rows, buttons), optionally inside a dialog. */
    fun button(text: String, inDialog: Boolean = false) = compose.onNode(
        hasText(text) and hasClickAction() and (if (inDialog) hasAnyAncestor(isDialog()) else SemanticsMatcher("any") { true }))
    /**
     * Unlike button, any node with this text inside a dialog matches, clickable or not.
     */
    fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Records every MediaPlayer the app creates; the chime is the raw resource "newupdate". */
    fun recordPlayers(): List<MediaPlayer> {
        // Copy-on-write because the create listener may add to it while a test reads it.
        val players = CopyOnWriteArrayList<MediaPlayer>()
        // Registers the chime's resource URI with a 500 ms duration and no preparation delay, so
        // the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.obsalix.kitchen/${R.raw.newupdate}"),
            ShadowMediaPlayer.MediaInfo(500, 0))
        // Every player the app creates from now on is appended.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        return players
    }
    /**
     * True if any recorded player is in the STARTED state at the moment of the check.
     */
    fun playing(players: List<MediaPlayer>) = players.any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }
}

/** A network ESC/POS printer: a local socket that keeps every ticket it receives. */
class TestPrinter : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port; the socket is bound to loopback with a backlog of
     * 5.
     */
    private val socket = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    val port get() = socket.localPort
    val tickets = LinkedBlockingQueue<String>()
    init {
        // A daemon thread, so it never keeps the JVM alive. Each connection is read to end of
        // stream and stored as one ticket. After close, accept throws, the error is ignored and
        // the loop ends because the socket is closed.
        thread(isDaemon = true) {
            while (!socket.isClosed) try {
                socket.accept().use { tickets.put(it.getInputStream().readBytes().toString(Charsets.UTF_8)) }
            } catch (e: IOException) { }
        }
    }
    /**
     * Waits up to 5 s for the next ticket, in arrival order, and fails with an error otherwise.
     */
    fun next(): String = tickets.poll(5, TimeUnit.SECONDS) ?: error("no ticket printed")
    override fun close() = socket.close()
}
