/*
 * A callback object that sets the stock filter to "OUT_OF_STOCK" when called.
 */
package com.obsalix.kitchen.ui.components

internal class SelectOutOfStockFilterAction(
    private val onStockFilterChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onStockFilterChange("OUT_OF_STOCK")
    }
}
