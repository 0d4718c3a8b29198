package com.obsalix.kitchen.util

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.obsalix.kitchen.data.KdsPreferences
import com.obsalix.kitchen.model.Order
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends kitchen order tickets to an ESC/POS printer over USB, Bluetooth (SPP) or the network.
 * Every failure is turned into a message; nothing here throws to the caller.
 */
class KotPrintManager(context: Context, private val preferences: KdsPreferences) {

    companion object {
        private const val TAG = "KotPrintManager"
        private const val TYPE_BLUETOOTH = "BLUETOOTH_ESC_POS"
        private const val TYPE_NETWORK = "NETWORK_ESC_POS"
        private const val ACTION_USB_PERMISSION = "com.obsalix.kitchen.USB_PERMISSION"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val USB_TIMEOUT_MS = 5_000
        private const val USB_CHUNK_SIZE = 4_096
        // RFCOMM writes are buffered; closing at once can drop the tail of the ticket.
        private const val BT_DRAIN_MS = 300L
    }

    private val appContext: Context = context.applicationContext ?: context
    // Weak, so the view model holding this manager doesn't keep a destroyed activity alive.
    @Volatile
    private var activityRef: WeakReference<Activity>? = null

    /** The activity is used to build the USB permission request; null falls back to the app context. */
    fun setActivity(activity: Activity?) {
        activityRef = activity?.let { WeakReference(it) }
    }

    fun getAvailableUsbDevices(): List<UsbPrinterDeviceInfo> {
        val usbManager = appContext.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        return try {
            usbManager.deviceList.values.map { device ->
                val label = device.productName?.takeIf { it.isNotBlank() }
                    ?: device.manufacturerName?.takeIf { it.isNotBlank() }
                    ?: "USB %04X:%04X".format(device.vendorId, device.productId)
                UsbPrinterDeviceInfo(name = label, address = device.deviceName)
            }
        } catch (e: Exception) {
            Log.w(TAG, "USB scan failed: ${e.message}", e)
            emptyList()
        }
    }

    fun getAvailableBtDevices(): List<BtPrinterDeviceInfo> {
        val adapter = bluetoothAdapter() ?: return emptyList()
        return try {
            adapter.bondedDevices.orEmpty().map { device ->
                val label = device.name?.takeIf { it.isNotBlank() } ?: device.address
                BtPrinterDeviceInfo(name = label, address = device.address)
            }
        } catch (e: SecurityException) {
            // BLUETOOTH_CONNECT not granted (Android 12+).
            Log.w(TAG, "Bluetooth scan not permitted: ${e.message}")
            emptyList()
        }
    }

    /** Prints the order on the saved printer and reports (success, message) through onResult. */
    suspend fun printOrder(order: Order, onResult: ((Boolean, String) -> Unit)? = null) {
        val type = preferences.printerType
        val identifier = when (type) {
            TYPE_BLUETOOTH -> preferences.printerBtDevice
            TYPE_NETWORK -> preferences.printerIp
            else -> preferences.printerUsbDevice
        }
        val paperWidth = preferences.paperWidth
        val error = send(type, identifier, preferences.printerPort) { buildKotBytes(order, paperWidth) }
        onResult?.invoke(error == null, error ?: "KOT printed for ${order.displayNumber}")
    }

    /** Prints a short test ticket on the given printer, whether or not it is saved yet. */
    suspend fun printTestReceipt(type: String, identifier: String, port: Int): Pair<Boolean, String> {
        val paperWidth = preferences.paperWidth
        val error = send(type, identifier, port) { buildTestTicketBytes(type, identifier.trim(), port, paperWidth) }
        return (error == null) to (error ?: "Test print sent")
    }

    /** Builds and sends the ticket on the IO dispatcher. Returns null on success, else the failure message. */
    private suspend fun send(type: String, identifier: String, port: Int, bytes: () -> ByteArray): String? =
        withContext(Dispatchers.IO) {
            val target = identifier.trim()
            if (target.isEmpty()) return@withContext "No printer configured"
            try {
                when (type) {
                    TYPE_NETWORK -> sendNetwork(target, port, bytes())
                    TYPE_BLUETOOTH -> sendBluetooth(target, bytes())
                    else -> sendUsb(target, bytes())
                }
            } catch (e: Exception) {
                Log.w(TAG, "Print failed on $type $target: ${e.message}", e)
                "Print failed: ${e.message ?: e.javaClass.simpleName}"
            }
        }

    private fun sendNetwork(ip: String, port: Int, bytes: ByteArray): String? {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = CONNECT_TIMEOUT_MS
            socket.getOutputStream().apply {
                write(bytes)
                flush()
            }
        }
        return null
    }

    private fun sendBluetooth(address: String, bytes: ByteArray): String? {
        val adapter = bluetoothAdapter() ?: return "Bluetooth not available"
        val device = adapter.bondedDevices.orEmpty().firstOrNull { it.address.equals(address, ignoreCase = true) }
            ?: return "Printer not found"
        // Discovery slows the connection down; it needs BLUETOOTH_SCAN, so a refusal is ignored.
        try {
            adapter.cancelDiscovery()
        } catch (e: SecurityException) {
            Log.d(TAG, "cancelDiscovery not permitted")
        }
        device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
            socket.connect()
            socket.outputStream.apply {
                write(bytes)
                flush()
            }
            Thread.sleep(BT_DRAIN_MS)
        }
        return null
    }

    private fun sendUsb(deviceName: String, bytes: ByteArray): String? {
        val usbManager = appContext.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return "USB not available"
        val device = usbManager.deviceList.values.firstOrNull { it.deviceName == deviceName } ?: return "Printer not found"
        if (!usbManager.hasPermission(device)) {
            requestUsbPermission(usbManager, device)
            return "USB permission requested. Allow access, then print again"
        }
        val (usbInterface, endpoint) = findBulkOut(device) ?: return "Print failed: printer has no bulk OUT endpoint"
        val connection = usbManager.openDevice(device) ?: return "Print failed: could not open USB device"
        try {
            if (!connection.claimInterface(usbInterface, true)) return "Print failed: could not claim USB interface"
            try {
                var offset = 0
                while (offset < bytes.size) {
                    val length = minOf(USB_CHUNK_SIZE, bytes.size - offset)
                    val sent = connection.bulkTransfer(endpoint, bytes, offset, length, USB_TIMEOUT_MS)
                    if (sent <= 0) return "Print failed: USB transfer error"
                    offset += sent
                }
            } finally {
                connection.releaseInterface(usbInterface)
            }
        } finally {
            connection.close()
        }
        return null
    }

    private fun requestUsbPermission(usbManager: UsbManager, device: UsbDevice) {
        val requester: Context = activityRef?.get() ?: appContext
        // The package makes the intent explicit, which a mutable PendingIntent needs on Android 14+;
        // it must be mutable so the system can add the grant result.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(appContext.packageName)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        usbManager.requestPermission(device, PendingIntent.getBroadcast(requester, 0, intent, flags))
    }

    private fun findBulkOut(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            for (e in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(e)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.direction == UsbConstants.USB_DIR_OUT
                ) {
                    return usbInterface to endpoint
                }
            }
        }
        return null
    }

    private fun bluetoothAdapter(): BluetoothAdapter? =
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
}
