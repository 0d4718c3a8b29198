/*
 * Replaces the listed Bluetooth devices in UI state with a scan's result.
 */
package com.obsalix.kitchen.viewmodel

import com.obsalix.kitchen.util.BtPrinterDeviceInfo
import kotlinx.coroutines.flow.update

internal fun KdsViewModel.applyBtScanResult(devices: List<BtPrinterDeviceInfo>) {
    _uiState.update { it.copy(availableBtDevices = devices) }
}
