/*
 * Replaces the listed USB printer devices in UI state with a scan's result.
 */
package com.obsalix.kitchen.viewmodel

import com.obsalix.kitchen.util.UsbPrinterDeviceInfo
import kotlinx.coroutines.flow.update

internal fun KdsViewModel.applyUsbScanResult(devices: List<UsbPrinterDeviceInfo>) {
    _uiState.update { it.copy(availableUsbDevices = devices) }
}
