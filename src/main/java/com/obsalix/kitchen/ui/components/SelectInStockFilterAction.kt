/*
 * A callback object that sets the stock filter to "IN_STOCK" when called.
 */
package com.obsalix.kitchen.ui.components

internal class SelectInStockFilterAction(
    private val onStockFilterChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onStockFilterChange("IN_STOCK")
    }
}
