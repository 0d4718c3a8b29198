/*
 * A callback object that clears the search text, then sets the stock filter and the category to
 * "ALL", in that order.
 */
package com.obsalix.kitchen.ui.components

internal class ResetFiltersAction(
    private val onSearchChange: (String) -> Unit,
    private val onStockFilterChange: (String) -> Unit,
    private val onCategoryChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSearchChange("")
        onStockFilterChange("ALL")
        onCategoryChange("ALL")
    }
}
