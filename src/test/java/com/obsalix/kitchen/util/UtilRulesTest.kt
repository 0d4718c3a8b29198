/*
 * Robolectric tests for the kitchen utilities: TimeUtils.parseDate, the KOT ticket bytes from
 * buildKotBytes, and KotPrintManager sending tickets over Bluetooth, USB and a network socket. One
 * shared order feeds both the layout checks and the print paths. Its long names, padded table
 * number, blank addon and empty cook instruction are chosen to force wrapping and trimming. The
 * printed helper turns ticket bytes back into text lines with their printed widths, so the layout
 * is checked as the paper would show it. Each printer test first sets up Robolectric shadows or a
 * loopback server, then reads back what the manager sent or the status pair it returned.
 */
package com.obsalix.kitchen.util

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import androidx.test.core.app.ApplicationProvider
import com.obsalix.kitchen.data.KdsPreferences
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.model.OrderItem
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val prefs = KdsPreferences(context)
    /**
     * KotPrintManager takes its printer settings from this prefs object, so the network test
     * configures printing by writing to prefs.
     */
    private val printer = KotPrintManager(context, prefs)

    /**
     * The item and note texts are longer than either paper width, so they must wrap. Quantities
     * 2.0 and 1.5 check how whole and fractional numbers print.
     */
    private val order = Order(
        id = "abc123", number = "KIOSK-2026-000001042", orderType = "table order", tableNumber = " 7 ",
        createdAt = "2026-03-01T12:00:00Z",
        notes = "Allergy: peanuts. Serve all dishes together please, the guest is in a hurry",
        orderItems = listOf(
            OrderItem(
                name = "Paneer Butter Masala with extra creamy gravy and garlic naan", quantity = 2.0,
                subProRaw = """{"variety":{"Half plate portion for two people":1},
                    "addons":[{"name":"Extra cheese topping on the side"},{"name":" "}],
                    "cookInstructions":["Less spicy, no onions or garlic at all please",""]}"""
            ),
            OrderItem(name = "Masala Chai", quantity = 1.5)
        )
    )

    /** The printed lines with the columns each takes: ESC/POS commands removed, double size counted twice. */
    private fun printed(bytes: ByteArray): List<Pair<String, Int>> {
        val lines = mutableListOf<Pair<String, Int>>()
        val text = StringBuilder()
        var double = false
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i].toInt() and 0xFF
            when {
                // ESC @ takes no argument, so it is two bytes and must be matched before the
                // generic three-byte rule below.
                b == 0x1B && bytes[i + 1].toInt() == 0x40 -> i += 2
                // Every other ESC or GS command is taken as three bytes. Only GS ! changes the
                // size, and any nonzero argument counts as double.
                b == 0x1B || b == 0x1D -> {
                    if (b == 0x1D && bytes[i + 1].toInt() == '!'.code) double = bytes[i + 2].toInt() != 0
                    i += 3
                }
                else -> {
                    if (b == '\n'.code) {
                        // The width uses the size in effect at the newline, so 16 characters under
                        // double size count as 32 columns.
                        lines += text.toString() to text.length * (if (double) 2 else 1)
                        text.clear()
                    } else text.append(b.toChar())
                    i++
                }
            }
        }
        // Ticket text must end with a newline; otherwise the trailing fragment would be missing
        // from the returned lines.
        assertEquals("", text.toString())
        return lines
    }

    @Test
    fun parseDateReadsIsoTimesAndGivesNullForTheRest() {
        assertEquals(Instant.parse("2026-12-17T10:15:30Z"), TimeUtils.parseDate("2026-12-17T10:15:30Z")!!.toInstant())
        // Surrounding spaces are trimmed and fractional seconds are kept.
        assertEquals(Instant.parse("2026-12-17T10:15:30.123Z"), TimeUtils.parseDate(" 2026-12-17T10:15:30.123Z ")!!.toInstant())
        // The offset is converted to UTC: 10:15:30+05:30 becomes 04:45:30Z.
        assertEquals(Instant.parse("2026-12-17T04:45:30Z"), TimeUtils.parseDate("2026-12-17T10:15:30+05:30")!!.toInstant())
        // Null, blank, non-date and out-of-range input all give null instead of throwing.
        listOf(null, "", "   ", "yesterday", "2026-13-45T99:00:00Z").forEach { assertNull("$it", TimeUtils.parseDate(it)) }
    }

    @Test
    fun kotTicketFitsThePaperAndHoldsTheOrder() {
        mapOf("58mm" to 32, "80mm" to 48).forEach { (paper, columns) ->
            val bytes = buildKotBytes(order, paper)
            val lines = printed(bytes)
            // The widest line must exactly fill the paper, 32 columns for 58mm and 48 for 80mm.
            // This checks both that nothing overflows and that wrapping uses the full width.
            assertEquals(paper, columns, lines.maxOf { it.second })
            // The blank addon and the empty cook instruction must not leave a line holding only
            // their marker.
            assertTrue(lines.none { it.first.trim() in setOf("+", "!") })
            // Every ticket ends with ESC d 4 (feed four lines) and GS V 1 (cut).
            assertArrayEquals(byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 1), bytes.copyOfRange(bytes.size - 6, bytes.size))
        }
        // Joining wrapped lines with spaces and collapsing runs of spaces lets a phrase split
        // across lines still match as one string.
        val text = printed(buildKotBytes(order, "80mm")).joinToString(" ") { it.first }.replace(Regex(" +"), " ")
        listOf(
            "#KIOSK-2026-000001042", "Table Order", "Table: 7",
            "2 x Paneer Butter Masala with extra creamy gravy and garlic naan",
            "- Half plate portion for two people", "+ Extra cheese topping on the side",
            "! Less spicy, no onions or garlic at all please", "1.5 x Masala Chai",
            "NOTE: Allergy: peanuts. Serve all dishes together please, the guest is in a hurry"
        ).forEach { assertTrue(it, text.contains(it)) }
    }

    @Test
    fun bluetoothPrintsOnlyToABondedDevice() = runTest {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC")
        // The only bonded device has an upper-case address.
        shadowOf(adapter).setBondedDevices(setOf(device))
        // The shadow hands out one socket, so the test can read what the printer received.
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())

        // An address that is not bonded is reported as not found.
        assertEquals(false to "Printer not found", printer.printTestReceipt("BLUETOOTH_ESC_POS", "00:11:22:33:44:55", 0))
        // The bonded address in lower case still succeeds, so address matching ignores case.
        assertEquals(true to "Test print sent", printer.printTestReceipt("BLUETOOTH_ESC_POS", "00:11:22:aa:bb:cc", 0))
        val sink = shadowOf(socket).outputStreamSink
        // The sink holds the bytes written to the shadow socket. All available bytes are read at
        // once and decoded with the default charset.
        val received = String(ByteArray(sink.available()).also { sink.read(it) })
        assertTrue(received, received.contains("Printer: Bluetooth"))
    }

    @Test
    fun usbListsDevicesAndAsksForPermissionBeforePrinting() = runTest {
        // Both devices share vendor 0x0416 and differ in product id and product name. A null name
        // exercises the fallback label.
        fun usb(name: String, product: Int, label: String?) = UsbDevice.Builder(
            name, 0x0416, product, 0, 0, 0, null, label, "1.0", arrayOf<UsbConfiguration>(), null,
            false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        val usbManager = shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)
        // The second argument is whether the app already has permission: the first device lacks it
        // and the second has it.
        usbManager.addOrUpdateUsbDevice(usb("/dev/bus/usb/001/002", 0x5011, "POS-80"), false)
        usbManager.addOrUpdateUsbDevice(usb("/dev/bus/usb/001/003", 0x5012, null), true)

        // A device without a product name is listed by its vendor and product ids in four-digit
        // hex, so 0x0416 and 0x5012 give USB 0416:5012. toSet ignores listing order.
        assertEquals(
            setOf(UsbPrinterDeviceInfo("POS-80", "/dev/bus/usb/001/002"), UsbPrinterDeviceInfo("USB 0416:5012", "/dev/bus/usb/001/003")),
            printer.getAvailableUsbDevices().toSet()
        )
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating anything when no
        // matching PendingIntent exists. This only probes for the one the manager registers.
        fun permissionIntent() = PendingIntent.getBroadcast(
            context, 0, Intent("com.obsalix.kitchen.USB_PERMISSION").setPackage(context.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
        )
        assertNull(permissionIntent())
        // The padded path is trimmed. Printing to a device without permission triggers a
        // permission request and reports failure.
        assertEquals(
            false to "USB permission requested. Allow access, then print again",
            printer.printTestReceipt("USB_ESC_POS", " /dev/bus/usb/001/002 ", 0)
        )
        // The failed attempt left a permission PendingIntent behind.
        assertNotNull(permissionIntent())
        assertEquals(false to "Printer not found", printer.printTestReceipt("USB_ESC_POS", "/dev/bus/usb/009/009", 0))
    }

    @Test
    fun printingWithoutAPrinterReportsIt() = runTest {
        // The assertion straight after printOrder relies on the callback having run before
        // printOrder returns.
        var result: Pair<Boolean, String>? = null
        printer.printOrder(order) { ok, message -> result = ok to message }
        assertEquals(false to "No printer configured", result)
        // A whitespace-only address counts as no printer, even for a network type with a port.
        assertEquals(false to "No printer configured", printer.printTestReceipt("NETWORK_ESC_POS", "  ", 9100))
    }

    @Test
    fun networkPrintSendsTheTicketToThePrinter() = runTest {
        // Port 0 picks a free port. The server listens on loopback only, with a backlog of one.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var received = ByteArray(0)
            // readBytes reads until the printer closes the connection, so received is complete
            // only after that close.
            val reader = thread { server.accept().use { received = it.getInputStream().readBytes() } }
            prefs.printerType = "NETWORK_ESC_POS"
            // The padded IP must be trimmed before connecting.
            prefs.printerIp = " 127.0.0.1 "
            prefs.printerPort = server.localPort
            prefs.paperWidth = "58mm"
            var result: Pair<Boolean, String>? = null
            printer.printOrder(order) { ok, message -> result = ok to message }
            // The five-second timeout keeps the test from hanging if the printer never connects or
            // closes. join also makes the reader's assignment to received visible here.
            reader.join(5_000)
            assertEquals(true to "KOT printed for #KIOSK-2026-000001042", result)
            // The socket must carry exactly the ticket built for the configured 58mm width, with
            // no extra bytes.
            assertArrayEquals(buildKotBytes(order, "58mm"), received)
        }
    }
}
