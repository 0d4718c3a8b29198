/*
 * A callback object that sets the stock filter to its "ALL" value.
 */
package com.obsalix.kitchen.ui.components

internal class SelectAllStockFilterAction(
    private val onStockFilterChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onStockFilterChange("ALL")
    }
}
