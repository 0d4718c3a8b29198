/*
 * Holds one immutable snapshot of everything the kitchen display screen shows: orders, display and
 * printer settings, update progress, and the staff PIN and stock dialogs. Because it is a data
 * class with only vals, any change means building a new instance with copy. The properties in the
 * class body are getters with no backing field, so categories, filtered products and counters are
 * recomputed from the current lists on every read.
 */
package com.obsalix.kitchen.viewmodel

import com.obsalix.kitchen.data.KdsPurpose
import com.obsalix.kitchen.model.KdsKitchen
import com.obsalix.kitchen.model.KdsProduct
import com.obsalix.kitchen.model.Member
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.model.SummaryItem
import com.obsalix.kitchen.util.BtPrinterDeviceInfo
import com.obsalix.kitchen.util.KdsLanguage
import com.obsalix.kitchen.util.KdsStrings
import com.obsalix.kitchen.util.TimeUtils
import com.obsalix.kitchen.util.UsbPrinterDeviceInfo

/**
 * currentTimeMillis is captured when an instance is built, so the rush count only moves forward
 * when a new snapshot supplies a fresh time.
 */
data class KdsUiState(
    val orders: List<Order> = emptyList(),
    val displayedOrders: List<Order> = emptyList(),
    val summary: List<SummaryItem> = emptyList(),
    val selectedFilter: OrderFilter = OrderFilter.ALL,
    val searchQuery: String = "",
    val isLoading: Boolean = false,
    val isSyncing: Boolean = false,
    val errorMessage: String? = null,
    val isFirebaseConnected: Boolean = false,
    val currentTimeMillis: Long = System.currentTimeMillis(),
    val merchantCode: String = "",
    val serverUrl: String = "",
    val soundEnabled: Boolean = true,
    val hapticsEnabled: Boolean = true,
    val keepScreenOn: Boolean = true,
    val isDarkTheme: Boolean = false,
    val showSettingsDialog: Boolean = false,
    val isSummaryExpanded: Boolean = true,
    val hideReadyItems: Boolean = false,
    val showServedItems: Boolean = false,
    val showUnpaidSelfServeTakeAway: Boolean = false,
    val kdsPurpose: String = KdsPurpose.KITCHEN_CUM_SERVICE, // "Kitchen cum Service" | "Only Kitchen"
    val kitchens: List<KdsKitchen> = emptyList(),
    val selectedKitchenId: String = "",
    val selectedKitchenName: String = "All Kitchens",
    val selectedLanguage: KdsLanguage = KdsLanguage.EN,
    val strings: KdsStrings = KdsStrings(KdsLanguage.EN),
    val printerType: String = "USB_ESC_POS",
    val printerUsbDevice: String = "",
    val availableUsbDevices: List<UsbPrinterDeviceInfo> = emptyList(),
    val printerBtDevice: String = "",
    val availableBtDevices: List<BtPrinterDeviceInfo> = emptyList(),
    val printerIp: String = "",
    val printerPort: Int = 9100,
    val autoPrintKot: Boolean = false,
    val paperWidth: String = "80mm",

    // APK Update properties
    val currentVersionName: String = "1.0.0",
    val currentVersionCode: Int = 1,
    val apkUpdateUrl: String = "https://downloads.example/apps/kds.apk",
    val isDownloadingApk: Boolean = false,
    val apkDownloadProgress: Int = 0,
    val statusMessage: String? = null,

    // Staff PIN and stock status properties
    val showStaffLoginDialog: Boolean = false,
    val showStockDialog: Boolean = false,
    val members: List<Member> = emptyList(),
    val isLoadingMembers: Boolean = false,
    val selectedPinMember: Member? = null,
    val enteredPin: String = "",
    val pinError: String? = null,
    val pinValidationLoading: Boolean = false,
    val loggedInMember: Member? = null,
    val staffToken: String? = null,
    val products: List<KdsProduct> = emptyList(),
    val isLoadingProducts: Boolean = false,
    val stockFilter: String = "ALL",
    val selectedStockCategory: String = "ALL",
    val stockSearchQuery: String = "",
    val updatingProductIds: Set<String> = emptySet(),
    val lastRefreshedAt: Long = 0L
) {
    // Derived categories from products — skip 24-char hex strings
    val stockCategories: List<String> get() {
        // Blank categories are dropped, duplicates are removed, and the result is sorted in plain
        // case-sensitive string order, e.g. Drinks, an empty string, Drinks and Bakery become
        // Bakery and Drinks.
        val raw = products.map { it.displayCategory }
            .filter { it.isNotEmpty() && !it.matches(Regex("^[0-9a-fA-F]{24}$")) }
            .distinct().sorted()
        // "ALL" is placed first, ahead of the sorted names, so the list is never empty even when
        // there are no products.
        return listOf("ALL") + raw
    }

    // Product list filtered by stock state, category and search text
    val filteredProducts: List<KdsProduct> get() {
        // Any stockFilter value other than the two named ones lets every product through this
        // check.
        return products.filter { product ->
            val matchesFilter = when (stockFilter) {
                "IN_STOCK" -> product.inStock
                "OUT_OF_STOCK" -> !product.inStock
                else -> true
            }
            // Unlike the case-sensitive category list, this comparison ignores case.
            val matchesCat = selectedStockCategory == "ALL" ||
                product.displayCategory.equals(selectedStockCategory, ignoreCase = true)
            // The query is trimmed only for matching, so a query made only of spaces counts as
            // blank and filters nothing.
            val matchesSearch = stockSearchQuery.isBlank() ||
                product.name.contains(stockSearchQuery.trim(), ignoreCase = true)
            // A product is kept only when all three conditions hold.
            matchesFilter && matchesCat && matchesSearch
        }
    }

    // Computed stock counters
    val inStockCount: Int get() = products.count { it.inStock }
    // Together with inStockCount this always adds up to products.size.
    val outOfStockCount: Int get() = products.count { !it.inStock }

    // Counts all loaded orders, not only displayedOrders.
    val totalTicketsCount: Int get() = orders.size
    val totalItemsCount: Int get() = summary.sumOf { it.totalQuantity }.toInt()
    // An order whose createdAt cannot be parsed falls back to currentTimeMillis, giving a
    // difference of zero, so it is never counted as rush.
    val rushTicketsCount: Int get() = orders.count { order ->
        val diffMillis = currentTimeMillis - (TimeUtils.parseDate(order.createdAt)?.time ?: currentTimeMillis)
        // The threshold is ten minutes, e.g. an order created at 12:00 and checked at 12:10 gives
        // exactly 600000 ms and counts.
        diffMillis >= 10 * 60 * 1000L
    }

    // A kdsPurpose matching neither constant makes both this flag and isOnlyKitchen false.
    val isKitchenCumService: Boolean get() = kdsPurpose == KdsPurpose.KITCHEN_CUM_SERVICE
    val isOnlyKitchen: Boolean get() = kdsPurpose == KdsPurpose.ONLY_KITCHEN
}
