/*
 * Draws the settings body: a tab bar built from every SettingsTab entry, a scrolling body for the
 * general, KOT print and updates tabs, and Reset, Cancel and Save buttons. Each edited value
 * arrives as a value and setter pair. The pair is wrapped in a remembered state object so
 * SaveSettingsAction and the reset buttons read and write the caller's current values. Fields
 * inside the tabs call the setters directly on every change. Only the dropdown open flags and the
 * last server test result are held locally.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obsalix.kitchen.data.KdsPurpose
import com.obsalix.kitchen.model.KdsKitchen
import com.obsalix.kitchen.util.BtPrinterDeviceInfo
import com.obsalix.kitchen.util.KdsLanguage
import com.obsalix.kitchen.util.KdsStrings
import com.obsalix.kitchen.util.UsbPrinterDeviceInfo

/**
 * Body of the settings dialog. Every edit value is owned by SettingsDialog and arrives here as a
 * value plus a setter; nothing is stored until Save is pressed.
 */
@Composable
internal fun SettingsDialogContent(
    currentVersionName: String,
    currentVersionCode: Int,
    selectedTab: SettingsTab, setSelectedTab: (SettingsTab) -> Unit,
    kitchens: List<KdsKitchen>,
    onTestPrintKot: (String, String, Int) -> Unit,
    isDownloadingApk: Boolean,
    onUpgradeApk: (String) -> Unit,
    merchantCode: String, setMerchantCode: (String) -> Unit,
    serverUrl: String, setServerUrl: (String) -> Unit,
    selectedKitchenName: String, setSelectedKitchenName: (String) -> Unit,
    setSelectedKitchenId: (String) -> Unit,
    kdsPurpose: String, setKdsPurpose: (String) -> Unit,
    language: KdsLanguage, setLanguage: (KdsLanguage) -> Unit,
    soundEnabled: Boolean, setSoundEnabled: (Boolean) -> Unit,
    hapticsEnabled: Boolean, setHapticsEnabled: (Boolean) -> Unit,
    keepScreenOn: Boolean, setKeepScreenOn: (Boolean) -> Unit,
    isDarkTheme: Boolean, setIsDarkTheme: (Boolean) -> Unit,
    showUnpaidSelfServeTakeAway: Boolean, setShowUnpaidSelfServeTakeAway: (Boolean) -> Unit,
    onScanUsbPrinters: () -> Unit,
    onScanBtPrinters: () -> Unit,
    printerType: String, setPrinterType: (String) -> Unit,
    availableUsbDevices: List<UsbPrinterDeviceInfo>,
    printerUsbDevice: String, setPrinterUsbDevice: (String) -> Unit,
    availableBtDevices: List<BtPrinterDeviceInfo>,
    printerBtDevice: String, setPrinterBtDevice: (String) -> Unit,
    printerIp: String, setPrinterIp: (String) -> Unit,
    printerPort: Int, setPrinterPort: (Int) -> Unit,
    paperWidth: String, setPaperWidth: (String) -> Unit,
    autoPrintKot: Boolean, setAutoPrintKot: (Boolean) -> Unit,
    apkUpdateUrl: String, setApkUpdateUrl: (String) -> Unit,
    apkDownloadProgress: Int,
    showResetConfirmDialog: Boolean, setShowResetConfirmDialog: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onSave: (String, String, Boolean, Boolean, Boolean, Boolean, Int, KdsLanguage, String, String, String, String, Int, Boolean, String, String, String, String, String, Boolean) -> Unit,
    refreshInterval: Int,
    selectedKitchenId: String,
    onTestChime: () -> Unit,
    onTestBaseApi: (String, String, (Boolean, String) -> Unit) -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // Built from the language being edited, so the dialog follows the choice before it is saved.
    val strings = KdsStrings(language)

    // Stable state objects over the value + setter pairs, for SaveSettingsAction and the reset
    // buttons, which take MutableState / MutableIntState.
    val merchantCodeState = rememberBridge(merchantCode, setMerchantCode)
    val serverUrlState = rememberBridge(serverUrl, setServerUrl)
    val soundEnabledState = rememberBridge(soundEnabled, setSoundEnabled)
    val hapticsEnabledState = rememberBridge(hapticsEnabled, setHapticsEnabled)
    val keepScreenOnState = rememberBridge(keepScreenOn, setKeepScreenOn)
    val isDarkThemeState = rememberBridge(isDarkTheme, setIsDarkTheme)
    val refreshIntervalState = rememberIntBridge(refreshInterval) { }  // no setter is passed in
    val languageState = rememberBridge(language, setLanguage)
    val printerTypeState = rememberBridge(printerType, setPrinterType)
    val printerUsbDeviceState = rememberBridge(printerUsbDevice, setPrinterUsbDevice)
    val printerBtDeviceState = rememberBridge(printerBtDevice, setPrinterBtDevice)
    val printerIpState = rememberBridge(printerIp, setPrinterIp)
    val printerPortState = rememberIntBridge(printerPort, setPrinterPort)
    val autoPrintKotState = rememberBridge(autoPrintKot, setAutoPrintKot)
    val paperWidthState = rememberBridge(paperWidth, setPaperWidth)
    val apkUpdateUrlState = rememberBridge(apkUpdateUrl, setApkUpdateUrl)
    // The kitchen menu writes the id through this bridge, which forwards it to
    // setSelectedKitchenId.
    val selectedKitchenIdState = rememberBridge(selectedKitchenId, setSelectedKitchenId)
    val selectedKitchenNameState = rememberBridge(selectedKitchenName, setSelectedKitchenName)
    val kdsPurposeState = rememberBridge(kdsPurpose, setKdsPurpose)
    val showUnpaidState = rememberBridge(showUnpaidSelfServeTakeAway, setShowUnpaidSelfServeTakeAway)
    // Passed to the reset buttons so they can close the confirmation dialog through the caller's
    // setter.
    val showResetState = rememberBridge(showResetConfirmDialog, setShowResetConfirmDialog)

    // Result of the last server test: success flag and message.
    var apiTestResult by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Open flags for the four dropdowns live here rather than in the caller, so they reset to
    // closed whenever this composable leaves composition.
    val kitchenExpanded = remember { mutableStateOf(false) }
    val languageExpanded = remember { mutableStateOf(false) }
    val usbExpanded = remember { mutableStateOf(false) }
    val btExpanded = remember { mutableStateOf(false) }

    // fillMaxSize, with the tab body weighted 1, keeps the bottom action row pinned while only the
    // body scrolls.
    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        // ── Header ──────────────────────────────────────────────
        Text(strings.settings, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // selectedTabIndex uses the enum ordinal, which matches the position in entries that the
        // tabs are drawn from.
        TabRow(selectedTabIndex = selectedTab.ordinal) {
            SettingsTab.entries.forEach { tab ->
                Tab(
                    selected = tab == selectedTab,
                    onClick = { setSelectedTab(tab) },
                    text = { Text(tab.title) },
                    icon = { Icon(tab.icon, contentDescription = null) }
                )
            }
        }

        // ── Tab body: keyed on the tab so each tab has its own scroll position ──
        key(selectedTab) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                when (selectedTab) {
                    SettingsTab.GENERAL -> {
                        // Each text field writes straight to the caller's setter on every
                        // keystroke.
                        SingleLineField("Merchant Code", merchantCode, setMerchantCode)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            SingleLineField(strings.baseApi, serverUrl, setServerUrl, Modifier.weight(1f))
                            // The old result is cleared first, so no stale message shows while the
                            // test runs. The callback later stores (ok, message), shown green on
                            // success and in the error color otherwise. The test uses the URL and
                            // merchant code as currently typed, even if not yet saved.
                            OutlinedButton(onClick = {
                                apiTestResult = null
                                onTestBaseApi(serverUrl, merchantCode) { ok, msg -> apiTestResult = ok to msg }
                            }) { Text("Test") }
                        }
                        apiTestResult?.let { (ok, msg) -> Text(msg, color = if (ok) SuccessGreen else cs.error) }
                        // A fixed "All Kitchens" entry comes before the loaded kitchens, so it
                        // appears even when kitchens is empty. Choosing an entry writes its id
                        // through the bridge and its name through setSelectedKitchenName, then
                        // closes the menu.
                        DropdownField("Kitchen", selectedKitchenName, kitchenExpanded) {
                            (listOf("" to "All Kitchens") + kitchens.map { it.kitchenId to it.name }).forEach { (id, name) ->
                                DropdownMenuItem(text = { Text(name) }, onClick = {
                                    selectedKitchenIdState.value = id
                                    setSelectedKitchenName(name)
                                    kitchenExpanded.value = false
                                })
                            }
                        }
                        val purposes = listOf(KdsPurpose.KITCHEN_CUM_SERVICE, KdsPurpose.ONLY_KITCHEN)
                        // Each purpose constant serves as both the stored value and the shown
                        // text.
                        ChoiceRow("KDS Purpose", purposes.map { it to it }, kdsPurpose, setKdsPurpose)
                        // Picking a language updates the caller's value. The strings object above
                        // is rebuilt from it on the next recomposition, so labels switch at once.
                        DropdownField("Language", language.displayName, languageExpanded) {
                            KdsLanguage.entries.forEach { lang ->
                                DropdownMenuItem(text = { Text(lang.displayName) }, onClick = {
                                    setLanguage(lang)
                                    languageExpanded.value = false
                                })
                            }
                        }
                        SwitchRow("Sound", soundEnabled, setSoundEnabled)
                        SwitchRow("Haptics", hapticsEnabled, setHapticsEnabled)
                        SwitchRow("Keep screen on", keepScreenOn, setKeepScreenOn)
                        SwitchRow("Dark theme", isDarkTheme, setIsDarkTheme)
                        SwitchRow("Show unpaid self-serve and take-away", showUnpaidSelfServeTakeAway, setShowUnpaidSelfServeTakeAway)
                        OutlinedButton(onClick = onTestChime) { Text("Test Chime") }
                    }

                    SettingsTab.KOT_PRINT -> {
                        // These are (stored value, shown label) pairs; printerType is compared
                        // against the stored values.
                        val types = listOf("USB_ESC_POS" to "USB", "BLUETOOTH_ESC_POS" to "Bluetooth", "NETWORK_ESC_POS" to "Network")
                        ChoiceRow("Printer Type", types, printerType, setPrinterType)
                        // Any type other than Bluetooth or network, including an unrecognised one,
                        // falls through to the USB controls.
                        when (printerType) {
                            "BLUETOOTH_ESC_POS" -> {
                                // The shown text prefers the scanned device's name for the saved
                                // address, then the raw address, then "None" when the address is
                                // blank. A saved device missing from the last scan therefore shows
                                // its address.
                                val btName = availableBtDevices.firstOrNull { it.address == printerBtDevice }?.name
                                DeviceRow("Bluetooth Printer", btName ?: printerBtDevice.ifBlank { "None" }, btExpanded, "Scan Bluetooth", onScanBtPrinters) {
                                    // The Bluetooth menu is built by PrinterDeviceMenuContent from
                                    // the scanned devices, the device bridge and the open flag.
                                    with(PrinterDeviceMenuContent(availableBtDevices, printerBtDeviceState, btExpanded)) { Content() }
                                }
                            }

                            "NETWORK_ESC_POS" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                SingleLineField("Printer IP", printerIp, setPrinterIp, Modifier.weight(1f))
                                // Only non-empty, all-digit text is accepted, and toIntOrNull
                                // drops values too large for Int such as "99999999999". Any other
                                // input is ignored, so the field keeps the previous port and
                                // cannot be cleared to empty.
                                SingleLineField(
                                    "Port",
                                    printerPort.toString(),
                                    { text -> if (text.isNotEmpty() && text.all { it.isDigit() }) text.toIntOrNull()?.let(setPrinterPort) },
                                    Modifier.width(140.dp),
                                    KeyboardType.Number
                                )
                            }

                            else -> {
                                val usbName = availableUsbDevices.firstOrNull { it.address == printerUsbDevice }?.name
                                DeviceRow("USB Printer", usbName ?: printerUsbDevice.ifBlank { "None" }, usbExpanded, "Scan USB", onScanUsbPrinters) {
                                    // Choosing a USB device stores its address, not its name, then
                                    // closes the menu.
                                    availableUsbDevices.forEach { device ->
                                        DropdownMenuItem(text = { Text(device.name) }, onClick = {
                                            setPrinterUsbDevice(device.address)
                                            usbExpanded.value = false
                                        })
                                    }
                                }
                            }
                        }
                        ChoiceRow("Paper Width", listOf("58mm" to "58mm", "80mm" to "80mm"), paperWidth, setPaperWidth)
                        SwitchRow("Auto-print KOT", autoPrintKot, setAutoPrintKot)
                        // The identifier depends on the type: the Bluetooth address, the network
                        // IP, or the USB address for any other type. The port is passed every
                        // time, and all values are the unsaved ones currently shown.
                        OutlinedButton(onClick = {
                            val identifier = when (printerType) {
                                "BLUETOOTH_ESC_POS" -> printerBtDevice
                                "NETWORK_ESC_POS" -> printerIp
                                else -> printerUsbDevice
                            }
                            onTestPrintKot(printerType, identifier, printerPort)
                        }) { Text("Test Print") }
                    }

                    SettingsTab.UPDATES -> {
                        Text("Installed version: $currentVersionName ($currentVersionCode)", style = MaterialTheme.typography.bodyLarge)
                        SingleLineField("APK URL", apkUpdateUrl, setApkUpdateUrl)
                        // The button is disabled while a download runs, so a second upgrade cannot
                        // be started from here. It passes the URL as currently typed.
                        Button(onClick = { onUpgradeApk(apkUpdateUrl) }, enabled = !isDownloadingApk) { Text(strings.upgradeApk) }
                        if (isDownloadingApk) {
                            // The 0–100 percentage becomes a 0..1 fraction, e.g. 45 becomes 0.45.
                            LinearProgressIndicator(progress = { apkDownloadProgress / 100f }, modifier = Modifier.fillMaxWidth())
                            Text("$apkDownloadProgress%", color = cs.onSurfaceVariant)
                        }
                    }
                }
            }
        }

        // ── Bottom actions ──────────────────────────────────────
        HorizontalDivider(color = cs.outline.copy(alpha = 0.25f))
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This only opens the confirmation; nothing is reset yet.
            TextButton(onClick = { setShowResetConfirmDialog(true) }) { Text("Reset to defaults", color = cs.error) }
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = onDismiss) { Text("Cancel") }
            // SaveSettingsAction gets the bridges rather than plain values, so at click time it
            // reads the latest edited values.
            Button(
                onClick = SaveSettingsAction(
                    onSave, merchantCodeState, serverUrlState, soundEnabledState, hapticsEnabledState,
                    keepScreenOnState, isDarkThemeState, refreshIntervalState, languageState,
                    printerTypeState, printerUsbDeviceState, printerBtDeviceState, printerIpState,
                    printerPortState, autoPrintKotState, paperWidthState, apkUpdateUrlState,
                    selectedKitchenIdState, selectedKitchenNameState, kdsPurposeState, showUnpaidState
                )
            ) { Text("Save") }
        }
    }

    // Reset only fills the fields with defaults; Save is still needed to store them.
    if (showResetConfirmDialog) {
        // Confirming lets ResetDefaultsButton write defaults through the same bridges and close
        // the dialog through showResetState. Cancel only closes it through that state.
        AlertDialog(
            onDismissRequest = { setShowResetConfirmDialog(false) },
            title = { Text("Reset to defaults?") },
            text = { Text("All fields will be filled with their default values. Press Save to keep them.") },
            confirmButton = {
                ResetDefaultsButton(
                    merchantCodeState, serverUrlState, soundEnabledState, hapticsEnabledState,
                    keepScreenOnState, isDarkThemeState, refreshIntervalState, languageState,
                    printerTypeState, printerUsbDeviceState, printerBtDeviceState, printerIpState,
                    printerPortState, autoPrintKotState, paperWidthState, apkUpdateUrlState,
                    selectedKitchenIdState, selectedKitchenNameState, kdsPurposeState, showUnpaidState,
                    showResetConfirmDialog = showResetState
                ) { Text("Reset") }
            },
            dismissButton = { CancelResetButton(showResetState) { Text("Cancel") } }
        )
    }
}

