/*
 * Holds the kitchen display screen's whole state in one immutable KdsUiState flow, seeded from
 * KdsPreferences at construction and replaced only through copy-on-update. Orders reach it along
 * three paths: a Firebase change listener, a polling loop and explicit refreshes, which all end in
 * refreshOrdersFromServer. Item status changes first pass a staff login and permission gate, then
 * send the change through the repository and rebuild the visible list with applyFilterAndSearch.
 * Settings setters write preferences before touching state, because the filter defaults and the
 * stream setup read preferences. A pending action lets a change that is blocked by login run again
 * once a PIN is accepted.
 */
package com.obsalix.kitchen.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obsalix.kitchen.data.FirebaseStreamManager
import com.obsalix.kitchen.data.KdsPreferences
import com.obsalix.kitchen.data.KdsRepository
import com.obsalix.kitchen.data.advanceItemStatus
import com.obsalix.kitchen.data.markAllItemsReady
import com.obsalix.kitchen.data.markAllItemsServed
import com.obsalix.kitchen.data.markItemReady
import com.obsalix.kitchen.data.updateItemStatus
import com.obsalix.kitchen.model.KdsProduct
import com.obsalix.kitchen.model.Member
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.model.OrderType
import com.obsalix.kitchen.util.AppUpdater
import com.obsalix.kitchen.util.KdsLanguage
import com.obsalix.kitchen.util.KdsStrings
import com.obsalix.kitchen.util.KotPrintManager
import com.obsalix.kitchen.util.SoundManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AndroidViewModel supplies the Application, so every collaborator below is built on the
 * application context and can outlive any single Activity.
 */
class KdsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The Application itself is held, never an Activity; printing gets its Activity separately
     * through setActivity.
     */
    private val context: Context = application
    private val preferences = KdsPreferences(context)
    /**
     * Internal, with the sound and print managers, so module-level helpers that receive this view
     * model can reach them.
     */
    internal val repository = KdsRepository(preferences)
    internal val soundManager = SoundManager(context)
    internal val printManager = KotPrintManager(context, preferences)
    private val appUpdater = AppUpdater(context)
    /**
     * A pair read once at construction: the first element feeds currentVersionName and the second
     * currentVersionCode.
     */
    private val versionInfo = appUpdater.getInstalledVersion()

    /**
     * Internal so module-level helpers such as refreshOrdersFromServer and the print and download
     * updaters can write state; screens only see the read-only uiState below.
     */
    internal val _uiState = MutableStateFlow(
        KdsUiState(
            merchantCode = preferences.merchantCode,
            serverUrl = preferences.serverUrl,
            soundEnabled = preferences.soundEnabled,
            hapticsEnabled = preferences.hapticsEnabled,
            keepScreenOn = preferences.keepScreenOn,
            isDarkTheme = preferences.isDarkTheme,
            hideReadyItems = preferences.hideReadyItems,
            showServedItems = preferences.showServedItems,
            showUnpaidSelfServeTakeAway = preferences.showUnpaidSelfServeTakeAway,
            kdsPurpose = preferences.kdsPurpose,
            selectedKitchenId = preferences.selectedKitchenId,
            selectedKitchenName = preferences.selectedKitchenName,
            selectedLanguage = preferences.selectedLanguage,
            strings = KdsStrings(preferences.selectedLanguage),
            printerType = preferences.printerType,
            printerUsbDevice = preferences.printerUsbDevice,
            printerBtDevice = preferences.printerBtDevice,
            printerIp = preferences.printerIp,
            printerPort = preferences.printerPort,
            autoPrintKot = preferences.autoPrintKot,
            paperWidth = preferences.paperWidth,
            apkUpdateUrl = preferences.apkUpdateUrl,
            currentVersionName = versionInfo.first,
            currentVersionCode = versionInfo.second,
            loggedInMember = if (preferences.staffId.isNotBlank() && preferences.staffName.isNotBlank()) {
                // A logged-in member is restored only when both a staff id and a staff name are
                // stored; logoutStaff blanks both, so after a logout the next launch starts with
                // no member.
                Member(
                    id = preferences.staffId,
                    firstName = preferences.staffName,
                    role = preferences.staffRole,
                    permissions = preferences.staffPermissions.takeIf { p -> p.isNotBlank() },
                    rolePermissions = preferences.staffRolePermissions.takeIf { rp -> rp.isNotBlank() }
                )
            } else null,
            staffToken = preferences.staffToken.takeIf { it.isNotBlank() }
        )
    )
    val uiState: StateFlow<KdsUiState> = _uiState.asStateFlow()

    /**
     * Replaced on every initializeStreamAndPolling call, and the old instance is released first,
     * so only one listener is ever registered.
     */
    private var streamManager: FirebaseStreamManager? = null
    private var pollingJob: Job? = null
    private var timerClockJob: Job? = null
    /**
     * Holds at most one deferred item change. Each gated call overwrites it, so only the latest
     * blocked action runs after login; closing the dialogs or logging out drops it.
     */
    private var pendingAction: (() -> Unit)? = null

    internal var previousOrderIds: Set<String> = emptySet()

    /**
     * Stream and polling are set up before the first refresh. Every later call only launches a
     * coroutine, so the constructor returns before any network result arrives.
     */
    init {
        initializeStreamAndPolling()
        startClockTimer()
        refreshOrders(isInitial = true)
        loadKitchens()
        loadStaffMembers()
        fetchProducts()
        scanUsbPrinters()
        scanBtPrinters()
    }

    /**
     * Forwards the Activity, or null, to the print manager, which receives no Activity any other
     * way.
     */
    fun setActivity(activity: Activity?) {
        printManager.setActivity(activity)
    }

    fun scanUsbPrinters() {
        // The device scan runs on the IO dispatcher, and the result is applied on Main so state
        // writes stay on the UI thread.
        viewModelScope.launch(Dispatchers.IO) {
            val usbPrinters = printManager.getAvailableUsbDevices()
            withContext(Dispatchers.Main) {
                applyUsbScanResult(usbPrinters)
            }
        }
    }

    fun scanBtPrinters() {
        // Same IO-then-Main pattern as the USB scan, for Bluetooth devices.
        viewModelScope.launch(Dispatchers.IO) {
            val btPrinters = printManager.getAvailableBtDevices()
            withContext(Dispatchers.Main) {
                applyBtScanResult(btPrinters)
            }
        }
    }

    /**
     * Safe to call again: the old stream is released and the old polling job cancelled before the
     * new ones start, which is how saveSettings applies a new merchant code.
     */
    private fun initializeStreamAndPolling() {
        streamManager?.release()
        // Each stream change event triggers a non-initial refresh, and connection changes only
        // flip isFirebaseConnected.
        streamManager = FirebaseStreamManager(
            onOrderChanged = {
                refreshOrders(isInitial = false)
            },
            onConnectionStatusChanged = { status ->
                _uiState.update { it.copy(isFirebaseConnected = status) }
            }
        )

        val mc = preferences.merchantCode
        // With a blank merchant code no stream listener is started; the poll loop below still runs
        // but skips its refresh.
        if (mc.isNotBlank()) {
            streamManager?.startListening(mc)
        }

        // Fallback periodic polling at the configured interval
        pollingJob?.cancel()
        // The interval is read again on every pass, so a new refreshIntervalSec takes effect on
        // the next cycle; with 15 the loop waits 15 × 1000 = 15000 ms, and it waits before the
        // first poll.
        pollingJob = viewModelScope.launch {
            while (isActive) {
                val interval = preferences.refreshIntervalSec
                delay(interval * 1000L)
                if (preferences.merchantCode.isNotBlank()) {
                    refreshOrders(isInitial = false)
                }
            }
        }
    }

    // Ticks every 10 seconds so order ages stay current
    private fun startClockTimer() {
        // Cancelled first, so a second call never leaves two tickers writing currentTimeMillis.
        timerClockJob?.cancel()
        timerClockJob = viewModelScope.launch {
            while (isActive) {
                delay(10_000L)
                _uiState.update { it.copy(currentTimeMillis = System.currentTimeMillis()) }
            }
        }
    }

    /**
     * Each call starts its own coroutine, so overlapping stream, poll and user refreshes can run
     * at once.
     */
    fun refreshOrders(isInitial: Boolean = false) {
        viewModelScope.launch {
            refreshOrdersFromServer(isInitial, this@KdsViewModel)
        }
    }

    /**
     * A member is required only while the staff list is non-empty; with no member and an empty
     * list (for example before loadStaffMembers returns or after its fetch fails) the change goes
     * ahead without login.
     */
    fun markItemReady(orderId: String, itemId: String) {
        val selectedMember = _uiState.value.loggedInMember
        if (selectedMember == null && _uiState.value.members.isNotEmpty()) {
            // The same call is stored to be run again from submitStaffPin once a PIN is accepted,
            // when loggedInMember will be set and this check passes.
            pendingAction = { markItemReady(orderId, itemId) }
            _uiState.update {
                it.copy(
                    showStaffLoginDialog = true,
                    statusMessage = "Staff login required to change item status",
                    enteredPin = "",
                    pinError = null
                )
            }
            return
        }

        if (selectedMember != null && !selectedMember.hasItemEditPermission) {
            soundManager.triggerHaptic(_uiState.value.hapticsEnabled)
            _uiState.update {
                it.copy(
                    statusMessage = "Permission denied: ${selectedMember.fullName} does not have item edit permission"
                )
            }
            return
        }

        // Orders are matched by displayId. An unknown id returns quietly, after the gate, with no
        // haptic and no sync flag.
        val order = _uiState.value.orders.find { it.displayId == orderId } ?: return
        soundManager.triggerHaptic(_uiState.value.hapticsEnabled)
        
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncing = true) }
            // Kotlin overload resolution by argument types picks the imported top-level
            // markItemReady(Order, KdsRepository, String) here, not this member. A kitchen-only
            // screen marks the item ready, and other screens advance it by one status step.
            val result = if (_uiState.value.isOnlyKitchen) {
                markItemReady(order, repository, itemId)
            } else {
                advanceItemStatus(order, repository, itemId)
            }

            // Exactly one of this block and the exceptionOrNull block below runs, and both clear
            // isSyncing.
            if (result.isSuccess) {
                val updatedOrder = result.getOrThrow()
                // Only the changed order is swapped into the current list and then re-sorted
                // through the repository; no server refresh is needed for the screen to update.
                val orders = _uiState.value.orders.map {
                    if (it.displayId == orderId) updatedOrder else it
                }
                val filtered = repository.filterAndSortOrders(orders)
                // Filter and search are applied inside update so they use the filter and query
                // current at commit time, and the summary counts only the orders actually shown.
                _uiState.update { currentState ->
                    val displayed = applyFilterAndSearch(filtered, currentState.selectedFilter, currentState.searchQuery)
                    val summary = repository.buildSummary(displayed)
                    currentState.copy(
                        isSyncing = false,
                        orders = filtered,
                        displayedOrders = displayed,
                        summary = summary
                    )
                }
            }
            result.exceptionOrNull()?.let { err ->
                _uiState.update {
                    it.copy(
                        isSyncing = false,
                        errorMessage = err.message
                    )
                }
            }
        }
    }

    /**
     * Same gate, lookup and rebuild as markItemReady, but the item is set to the given status
     * string rather than advanced.
     */
    fun updateItemStatus(orderId: String, itemId: String, newStatus: String) {
        val selectedMember = _uiState.value.loggedInMember
        if (selectedMember == null && _uiState.value.members.isNotEmpty()) {
            pendingAction = { updateItemStatus(orderId, itemId, newStatus) }
            _uiState.update {
                it.copy(
                    showStaffLoginDialog = true,
                    statusMessage = "Staff login required to change item status",
                    enteredPin = "",
                    pinError = null
                )
            }
            return
        }

        if (selectedMember != null && !selectedMember.hasItemEditPermission) {
            soundManager.triggerHaptic(_uiState.value.hapticsEnabled)
            _uiState.update {
                it.copy(
                    statusMessage = "Permission denied: ${selectedMember.fullName} does not have item edit permission"
                )
            }
            return
        }

        val order = _uiState.value.orders.find { it.displayId == orderId } ?: return
        soundManager.triggerHaptic(_uiState.value.hapticsEnabled)
        
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncing = true) }
            // Resolves to the imported top-level updateItemStatus, whose first parameter is the
            // repository, not to this three-string member.
            val result = updateItemStatus(repository, order, itemId, newStatus)

            if (result.isSuccess) {
                val updatedOrder = result.getOrThrow()
                val orders = _uiState.value.orders.map {
                    if (it.displayId == orderId) updatedOrder else it
                }
                val filtered = repository.filterAndSortOrders(orders)
                _uiState.update { currentState ->
                    val displayed = applyFilterAndSearch(filtered, currentState.selectedFilter, currentState.searchQuery)
                    val summary = repository.buildSummary(displayed)
                    currentState.copy(
                        isSyncing = false,
                        orders = filtered,
                        displayedOrders = displayed,
                        summary = summary
                    )
                }
            }
            result.exceptionOrNull()?.let { err ->
                _uiState.update {
                    it.copy(
                        isSyncing = false,
                        errorMessage = err.message
                    )
                }
            }
        }
    }

    /**
     * Same gate and rebuild as markItemReady, applied to every item of the order; the top-level
     * overload taking (Order, KdsRepository) is the one called below.
     */
    fun markAllItemsReady(orderId: String) {
        val selectedMember = _uiState.value.loggedInMember
        if (selectedMember == null && _uiState.value.members.isNotEmpty()) {
            pendingAction = { markAllItemsReady(orderId) }
            _uiState.update {
                it.copy(
                    showStaffLoginDialog = true,
                    statusMessage = "Staff login required to change item status",
                    enteredPin = "",
                    pinError = null
                )
            }
            return
        }

        if (selectedMember != null && !selectedMember.hasItemEditPermission) {
            soundManager.triggerHaptic(_uiState.value.hapticsEnabled)
            _uiState.update {
                it.copy(
                    statusMessage = "Permission denied: ${selectedMember.fullName} does not have item edit permission"
                )
            }
            return
        }

        val order = _uiState.value.orders.find { it.displayId == orderId } ?: return
        soundManager.triggerHaptic(_uiState.value.hapticsEnabled)
        
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncing = true) }
            val result = markAllItemsReady(order, repository)

            if (result.isSuccess) {
                val updatedOrder = result.getOrThrow()
                val orders = _uiState.value.orders.map {
                    if (it.displayId == orderId) updatedOrder else it
                }
                val filtered = repository.filterAndSortOrders(orders)
                _uiState.update { currentState ->
                    val displayed = applyFilterAndSearch(filtered, currentState.selectedFilter, currentState.searchQuery)
                    val summary = repository.buildSummary(displayed)
                    currentState.copy(
                        isSyncing = false,
                        orders = filtered,
                        displayedOrders = displayed,
                        summary = summary
                    )
                }
            }
            result.exceptionOrNull()?.let { err ->
                _uiState.update {
                    it.copy(
                        isSyncing = false,
                        errorMessage = err.message
                    )
                }
            }
        }
    }

    /**
     * Same flow as markAllItemsReady, using the top-level markAllItemsServed(Order, KdsRepository)
     * overload.
     */
    fun markAllItemsServed(orderId: String) {
        val selectedMember = _uiState.value.loggedInMember
        if (selectedMember == null && _uiState.value.members.isNotEmpty()) {
            pendingAction = { markAllItemsServed(orderId) }
            _uiState.update {
                it.copy(
                    showStaffLoginDialog = true,
                    statusMessage = "Staff login required to change item status",
                    enteredPin = "",
                    pinError = null
                )
            }
            return
        }

        if (selectedMember != null && !selectedMember.hasItemEditPermission) {
            soundManager.triggerHaptic(_uiState.value.hapticsEnabled)
            _uiState.update {
                it.copy(
                    statusMessage = "Permission denied: ${selectedMember.fullName} does not have item edit permission"
                )
            }
            return
        }

        val order = _uiState.value.orders.find { it.displayId == orderId } ?: return
        soundManager.triggerHaptic(_uiState.value.hapticsEnabled)
        
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncing = true) }
            val result = markAllItemsServed(order, repository)

            if (result.isSuccess) {
                val updatedOrder = result.getOrThrow()
                val orders = _uiState.value.orders.map {
                    if (it.displayId == orderId) updatedOrder else it
                }
                val filtered = repository.filterAndSortOrders(orders)
                _uiState.update { currentState ->
                    val displayed = applyFilterAndSearch(filtered, currentState.selectedFilter, currentState.searchQuery)
                    val summary = repository.buildSummary(displayed)
                    currentState.copy(
                        isSyncing = false,
                        orders = filtered,
                        displayedOrders = displayed,
                        summary = summary
                    )
                }
            }
            result.exceptionOrNull()?.let { err ->
                _uiState.update {
                    it.copy(
                        isSyncing = false,
                        errorMessage = err.message
                    )
                }
            }
        }
    }

    fun printOrderKot(order: Order) {
        soundManager.triggerHaptic(_uiState.value.hapticsEnabled)
        viewModelScope.launch {
            // How the print result reaches the state is left to PrintResultUpdater, which receives
            // this view model.
            printManager.printOrder(order, PrintResultUpdater(this@KdsViewModel))
        }
    }

    /**
     * Each argument left null falls back to the saved printer settings. With no type given and
     * "NETWORK_ESC_POS" saved, the device is printerIp; any type other than the two named ones
     * uses printerUsbDevice.
     */
    fun testPrintKot(targetType: String? = null, targetIdentifier: String? = null, targetPort: Int? = null) {
        soundManager.triggerHaptic(_uiState.value.hapticsEnabled)
        val pType = targetType ?: _uiState.value.printerType
        val pDevice = targetIdentifier ?: when (pType) {
            "BLUETOOTH_ESC_POS" -> _uiState.value.printerBtDevice
            "NETWORK_ESC_POS" -> _uiState.value.printerIp
            else -> _uiState.value.printerUsbDevice
        }
        val pPort = targetPort ?: _uiState.value.printerPort

        viewModelScope.launch {
            // Only the message is kept; the first component of the returned pair is discarded and
            // shown nowhere.
            val (_, message) = printManager.printTestReceipt(pType, pDevice, pPort)
            _uiState.update {
                it.copy(statusMessage = message)
            }
        }
    }

    /**
     * The string table is rebuilt with the language, so the UI switches at once without waiting
     * for saveSettings.
     */
    fun setLanguage(language: KdsLanguage) {
        preferences.selectedLanguage = language
        _uiState.update {
            it.copy(
                selectedLanguage = language,
                strings = KdsStrings(language)
            )
        }
    }

    fun testBaseApiConnection(serverUrl: String, merchantCode: String, onResult: (Boolean, String) -> Unit) {
        // The test runs on the IO dispatcher and reports through onResult, so the caller must not
        // assume that callback comes on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            runBaseApiConnectionTest(serverUrl, merchantCode, onResult)
        }
    }

    /**
     * A blank URL is ignored. Otherwise the download flag and a zero progress are set before the
     * updater starts, so the UI shows progress from the first moment.
     */
    fun downloadAndUpgradeApk(apkUrl: String) {
        if (apkUrl.isBlank()) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isDownloadingApk = true,
                    apkDownloadProgress = 0
                )
            }
            appUpdater.downloadAndInstallApk(
                fallbackUrl = apkUrl,
                onProgress = DownloadProgressUpdater(this@KdsViewModel),
                onComplete = DownloadMessageUpdater(this@KdsViewModel)
            )
        }
    }

    /**
     * Clears statusMessage only; errorMessage, set by failed item changes, is left alone.
     */
    fun clearNotificationMessage() {
        _uiState.update {
            it.copy(statusMessage = null)
        }
    }

    /**
     * Works on state.orders, the last full sorted list, so moving between tabs never loses orders
     * that an earlier filter hid.
     */
    fun setFilter(filter: OrderFilter) {
        _uiState.update { currentState ->
            val displayed = applyFilterAndSearch(currentState.orders, filter, currentState.searchQuery)
            val summary = repository.buildSummary(displayed)
            currentState.copy(
                selectedFilter = filter,
                displayedOrders = displayed,
                summary = summary
            )
        }
    }

    /**
     * The raw query is stored as typed; trimming and lowercasing happen only during matching in
     * applyFilterAndSearch.
     */
    fun setSearchQuery(query: String) {
        _uiState.update { currentState ->
            val displayed = applyFilterAndSearch(currentState.orders, currentState.selectedFilter, query)
            val summary = repository.buildSummary(displayed)
            currentState.copy(
                searchQuery = query,
                displayedOrders = displayed,
                summary = summary
            )
        }
    }

    fun toggleSummaryExpansion() {
        _uiState.update {
            it.copy(isSummaryExpanded = !it.isSummaryExpanded)
        }
    }

    /**
     * The kitchen and printer lists are refetched each time the dialog opens, but only
     * asynchronously, so it opens at once and the lists fill in as their coroutines finish.
     */
    fun openSettingsDialog() {
        loadKitchens()
        scanUsbPrinters()
        scanBtPrinters()
        _uiState.update { it.copy(showSettingsDialog = true) }
    }

    fun closeSettingsDialog() {
        _uiState.update { it.copy(showSettingsDialog = false) }
    }

    fun saveSettings(
        merchantCode: String,
        serverUrl: String,
        soundEnabled: Boolean,
        hapticsEnabled: Boolean,
        keepScreenOn: Boolean,
        isDarkTheme: Boolean,
        refreshIntervalSec: Int,
        language: KdsLanguage,
        printerType: String,
        printerUsbDevice: String = preferences.printerUsbDevice,
        printerBtDevice: String = preferences.printerBtDevice,
        printerIp: String,
        printerPort: Int,
        autoPrintKot: Boolean,
        paperWidth: String,
        apkUpdateUrl: String,
        selectedKitchenId: String = preferences.selectedKitchenId,
        selectedKitchenName: String = preferences.selectedKitchenName,
        kdsPurpose: String = preferences.kdsPurpose,
        showUnpaidSelfServeTakeAway: Boolean = preferences.showUnpaidSelfServeTakeAway
    ) {
        // Preferences are written before the state and before the stream restarts, because
        // initializeStreamAndPolling and most of applyFilterAndSearch's defaults read from preferences.
        preferences.merchantCode = merchantCode
        // The trailing parameters default to the stored values, so callers that leave them out
        // keep the current printer devices, kitchen, purpose and unpaid setting.
        preferences.serverUrl = serverUrl
        preferences.soundEnabled = soundEnabled
        preferences.hapticsEnabled = hapticsEnabled
        preferences.keepScreenOn = keepScreenOn
        preferences.isDarkTheme = isDarkTheme
        preferences.refreshIntervalSec = refreshIntervalSec
        preferences.selectedLanguage = language
        preferences.printerType = printerType
        preferences.printerUsbDevice = printerUsbDevice
        preferences.printerBtDevice = printerBtDevice
        preferences.printerIp = printerIp
        preferences.printerPort = printerPort
        preferences.autoPrintKot = autoPrintKot
        preferences.paperWidth = paperWidth
        preferences.apkUpdateUrl = apkUpdateUrl
        preferences.selectedKitchenId = selectedKitchenId
        preferences.selectedKitchenName = selectedKitchenName
        preferences.kdsPurpose = kdsPurpose
        preferences.showUnpaidSelfServeTakeAway = showUnpaidSelfServeTakeAway

        // serverUrl in state is read back from preferences instead of taken from the parameter.
        // The hide-ready and show-served settings are not part of this save and stay as they are.
        _uiState.update {
            it.copy(
                merchantCode = merchantCode,
                serverUrl = preferences.serverUrl,
                soundEnabled = soundEnabled,
                hapticsEnabled = hapticsEnabled,
                keepScreenOn = keepScreenOn,
                isDarkTheme = isDarkTheme,
                showSettingsDialog = false,
                showUnpaidSelfServeTakeAway = showUnpaidSelfServeTakeAway,
                kdsPurpose = kdsPurpose,
                selectedKitchenId = selectedKitchenId,
                selectedKitchenName = selectedKitchenName,
                selectedLanguage = language,
                strings = KdsStrings(language),
                printerType = printerType,
                printerUsbDevice = printerUsbDevice,
                printerBtDevice = printerBtDevice,
                printerIp = printerIp,
                printerPort = printerPort,
                autoPrintKot = autoPrintKot,
                paperWidth = paperWidth,
                apkUpdateUrl = apkUpdateUrl
            )
        }

        // The stream and polling restart under the newly saved merchant code, then a refresh
        // marked initial follows.
        initializeStreamAndPolling()
        refreshOrders(isInitial = true)
    }

    /**
     * Passes true to both calls, so the test chime and haptic fire even when sound or haptics are
     * switched off.
     */
    fun playTestChime() {
        soundManager.playNewOrderChime(true)
        soundManager.triggerHaptic(true)
    }

    fun loadKitchens() {
        viewModelScope.launch {
            // A failed fetch becomes an empty list, which clears the kitchens in state.
            val result = repository.fetchKitchens()
            val list = result.getOrDefault(emptyList())
            // The saved selection is kept only if the fetched list still contains it. If "k2" is
            // selected but missing, or the fetch failed, state falls back to "" and "All
            // Kitchens", while preferences keep "k2" for the next launch.
            _uiState.update { state ->
                val selected = state.selectedKitchenId.takeIf { it.isNotEmpty() }?.let { id ->
                    list.find { it.kitchenId == id }
                }
                state.copy(
                    kitchens = list,
                    selectedKitchenId = selected?.kitchenId ?: "",
                    selectedKitchenName = selected?.name ?: "All Kitchens"
                )
            }
        }
    }

    /**
     * The new id is passed to applyFilterAndSearch explicitly because its default reads
     * _uiState.value, which inside this update still holds the old kitchen.
     */
    fun setSelectedKitchen(kitchenId: String, kitchenName: String) {
        preferences.selectedKitchenId = kitchenId
        preferences.selectedKitchenName = kitchenName
        _uiState.update { state ->
            val displayed = applyFilterAndSearch(
                orders = state.orders,
                filter = state.selectedFilter,
                search = state.searchQuery,
                kitchenId = kitchenId
            )
            val summary = repository.buildSummary(displayed)
            state.copy(
                selectedKitchenId = kitchenId,
                selectedKitchenName = kitchenName,
                displayedOrders = displayed,
                summary = summary
            )
        }
    }

    /**
     * The preference is written first and the value passed too; show-served comes from state, and
     * the unpaid setting falls to its preference default.
     */
    fun setHideReadyItems(hide: Boolean) {
        preferences.hideReadyItems = hide
        _uiState.update { state ->
            val displayed = applyFilterAndSearch(
                orders = state.orders,
                filter = state.selectedFilter,
                search = state.searchQuery,
                hideReady = hide,
                showServed = state.showServedItems
            )
            val summary = repository.buildSummary(displayed)
            state.copy(
                hideReadyItems = hide,
                displayedOrders = displayed,
                summary = summary
            )
        }
    }

    /**
     * Mirrors setHideReadyItems with the roles swapped: the new show-served value is passed and
     * hide-ready comes from state.
     */
    fun setShowServedItems(show: Boolean) {
        preferences.showServedItems = show
        _uiState.update { state ->
            val displayed = applyFilterAndSearch(
                orders = state.orders,
                filter = state.selectedFilter,
                search = state.searchQuery,
                hideReady = state.hideReadyItems,
                showServed = show
            )
            val summary = repository.buildSummary(displayed)
            state.copy(
                showServedItems = show,
                displayedOrders = displayed,
                summary = summary
            )
        }
    }

    /**
     * A kitchen left out is the one selected in the UI state. Any other argument left out takes
     * its value from preferences, not from the UI state. Callers that change one of these
     * settings must either write the preference first or pass the value in.
     */
    internal fun applyFilterAndSearch(
        orders: List<Order>,
        filter: OrderFilter,
        search: String,
        kitchenId: String = _uiState.value.selectedKitchenId,
        hideReady: Boolean = preferences.hideReadyItems,
        showServed: Boolean = preferences.showServedItems,
        showUnpaid: Boolean = preferences.showUnpaidSelfServeTakeAway
    ): List<Order> {
        // The steps run in a fixed order, each narrowing the previous result, so later steps see
        // only what earlier ones kept.
        var filtered = orders

        // 1. Filter by Type Tab
        if (filter.orderType != null) {
            filtered = filtered.filter { it.typeEnum == filter.orderType }
        }

        // 2. Filter by Selected Kitchen Routing
        if (kitchenId.isNotBlank()) {
            // An item counts for this kitchen when its own kitchenId matches, or, when that is
            // blank, when a product with the same id or a case-insensitive same name does. Until
            // fetchProducts fills the product list, such items resolve to null and so count as
            // unassigned.
            filtered = filtered.mapNotNull { order ->
                val itemsInKitchen = order.orderItems.filter { item ->
                    val itemKitchenId = item.kitchenId?.takeIf { it.isNotBlank() } ?: run {
                        val prod = _uiState.value.products.find { p ->
                            p.id == item.displayId || p.name.equals(item.name, ignoreCase = true)
                        }
                        prod?.kitchenId
                    }
                    
                    // Show item if assigned to this kitchen, or if it has no kitchen assigned (default)
                    itemKitchenId == kitchenId || itemKitchenId.isNullOrBlank()
                }
                // A kept order is a copy holding only this kitchen's items, so the search below
                // matches item names from this kitchen only; an order with no matching items is
                // dropped.
                if (itemsInKitchen.isNotEmpty()) {
                    order.copy(orderItems = itemsInKitchen)
                } else {
                    null
                }
            }
        }

        // 3. Filter out completely served orders if setting is disabled
        if (!showServed) {
            filtered = filtered.filter { !it.isOrderDelivered && !it.allDelivered }
        }

        // 4. When ready items are hidden, keep only orders that are still preparing
        if (hideReady) {
            // Hiding ready items keeps an order only when hasPreparing is true and isReady is
            // false; orders that are neither preparing nor ready also disappear.
            filtered = filtered.filter { it.hasPreparing && !it.isReady }
        }

        // 5. Filter out Unpaid Eat In / Take Away if user chooses to hide
        if (!showUnpaid) {
            // Only EAT_IN and TAKE_AWAY orders need isPaid to stay; every other order type passes
            // this step whatever its payment.
            filtered = filtered.filter { order ->
                (order.typeEnum != OrderType.EAT_IN && order.typeEnum != OrderType.TAKE_AWAY) || order.isPaid
            }
        }

        // 6. Apply Search Query
        if (search.isNotBlank()) {
            // A query of "  A12 " becomes "a12" and matches any order whose number, id, table or
            // an item name contains it; a null table number never matches.
            val q = search.trim().lowercase()
            filtered = filtered.filter { o ->
                o.displayNumber.lowercase().contains(q) ||
                o.displayId.lowercase().contains(q) ||
                o.tableNumber?.lowercase()?.contains(q) == true ||
                o.orderItems.any { it.displayName.lowercase().contains(q) }
            }
        }

        return filtered
    }

    /**
     * With a member logged in the stock dialog opens at once; otherwise login is asked for. No
     * pendingAction is set here, so an accepted PIN then opens the stock dialog.
     */
    fun openStockMenu() {
        val member = _uiState.value.loggedInMember
        if (member != null) {
            _uiState.update {
                it.copy(
                    showStockDialog = true,
                    showStaffLoginDialog = false
                )
            }
            fetchProducts()
        } else {
            _uiState.update {
                it.copy(
                    showStaffLoginDialog = true,
                    showStockDialog = false,
                    enteredPin = "",
                    pinError = null
                )
            }
            loadStaffMembers()
        }
    }

    /**
     * Clearing pendingAction here means a cancelled login can never replay an old item change
     * after a later successful PIN.
     */
    fun closeStockMenuDialogs() {
        pendingAction = null
        _uiState.update {
            it.copy(
                showStockDialog = false,
                showStaffLoginDialog = false,
                enteredPin = "",
                pinError = null
            )
        }
    }

    /**
     * Refreshes the staff list and re-derives the logged-in member from it. The id comes from
     * state, or from the stored staffId when no one is in state.
     */
    fun loadStaffMembers() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingMembers = true) }
            val result = repository.fetchMembers()
            val members = result.getOrDefault(emptyList())
            _uiState.update { state ->
                val currentMemberId = state.loggedInMember?.memberId ?: preferences.staffId
                val freshLoggedInMember = if (currentMemberId.isNotBlank()) {
                    // A fresh copy of the listed member is used, but non-blank stored permissions,
                    // role permissions and role override the list's values. When the member is not
                    // in the list, a failed fetch included, the existing loggedInMember is kept.
                    members.find { it.memberId == currentMemberId }?.copy(
                        permissions = preferences.staffPermissions.takeIf { p -> p.isNotBlank() }
                            ?: members.find { it.memberId == currentMemberId }?.permissions,
                        rolePermissions = preferences.staffRolePermissions.takeIf { rp -> rp.isNotBlank() }
                            ?: members.find { it.memberId == currentMemberId }?.rolePermissions,
                        role = preferences.staffRole.takeIf { r -> r.isNotBlank() }
                            ?: members.find { it.memberId == currentMemberId }?.role
                    ) ?: state.loggedInMember
                } else state.loggedInMember

                state.copy(
                    members = members,
                    isLoadingMembers = false,
                    loggedInMember = freshLoggedInMember
                )
            }
        }
    }

    /**
     * Choosing another member, or null, always discards any partly entered PIN and the last error.
     */
    fun selectStaffMember(member: Member?) {
        _uiState.update {
            it.copy(
                selectedPinMember = member,
                enteredPin = "",
                pinError = null
            )
        }
    }

    /**
     * The PIN is capped at four entries and submits itself on the fourth: "123" plus "4" becomes
     * "1234" and is validated without a confirm press. Further digits are ignored until the PIN is
     * cleared.
     */
    fun appendPinDigit(digit: String) {
        val currentPin = _uiState.value.enteredPin
        if (currentPin.length < 4) {
            val newPin = currentPin + digit
            _uiState.update { it.copy(enteredPin = newPin, pinError = null) }
            if (newPin.length == 4) {
                submitStaffPin(newPin)
            }
        }
    }

    /**
     * Removes the last digit, so "123" becomes "12"; an empty PIN is left unchanged.
     */
    fun deletePinDigit() {
        val currentPin = _uiState.value.enteredPin
        if (currentPin.isNotEmpty()) {
            _uiState.update { it.copy(enteredPin = currentPin.dropLast(1), pinError = null) }
        }
    }

    fun clearPin() {
        _uiState.update { it.copy(enteredPin = "", pinError = null) }
    }

    /**
     * Nothing happens without a selected member or with a blank PIN. appendPinDigit passes the PIN
     * it just built instead of leaving this to read it from state.
     */
    fun submitStaffPin(pinToValidate: String? = null) {
        val member = _uiState.value.selectedPinMember ?: return
        val pin = pinToValidate ?: _uiState.value.enteredPin
        if (pin.isBlank()) return

        viewModelScope.launch {
            _uiState.update { it.copy(pinValidationLoading = true, pinError = null) }
            val result = repository.validateMemberPin(member.memberId, pin)
            // Role, role name and both permission fields from the response override the member's
            // own only when present; a null in the response keeps the existing value.
            result.onSuccess { res ->
                val updatedMember = member.copy(
                    role = res.role ?: member.role,
                    roleName = res.roleName ?: member.roleName,
                    permissions = res.permissions ?: member.permissions,
                    rolePermissions = res.rolePermissions ?: member.rolePermissions
                )

                // Save to preferences
                preferences.staffToken = res.token
                // Stored fields that are null are written as blank strings, which restore code
                // here treats as missing through its isNotBlank checks.
                preferences.staffId = member.memberId
                preferences.staffName = member.fullName
                preferences.staffRole = updatedMember.role ?: ""
                preferences.staffPermissions = updatedMember.permissions ?: ""
                preferences.staffRolePermissions = updatedMember.rolePermissions ?: ""

                // The action is taken and cleared before the state update, so it runs exactly once
                // even if another PIN is submitted later.
                val hasPending = pendingAction != null
                val actionToRun = pendingAction
                pendingAction = null

                // The stock dialog opens only when login was not for a blocked item change.
                // loggedInMember is set before the replay below, so the replayed call passes its
                // login check.
                _uiState.update {
                    it.copy(
                        pinValidationLoading = false,
                        loggedInMember = updatedMember,
                        staffToken = res.token,
                        showStaffLoginDialog = false,
                        showStockDialog = !hasPending,
                        enteredPin = "",
                        statusMessage = "Welcome ${member.fullName}"
                    )
                }
                
                soundManager.playNewOrderChime(preferences.soundEnabled)

                // The replayed change runs only if the new member may edit items; otherwise a
                // denial is shown and the action is dropped, not kept.
                if (hasPending && actionToRun != null) {
                    if (updatedMember.hasItemEditPermission) {
                        actionToRun.invoke()
                    } else {
                        _uiState.update {
                            it.copy(
                                statusMessage = "Permission denied: ${updatedMember.fullName} does not have item edit permission"
                            )
                        }
                    }
                } else {
                    fetchProducts()
                }
            }
            result.onFailure { error ->
                _uiState.update {
                    // The entered PIN is cleared on failure so the next four digits start a fresh
                    // attempt; the server's message is shown, or the fixed text when it has none.
                    it.copy(
                        pinValidationLoading = false,
                        pinError = error.message ?: "Invalid PIN. Please try again.",
                        enteredPin = ""
                    )
                }
            }
        }
    }

    /**
     * All six stored staff fields are blanked before state changes, so the restore in the initial
     * state finds no member on the next launch.
     */
    fun logoutStaff() {
        preferences.staffToken = ""
        preferences.staffId = ""
        preferences.staffName = ""
        preferences.staffRole = ""
        preferences.staffPermissions = ""
        preferences.staffRolePermissions = ""
        pendingAction = null
        _uiState.update {
            it.copy(
                loggedInMember = null,
                staffToken = null,
                showStaffLoginDialog = false,
                showStockDialog = false,
                selectedPinMember = null,
                enteredPin = ""
            )
        }
        loadStaffMembers()
    }

    /**
     * A failed fetch replaces the product list with an empty one, which also empties kitchen
     * lookups in applyFilterAndSearch until the next success.
     */
    fun fetchProducts() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingProducts = true) }
            val result = repository.fetchProducts()
            val list = result.getOrDefault(emptyList())
            _uiState.update { it.copy(products = list, isLoadingProducts = false) }
        }
    }

    fun setStockFilter(filter: String) {
        _uiState.update { it.copy(stockFilter = filter) }
    }

    fun setStockCategory(category: String) {
        _uiState.update { it.copy(selectedStockCategory = category) }
    }

    fun setStockSearchQuery(query: String) {
        _uiState.update { it.copy(stockSearchQuery = query) }
    }

    /**
     * Updates optimistically: the flag flips in state at once and the product is marked as
     * updating. A product with an empty id is ignored.
     */
    fun toggleProductStock(product: KdsProduct) {
        val productId = product.productId
        if (productId.isEmpty()) return

        // With inStock true, newStatus is false and the item shows out of stock right away; if the
        // request fails it is set back to true.
        val newStatus = !product.inStock
        val previousStatus = product.inStock

        _uiState.update { state ->
            val updatedProducts = state.products.map {
                if (it.productId == productId) it.copy(inStock = newStatus) else it
            }
            state.copy(
                products = updatedProducts,
                updatingProductIds = state.updatingProductIds + productId
            )
        }

        viewModelScope.launch {
            // The staff token may be null here, and it is passed through as it is.
            val result = repository.updateProductStock(productId, newStatus, _uiState.value.staffToken)
            result.onSuccess {
                _uiState.update { state ->
                    state.copy(
                        statusMessage = "${product.name} is now ${if (newStatus) "🟢 In Stock" else "🔴 Out of Stock"}",
                        updatingProductIds = state.updatingProductIds - productId
                    )
                }
            }
            // On failure only this product's flag is reverted, and it is removed from the updating
            // set on either outcome so its control re-enables.
            result.onFailure { err ->
                _uiState.update { state ->
                    val revertedProducts = state.products.map {
                        if (it.productId == productId) it.copy(inStock = previousStatus) else it
                    }
                    state.copy(
                        products = revertedProducts,
                        statusMessage = "Failed to update stock: ${err.message}",
                        updatingProductIds = state.updatingProductIds - productId
                    )
                }
            }
        }
    }

    /**
     * The stream listener and the sound manager are released by hand; the polling, clock and all
     * other coroutines stop because viewModelScope is cancelled when the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        streamManager?.release()
        soundManager.release()
    }
}
