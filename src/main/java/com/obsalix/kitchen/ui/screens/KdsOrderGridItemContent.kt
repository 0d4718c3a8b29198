/*
 * Builds the index-based item-content lambda for a lazy grid, where each call renders the
 * OrderCard for items[index]. The display flags, strings and currentTimeMillis come from the
 * uiState captured when the lambda is built. Cards therefore see a newer state only after this
 * function is called again with that state.
 */
package com.obsalix.kitchen.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.ui.components.OrderCard
import com.obsalix.kitchen.viewmodel.KdsUiState

internal fun KdsOrderGridItemContent(
    items: List<Order>,
    uiState: KdsUiState,
    onItemReadyToggle: (String, String) -> Unit,
    onMarkAllReady: (String) -> Unit,
    onMarkAllServed: (String) -> Unit,
    onPrintKot: (Order) -> Unit
): @Composable LazyGridItemScope.(Int) -> Unit {
    // items[index] throws for any index outside 0 until items.size.
    return { index ->
        val order = items[index]
        OrderCard(
            order = order,
            currentTimeMillis = uiState.currentTimeMillis,
            strings = uiState.strings,
            hideReadyItems = uiState.hideReadyItems,
            showServedItems = uiState.showServedItems,
            isKitchenCumService = uiState.isKitchenCumService,
            onItemReadyToggle = onItemReadyToggle,
            onMarkAllReady = onMarkAllReady,
            onMarkAllServed = onMarkAllServed,
            onPrintKot = onPrintKot
        )
    }
}