/**
 * Same color literal as the in-stock label on product cards; here it colors a successful server
 * test message.
 */
private val SuccessGreen = Color(0xFF10B981)

/** A one-line OutlinedTextField with a floating label. */
@Composable
private fun SingleLineField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text
) {
    // A caller's modifier replaces the fillMaxWidth default, which is why callers inside rows pass
    // a weight or width instead.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = modifier
    )
}

/** A device dropdown filling the row, followed by a scan button. */
@Composable
private fun DeviceRow(
    label: String,
    valueText: String,
    expanded: MutableState<Boolean>,
    scanLabel: String,
    onScan: () -> Unit,
    menuContent: @Composable ColumnScope.() -> Unit
) {
    // Bottom alignment lines the scan button up with the dropdown button rather than with the
    // label above it.
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f)) { DropdownField(label, valueText, expanded, menuContent) }
        OutlinedButton(onClick = onScan) { Text(scanLabel) }
    }
}

/** A label on the left and a switch on the right. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A label over a row of radio buttons; options are (value, shown text) pairs. */
@Composable
private fun ChoiceRow(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    Column {
        Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The whole row is selectable with the radio-button role. The RadioButton itself has
            // no click handler, so each tap is handled once, by the row.
            options.forEach { (value, text) ->
                Row(
                    modifier = Modifier.selectable(
                        selected = value == selected,
                        role = Role.RadioButton,
                        onClick = { onSelect(value) }
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = value == selected, onClick = null)
                    Text(text, modifier = Modifier.padding(start = 4.dp, end = 8.dp))
                }
            }
        }
    }
}

