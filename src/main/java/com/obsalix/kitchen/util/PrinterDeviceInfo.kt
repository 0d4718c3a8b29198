package com.obsalix.kitchen.util

/**
 * An attached USB device offered as a printer. The address is UsbDevice.deviceName, which is the
 * identifier stored in the settings.
 */
data class UsbPrinterDeviceInfo(val name: String, val address: String)

/**
 * A bonded Bluetooth device offered as a printer. The address is the device's MAC address, which
 * is the identifier stored in the settings.
 */
data class BtPrinterDeviceInfo(val name: String, val address: String)
