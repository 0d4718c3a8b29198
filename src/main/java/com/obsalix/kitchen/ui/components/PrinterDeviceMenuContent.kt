/*
 * Renders the entries of a Bluetooth printer dropdown inside a column: a "None" entry, a divider,
 * then one entry per available device. Every click writes the choice into the caller-owned
 * printerBtDevice state and closes the menu by clearing btDropdownExpanded.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obsalix.kitchen.util.BtPrinterDeviceInfo

internal class PrinterDeviceMenuContent(
    private val availableBtDevices: List<BtPrinterDeviceInfo>,
    private val printerBtDevice: MutableState<String>,
    private val btDropdownExpanded: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // First entry clears the selected printer device
        DropdownMenuItem(
            text = { Text("None") },
            onClick = remember {
                {
                    printerBtDevice.value = ""
                    btDropdownExpanded.value = false
                }
            },
        )
        HorizontalDivider()
        for (info in availableBtDevices) {
            // Keyed on info so the click lambda is rebuilt when a device entry changes; without
            // the key, a reused slot could keep an earlier device's address.
            val onClick = remember(info) {
                {
                    // Stores the device address rather than its display name, so the selection
                    // state always holds an address or the cleared value.
                    printerBtDevice.value = info.address
                    btDropdownExpanded.value = false
                }
            }
            DropdownMenuItem(
                text = { Text(info.name) },
                onClick = onClick,
            )
        }
    }
}
