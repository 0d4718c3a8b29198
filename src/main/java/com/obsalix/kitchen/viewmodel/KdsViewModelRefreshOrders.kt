/*
 * Fetches orders and folds the result into UI state. On success, display IDs missing from
 * previousOrderIds mark new orders, which chime and, with autoPrintKot on, print, except on the
 * initial load; the stored ID set is then replaced wholesale. On failure the order lists stay and
 * only errorMessage and isLoading change.
 */
package com.obsalix.kitchen.viewmodel

import kotlinx.coroutines.flow.update

internal suspend fun refreshOrdersFromServer(isInitial: Boolean, vm: KdsViewModel): Unit = with(vm) {
    if (isInitial) {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
    }
    val result = repository.fetchOrders()
    result.fold(
        onSuccess = { orders ->
            val newIds = orders.map { it.displayId }.toSet()

            // Orders not seen in the previous fetch
            val newOrders = orders.filter { it.displayId !in previousOrderIds }
            if (!isInitial && newOrders.isNotEmpty()) {
                // Example: with previous IDs {A, B} and fetched {B, C}, only C chimes and prints,
                // and the stored set becomes {B, C}.
                soundManager.playNewOrderChime(_uiState.value.soundEnabled)
                
                if (_uiState.value.autoPrintKot) {
                    newOrders.forEach { order ->
                        printManager.printOrder(order)
                    }
                }
            }

            previousOrderIds = newIds

            _uiState.update { state ->
                val filtered = applyFilterAndSearch(orders, state.selectedFilter, state.searchQuery)
                // The summary covers only the filtered orders, not the full fetch.
                state.copy(
                    isLoading = false,
                    orders = orders,
                    displayedOrders = filtered,
                    summary = repository.buildSummary(filtered),
                    errorMessage = null,
                    lastRefreshedAt = System.currentTimeMillis()
                )
            }
        },
        onFailure = { error ->
            _uiState.update { state ->
                state.copy(
                    isLoading = false,
                    errorMessage = error.localizedMessage ?: "Failed to load orders"
                )
            }
        }
    )
}
