/*
 * Shows the kitchen display's settings in a large dialog and keeps every editable value as local
 * Compose state until the user saves. Each field is seeded once from its initial argument. After
 * that it is read and written only through value and setter pairs handed to SettingsDialogContent,
 * which draws the tabs and controls. The caller's callbacks for save, chime test, print test, API
 * test, printer scans, upgrade and dismiss are passed through unchanged, so this function holds
 * the draft values while the caller handles storage and side effects. Because the state is
 * remembered, changing an initial argument later does not reset a dialog already on screen. Device
 * lists, the download flag and progress are forwarded fresh on every recomposition.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obsalix.kitchen.data.KdsPurpose
import com.obsalix.kitchen.model.KdsKitchen
import com.obsalix.kitchen.util.BtPrinterDeviceInfo
import com.obsalix.kitchen.util.KdsLanguage
import com.obsalix.kitchen.util.UsbPrinterDeviceInfo

/**
 * onSave takes twenty positional values, so its argument order is a contract with the code that
 * builds the call inside the content. Adding, removing or reordering a setting means changing this
 * signature and that call together, or values land in the wrong slots without any compile error
 * where the types match. Defaulted parameters let callers leave out device lists, kitchens,
 * purpose and the theme flag.
 */
@Composable
fun SettingsDialog(
    initialMerchantCode: String,
    initialServerUrl: String,
    initialSoundEnabled: Boolean,
    initialHapticsEnabled: Boolean,
    initialKeepScreenOn: Boolean,
    initialIsDarkTheme: Boolean = false,
    initialLanguage: KdsLanguage,
    initialPrinterType: String,
    initialPrinterUsbDevice: String = "",
    availableUsbDevices: List<UsbPrinterDeviceInfo> = emptyList(),
    initialPrinterBtDevice: String = "",
    availableBtDevices: List<BtPrinterDeviceInfo> = emptyList(),
    initialPrinterIp: String,
    initialPrinterPort: Int,
    initialAutoPrintKot: Boolean,
    initialPaperWidth: String,
    initialApkUpdateUrl: String,
    currentVersionName: String,
    currentVersionCode: Int,
    isDownloadingApk: Boolean,
    apkDownloadProgress: Int,
    kitchens: List<KdsKitchen> = emptyList(),
    initialSelectedKitchenId: String = "",
    initialSelectedKitchenName: String = "All Kitchens",
    initialKdsPurpose: String = KdsPurpose.KITCHEN_CUM_SERVICE,
    initialShowUnpaidSelfServeTakeAway: Boolean = false,
    onSave: (String, String, Boolean, Boolean, Boolean, Boolean, Int, KdsLanguage, String, String, String, String, Int, Boolean, String, String, String, String, String, Boolean) -> Unit,
    onScanUsbPrinters: () -> Unit = {},
    onScanBtPrinters: () -> Unit = {},
    onTestChime: () -> Unit,
    onTestPrintKot: (String, String, Int) -> Unit,
    onTestBaseApi: (String, String, (Boolean, String) -> Unit) -> Unit,
    onUpgradeApk: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Every time the dialog enters composition it opens on the general tab, because the chosen tab
    // lives only here and is not reported back.
    var selectedTab by remember { mutableStateOf(SettingsTab.GENERAL) }

    // General State
    var merchantCode by remember { mutableStateOf(initialMerchantCode) }
    var serverUrl by remember { mutableStateOf(initialServerUrl) }
    var soundEnabled by remember { mutableStateOf(initialSoundEnabled) }
    var hapticsEnabled by remember { mutableStateOf(initialHapticsEnabled) }
    var keepScreenOn by remember { mutableStateOf(initialKeepScreenOn) }
    var isDarkTheme by remember { mutableStateOf(initialIsDarkTheme) }
    // Starts at 10 whatever the caller has stored, and it is handed to the content as a value
    // only, with no setter.
    var refreshInterval by remember { mutableIntStateOf(10) }
    var language by remember { mutableStateOf(initialLanguage) }

    // Id and name are separate states with separate setters, so picking a kitchen has to update
    // both for them to stay in step. The name defaults to "All Kitchens" when the caller passes
    // nothing.
    var selectedKitchenId by remember { mutableStateOf(initialSelectedKitchenId) }
    var selectedKitchenName by remember { mutableStateOf(initialSelectedKitchenName) }

    var kdsPurpose by remember { mutableStateOf(initialKdsPurpose) }
    var showUnpaidSelfServeTakeAway by remember { mutableStateOf(initialShowUnpaidSelfServeTakeAway) }

    // Printer State
    var printerType by remember {
        // Reduces the stored type to one of three values the printer tab understands. For example,
        // "NETWORK_ESC_POS" stays as it is, while an unknown string such as "SERIAL" becomes
        // "USB_ESC_POS". Exactly one printer option is therefore selected.
        mutableStateOf(when (initialPrinterType) {
            "BLUETOOTH_ESC_POS" -> "BLUETOOTH_ESC_POS"
            "NETWORK_ESC_POS"   -> "NETWORK_ESC_POS"
            else                -> "USB_ESC_POS"  // any other type falls back to USB
        })
    }
    var printerUsbDevice by remember { mutableStateOf(initialPrinterUsbDevice) }
    var printerBtDevice by remember { mutableStateOf(initialPrinterBtDevice) }
    var printerIp by remember { mutableStateOf(initialPrinterIp) }
    // This uses int state, so the port reaches the content and onTestPrintKot as an Int and not as
    // text.
    var printerPort by remember { mutableIntStateOf(initialPrinterPort) }
    var autoPrintKot by remember { mutableStateOf(initialAutoPrintKot) }
    var paperWidth by remember { mutableStateOf(initialPaperWidth) }

    // APK State
    var apkUpdateUrl by remember { mutableStateOf(
        if (initialApkUpdateUrl.isBlank() || initialApkUpdateUrl.contains("/downloads/app-release.apk"))
            "https://kds-updates.example/apps/kds.apk"
        else
            initialApkUpdateUrl
    ) }
    var apkDownloadError by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var isApkDownloadStarted by remember { mutableStateOf(false) }

    // Hides the reset confirmation when the dialog opens. The content shows it and clears it
    // through setShowResetConfirmDialog.
    var showResetConfirmDialog by remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false removes the platform's width limit for dialogs, so the
    // fractional sizing on the Surface below takes effect. Tapping outside the dialog or pressing
    // back calls onDismiss, which discards the drafts without saving.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The dialog fills 92% of the window width and 88% of its height, leaving a visible margin
        // around the rounded corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.88f),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            // Every field is passed by name. Each setter lambda writes back into the remembered
            // state above, which recomposes this dialog with the new value. Both selectedKitchenId
            // and refreshInterval reach the content as values, and selectedKitchenId changes only
            // through setSelectedKitchenId.
            SettingsDialogContent(
                currentVersionName = currentVersionName,
                currentVersionCode = currentVersionCode,
                selectedTab = selectedTab,
                setSelectedTab = { tab -> selectedTab = tab },
                kitchens = kitchens,
                onTestPrintKot = onTestPrintKot,
                isDownloadingApk = isDownloadingApk,
                onUpgradeApk = onUpgradeApk,
                merchantCode = merchantCode,
                setMerchantCode = { merchantCode = it },
                serverUrl = serverUrl,
                setServerUrl = { serverUrl = it },
                selectedKitchenName = selectedKitchenName,
                setSelectedKitchenName = { selectedKitchenName = it },
                setSelectedKitchenId = { selectedKitchenId = it },
                kdsPurpose = kdsPurpose,
                setKdsPurpose = { kdsPurpose = it },
                language = language,
                setLanguage = { language = it },
                soundEnabled = soundEnabled,
                setSoundEnabled = { soundEnabled = it },
                hapticsEnabled = hapticsEnabled,
                setHapticsEnabled = { hapticsEnabled = it },
                keepScreenOn = keepScreenOn,
                setKeepScreenOn = { keepScreenOn = it },
                isDarkTheme = isDarkTheme,
                setIsDarkTheme = { isDarkTheme = it },
                showUnpaidSelfServeTakeAway = showUnpaidSelfServeTakeAway,
                setShowUnpaidSelfServeTakeAway = { showUnpaidSelfServeTakeAway = it },
                onScanUsbPrinters = onScanUsbPrinters,
                onScanBtPrinters = onScanBtPrinters,
                printerType = printerType,
                setPrinterType = { printerType = it },
                availableUsbDevices = availableUsbDevices,
                printerUsbDevice = printerUsbDevice,
                setPrinterUsbDevice = { printerUsbDevice = it },
                availableBtDevices = availableBtDevices,
                printerBtDevice = printerBtDevice,
                setPrinterBtDevice = { printerBtDevice = it },
                printerIp = printerIp,
                setPrinterIp = { printerIp = it },
                printerPort = printerPort,
                setPrinterPort = { printerPort = it },
                paperWidth = paperWidth,
                setPaperWidth = { paperWidth = it },
                autoPrintKot = autoPrintKot,
                setAutoPrintKot = { autoPrintKot = it },
                apkUpdateUrl = apkUpdateUrl,
                setApkUpdateUrl = { apkUpdateUrl = it },
                apkDownloadProgress = apkDownloadProgress,
                showResetConfirmDialog = showResetConfirmDialog,
                setShowResetConfirmDialog = { showResetConfirmDialog = it },
                onDismiss = onDismiss,
                onSave = onSave,
                onTestChime = onTestChime,
                onTestBaseApi = onTestBaseApi,
                selectedKitchenId = selectedKitchenId,
                refreshInterval = refreshInterval
            )
        }
    }
}
