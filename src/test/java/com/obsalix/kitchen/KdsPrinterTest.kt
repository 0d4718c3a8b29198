package com.obsalix.kitchen

import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Kitchen order tickets to the network printer, and the printer settings' scans and test print. */
class KdsPrinterTest : KdsTestBase() {
    private val printer = TestPrinter()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun closePrinter() = printer.close()

    private fun bluetooth(address: String, name: String) {
        val device = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
    }

    @Test fun printKotSendsTheTicket() {
        launch("printer_port" to printer.port)
        compose.onAllNodesWithText("PRINT KOT")[0].performClick()
        val ticket = printer.next()
        listOf("#101", "Self Serve", "2 x Butter Chicken", "- Large", "! Less spicy", "3 x Garlic Naan", "NOTE: Allergy: nuts")
            .forEach { assertTrue("$it in\n$ticket", it in ticket) }
        waitText("KOT printed for #101")
    }

    @Test fun scanListsPrintersAndTestPrintReachesThePrinter() {
        bluetooth("00:11:22:33:44:55", "Kitchen BT")
        val usb = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 7, 1, 2, "Winbond", "Receipt USB", "1.0",
            emptyArray(), "SN1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "SN1" })
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usb, true)
        launch("printer_port" to printer.port)
        compose.onNodeWithContentDescription("Settings").performClick()
        button("KOT Print", inDialog = true).performClick()

        button("Bluetooth", inDialog = true).performClick()
        button("None", inDialog = true).performClick()
        compose.onNodeWithText("Kitchen BT").performClick()
        waitUntil { state.availableBtDevices.size == 1 }
        bluetooth("66:77:88:99:AA:BB", "Bar BT")
        button("Scan Bluetooth", inDialog = true).performClick()
        waitUntil { state.availableBtDevices.map { it.name } == listOf("Kitchen BT", "Bar BT") }
        button("Kitchen BT", inDialog = true).performClick()
        waitText("Bar BT")

        button("USB", inDialog = true).performClick()
        button("None", inDialog = true).performClick()
        waitText("Receipt USB")
        compose.onNodeWithText("Receipt USB").performClick()

        button("Network", inDialog = true).performClick()
        button("Test Print", inDialog = true).performClick()
        val ticket = printer.next()
        assertTrue(ticket, "TEST PRINT" in ticket && "Device: 127.0.0.1:${printer.port}" in ticket)
        waitText("Test print sent")
    }
}
