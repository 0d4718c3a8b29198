/*
 * Hosts the kitchen display's Compose UI and wires the main screen and its dialogs to a single
 * KdsViewModel. On creation it registers itself with the view model and, on Android 12 and later,
 * asks for the Bluetooth connect permission if it is missing. It then renders from the view
 * model's UI state flow. Each new state sets the keep-screen-on flag, picks the theme, draws the
 * main screen and opens the staff PIN, stock and settings dialogs according to flags in that
 * state. setActivity(this) in onCreate and setActivity(null) in onDestroy bracket each activity
 * instance's lifetime.
 */
package com.obsalix.kitchen

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.obsalix.kitchen.ui.components.SettingsDialog
import com.obsalix.kitchen.ui.components.StaffPinDialog
import com.obsalix.kitchen.ui.components.StockStatusDialog
import com.obsalix.kitchen.ui.screens.KdsMainScreen
import com.obsalix.kitchen.ui.theme.KitchenKdsTheme
import com.obsalix.kitchen.viewmodel.KdsViewModel

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the view model to this activity's ViewModelStore. The same
     * instance therefore survives configuration changes such as rotation while the activity object
     * itself is recreated.
     */
    private val viewModel: KdsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model keeps a reference to the current activity and can outlive it, so this
        // call must stay paired with setActivity(null) in onDestroy.
        viewModel.setActivity(this)

        // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). Older versions skip the
        // check entirely. The request is asynchronous, so onCreate goes on to build the UI whether
        // or not the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT), 101)
            }
        }

        setContent {
            // collectAsState subscribes to the view model's state flow. Every new state value
            // recomposes this lambda, so everything below re-reads the latest fields.
            val uiState by viewModel.uiState.collectAsState()

            // Keep the screen on while the setting is enabled
            if (uiState.keepScreenOn) {
                // The window flag is changed from inside composition. It runs on each
                // recomposition, not only when keepScreenOn changes, and simply leaves the window
                // matching the current setting.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            // The dark or light choice comes from the app's own saved setting in uiState, not from
            // the system theme.
            KitchenKdsTheme(darkTheme = uiState.isDarkTheme) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Callbacks only forward events to the view model, and results come back as a
                    // new uiState. A manual refresh passes isInitial = false so the view model can
                    // tell it apart from its initial load.
                    KdsMainScreen(
                        uiState = uiState,
                        onFetchOrdersManual = { viewModel.refreshOrders(isInitial = false) },
                        onSetFilter = { viewModel.setFilter(it) },
                        onSetSearchQuery = { viewModel.setSearchQuery(it) },
                        onToggleSummaryExpansion = { viewModel.toggleSummaryExpansion() },
                        onSetLanguage = { viewModel.setLanguage(it) },
                        onMarkItemReady = { oId, iId -> viewModel.markItemReady(oId, iId) },
                        onMarkAllItemsReady = { viewModel.markAllItemsReady(it) },
                        onMarkAllItemsServed = { viewModel.markAllItemsServed(it) },
                        onPrintOrderKot = { viewModel.printOrderKot(it) },
                        onOpenSettings = { viewModel.openSettingsDialog() },
                        onOpenStockMenu = { viewModel.openStockMenu() },
                        onToggleHideReadyItems = { viewModel.setHideReadyItems(it) },
                        onToggleShowServedItems = { viewModel.setShowServedItems(it) },
                        onClearNotification = { viewModel.clearNotificationMessage() }
                    )

                    // Dialog overlays
                    if (uiState.showStaffLoginDialog) {
                        // The PIN dialog's dismissal goes through closeStockMenuDialogs, the same
                        // close path the stock dialog uses below.
                        StaffPinDialog(
                            members = uiState.members,
                            isLoadingMembers = uiState.isLoadingMembers,
                            selectedPinMember = uiState.selectedPinMember,
                            enteredPin = uiState.enteredPin,
                            pinError = uiState.pinError,
                            isValidatingPin = uiState.pinValidationLoading,
                            onSelectMember = { viewModel.selectStaffMember(it) },
                            onAppendDigit = { viewModel.appendPinDigit(it) },
                            onDeleteDigit = { viewModel.deletePinDigit() },
                            onClearPin = { viewModel.clearPin() },
                            onSubmitPin = { viewModel.submitStaffPin() },
                            onDismiss = { viewModel.closeStockMenuDialogs() }
                        )
                    }

                    if (uiState.showStockDialog) {
                        // Filter, category and search callbacks only report the new value. The
                        // list shown here comes back as uiState.filteredProducts on the next
                        // state, together with the in-stock and out-of-stock counts.
                        StockStatusDialog(
                            products = uiState.filteredProducts,
                            isLoadingProducts = uiState.isLoadingProducts,
                            stockFilter = uiState.stockFilter,
                            selectedStockCategory = uiState.selectedStockCategory,
                            stockSearchQuery = uiState.stockSearchQuery,
                            updatingProductIds = uiState.updatingProductIds,
                            loggedInMember = uiState.loggedInMember,
                            categories = uiState.stockCategories,
                            inStockCount = uiState.inStockCount,
                            outOfStockCount = uiState.outOfStockCount,
                            onSetStockFilter = { f -> viewModel.setStockFilter(f) },
                            onSetStockCategory = { c -> viewModel.setStockCategory(c) },
                            onSetStockSearchQuery = { q -> viewModel.setStockSearchQuery(q) },
                            onToggleProductStock = { p -> viewModel.toggleProductStock(p) },
                            onFetchProducts = { viewModel.fetchProducts() },
                            onLogoutStaff = { viewModel.logoutStaff() },
                            onDismiss = { viewModel.closeStockMenuDialogs() }
                        )
                    }

                    if (uiState.showSettingsDialog) {
                        // The current settings go in as initial values. onSave hands back twenty
                        // values positionally and forwards them to saveSettings in the same order,
                        // so swapping two arguments of the same type would still compile but save
                        // the wrong fields. onTestBaseApi passes the dialog's own callback
                        // through, so the connection result reaches the dialog directly rather
                        // than through uiState.
                        SettingsDialog(
                            initialMerchantCode = uiState.merchantCode,
                            initialServerUrl = uiState.serverUrl,
                            initialSoundEnabled = uiState.soundEnabled,
                            initialHapticsEnabled = uiState.hapticsEnabled,
                            initialKeepScreenOn = uiState.keepScreenOn,
                            initialIsDarkTheme = uiState.isDarkTheme,
                            initialLanguage = uiState.selectedLanguage,
                            initialPrinterType = uiState.printerType,
                            initialPrinterUsbDevice = uiState.printerUsbDevice,
                            availableUsbDevices = uiState.availableUsbDevices,
                            initialPrinterBtDevice = uiState.printerBtDevice,
                            availableBtDevices = uiState.availableBtDevices,
                            initialPrinterIp = uiState.printerIp,
                            initialPrinterPort = uiState.printerPort,
                            initialAutoPrintKot = uiState.autoPrintKot,
                            initialPaperWidth = uiState.paperWidth,
                            initialApkUpdateUrl = uiState.apkUpdateUrl,
                            currentVersionName = uiState.currentVersionName,
                            currentVersionCode = uiState.currentVersionCode,
                            isDownloadingApk = uiState.isDownloadingApk,
                            apkDownloadProgress = uiState.apkDownloadProgress,
                            kitchens = uiState.kitchens,
                            initialSelectedKitchenId = uiState.selectedKitchenId,
                            initialSelectedKitchenName = uiState.selectedKitchenName,
                            initialKdsPurpose = uiState.kdsPurpose,
                            initialShowUnpaidSelfServeTakeAway = uiState.showUnpaidSelfServeTakeAway,
                            onSave = { merchantCode, apiUrl, sound, haptic, keepOn, darkMode, refreshInterval, lang, pType, pUsb, pBt, pIp, pPort, autoPrint, pWidth, apkUpdateUrl, kId, kName, kPurpose, showUnpaidSelfServeTakeAway ->
                                viewModel.saveSettings(merchantCode, apiUrl, sound, haptic, keepOn, darkMode, refreshInterval, lang, pType, pUsb, pBt, pIp, pPort, autoPrint, pWidth, apkUpdateUrl, kId, kName, kPurpose, showUnpaidSelfServeTakeAway)
                            },
                            onScanUsbPrinters = { viewModel.scanUsbPrinters() },
                            onScanBtPrinters = { viewModel.scanBtPrinters() },
                            onTestChime = { viewModel.playTestChime() },
                            onTestPrintKot = { pType, pIdent, pPort -> viewModel.testPrintKot(pType, pIdent, pPort) },
                            onTestBaseApi = { url, merchantCode, callback -> viewModel.testBaseApiConnection(url, merchantCode, callback) },
                            onUpgradeApk = { url -> viewModel.downloadAndUpgradeApk(url) },
                            onDismiss = { viewModel.closeSettingsDialog() }
                        )
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the reference here stops the longer-lived view model from holding a destroyed
        // activity. The next onCreate registers the replacement instance.
        viewModel.setActivity(null)
    }
}