/** A labelled button showing the current choice; clicking it opens a menu with [content]. */
@Composable
private fun DropdownField(
    label: String,
    valueText: String,
    expanded: MutableState<Boolean>,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        Box {
            // Opens the menu. The DropdownMenu sits in the same Box, so it anchors to this button,
            // and dismissing it resets the shared flag.
            OutlinedButton(
                onClick = { expanded.value = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp)
            ) {
                // The text takes the remaining width, keeping the arrow at the end.
                Text(valueText, modifier = Modifier.weight(1f))
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                content = content
            )
        }
    }
}

/**
 * A state object remembered once, whose reads give the latest [latest] and whose writes call the
 * latest [write]. It stays the same instance, so callers that remember it with no keys keep working.
 */
@Composable
private fun <T> rememberBridge(latest: T, write: (T) -> Unit): MutableState<T> {
    // rememberUpdatedState refreshes these holders on each recomposition. The object below is
    // created once and reads them only when accessed, so it always sees the newest value and
    // setter without being rebuilt.
    val current = rememberUpdatedState(latest)
    val setter = rememberUpdatedState(write)
    return remember {
        object : MutableState<T> {
            /**
             * Reads return the latest value passed in. Writes store nothing locally; they call the
             * latest setter, and the new value only shows up once the caller recomposes with it.
             */
            override var value: T
                get() = current.value
                set(x) { setter.value(x) }
            override fun component1(): T = value
            /**
             * Destructuring gives the value and a lambda that writes through the same setter.
             */
            override fun component2(): (T) -> Unit = { value = it }
        }
    }
}

/** The MutableIntState form of [rememberBridge]. */
@Composable
private fun rememberIntBridge(latest: Int, write: (Int) -> Unit): MutableIntState {
    val current = rememberUpdatedState(latest)
    val setter = rememberUpdatedState(write)
    return remember {
        // MutableIntState also exposes value, which here delegates to intValue, so both views read
        // the same value and call the same setter.
        object : MutableIntState {
            override var intValue: Int
                get() = current.value
                set(x) { setter.value(x) }
            override var value: Int
                get() = intValue
                set(x) { intValue = x }
            override fun component1(): Int = intValue
            override fun component2(): (Int) -> Unit = { intValue = it }
        }
    }
}
