package com.obsalix.kitchen.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.ui.components.HideReadyItemsToggleHandler
import com.obsalix.kitchen.ui.components.KdsTopBar
import com.obsalix.kitchen.util.KdsLanguage
import com.obsalix.kitchen.viewmodel.KdsUiState
import com.obsalix.kitchen.viewmodel.OrderFilter

/**
 * The kitchen display: top bar, optional error banner, and the summary plus tickets area.
 * Status messages appear as snackbars and are cleared once shown.
 */
@Composable
fun KdsMainScreen(
    uiState: KdsUiState,
    onFetchOrdersManual: () -> Unit,
    onSetFilter: (OrderFilter) -> Unit,
    onSetSearchQuery: (String) -> Unit,
    onToggleSummaryExpansion: () -> Unit,
    onSetLanguage: (KdsLanguage) -> Unit,
    onMarkItemReady: (String, String) -> Unit,
    onMarkAllItemsReady: (String) -> Unit,
    onMarkAllItemsServed: (String) -> Unit,
    onPrintOrderKot: (Order) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenStockMenu: () -> Unit,
    onToggleHideReadyItems: (Boolean) -> Unit,
    onToggleShowServedItems: (Boolean) -> Unit,
    onClearNotification: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val snackbarHostState = remember { SnackbarHostState() }

    // Clearing only after the snackbar closes: clearing first would change the key and cancel it.
    val message = uiState.statusMessage
    LaunchedEffect(message) {
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            onClearNotification()
        }
    }

    Scaffold(
        topBar = {
            KdsTopBar(
                selectedFilter = uiState.selectedFilter,
                allOrders = uiState.orders,
                searchQuery = uiState.searchQuery,
                isSummaryExpanded = uiState.isSummaryExpanded,
                currentLanguage = uiState.selectedLanguage,
                strings = uiState.strings,
                showServedItems = uiState.showServedItems,
                hideReadyItems = uiState.hideReadyItems,
                isKitchenCumService = uiState.isKitchenCumService,
                activeKitchenName = uiState.selectedKitchenName,
                onSelectFilter = onSetFilter,
                onSearchChange = onSetSearchQuery,
                onRefresh = onFetchOrdersManual,
                onToggleSummary = onToggleSummaryExpansion,
                onToggleShowServedItems = onToggleShowServedItems,
                // The top bar reports "show ready"; the handler turns it into "hide ready".
                onToggleHideReadyItems = HideReadyItemsToggleHandler(onToggleHideReadyItems),
                onSelectLanguage = onSetLanguage,
                onOpenSettings = onOpenSettings
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onOpenStockMenu,
                icon = { Icon(Icons.Default.Inventory, contentDescription = null) },
                text = { Text("Stock") }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            uiState.errorMessage?.let { error ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, top = 8.dp),
                    shape = MaterialTheme.shapes.small,
                    color = cs.errorContainer
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = cs.onErrorContainer
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(text = error, color = cs.onErrorContainer, fontSize = 13.sp)
                    }
                }
            }

            if (uiState.isLoading && uiState.orders.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = cs.primary)
                }
            } else {
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp)
                ) {
                    KdsMainBoxContent(
                        uiState = uiState,
                        onToggleSummary = onToggleSummaryExpansion,
                        onItemReadyToggle = onMarkItemReady,
                        onMarkAllReady = onMarkAllItemsReady,
                        onMarkAllServed = onMarkAllItemsServed,
                        onPrintKot = onPrintOrderKot,
                        onRefresh = onFetchOrdersManual
                    )
                }
            }
        }
    }
}
