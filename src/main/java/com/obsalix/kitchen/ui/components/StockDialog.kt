/*
 * Renders a near-full-screen stock dialog that displays state and forwards user actions. The
 * filter, category, search text, loading flag, counts, logged-in member and the IDs being updated
 * all arrive as parameters. StockStatusDialog stacks a header, stock-state chips, a horizontally
 * scrolling category row, a search field with a reset button and a product grid. Each control
 * reports its change through the matching callback, mostly wrapped in action objects built from
 * those callbacks. StockChip appends a count to each stock chip, and the label and icon lambdas
 * come from the shared StockStatusDialogSlots object.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obsalix.kitchen.model.KdsProduct
import com.obsalix.kitchen.model.Member

/**
 * Stock status of the products, for a logged-in staff member. The products arrive already
 * filtered; the chips, category row and search only report changes to the caller.
 */
@Composable
fun StockStatusDialog(
    products: List<KdsProduct>,
    isLoadingProducts: Boolean,
    stockFilter: String,
    selectedStockCategory: String,
    stockSearchQuery: String,
    updatingProductIds: Set<String>,
    loggedInMember: Member?,
    categories: List<String>,
    inStockCount: Int,
    outOfStockCount: Int,
    onSetStockFilter: (String) -> Unit,
    onSetStockCategory: (String) -> Unit,
    onSetStockSearchQuery: (String) -> Unit,
    onToggleProductStock: (KdsProduct) -> Unit,
    onFetchProducts: () -> Unit,
    onLogoutStaff: () -> Unit,
    onDismiss: () -> Unit
) {
    val cs = MaterialTheme.colorScheme

    // With the platform default width turned off, the Surface can take 92% of the window's width
    // and height instead of the platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(20.dp),
            color = cs.surface,
            tonalElevation = 6.dp
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                // Header: title, staff member, logout, refresh and close
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Stock Status",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        // The member line and the Logout button appear only while a member is
                        // logged in. Refresh and Close are always shown.
                        if (loggedInMember != null) {
                            Text(
                                text = "${loggedInMember.fullName} · ${loggedInMember.displayRole}",
                                style = MaterialTheme.typography.bodySmall,
                                color = cs.onSurfaceVariant
                            )
                        }
                    }
                    if (loggedInMember != null) {
                        TextButton(onClick = onLogoutStaff) {
                            Text("Logout")
                        }
                    }
                    // A refresh that runs while products are already listed keeps the grid
                    // visible, because the loading spinner below shows only for an empty list.
                    IconButton(onClick = onFetchProducts) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                }
                Spacer(Modifier.height(12.dp))

                // Stock state chips
                val chipColors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = cs.primary,
                    selectedLabelColor = cs.onPrimary
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The filter values are compared as the plain strings "ALL", "IN_STOCK" and
                    // "OUT_OF_STOCK", so any other value leaves all three chips unselected. The
                    // All count is the sum of the other two: 12 in stock and 3 out gives 15.
                    val allSelected = stockFilter == "ALL"
                    StockChip(allSelected, SelectAllStockFilterAction(onSetStockFilter), chipColors, inStockCount + outOfStockCount) {
                        // When All is selected, its label switches to the shared bold onPrimary
                        // label from StockStatusDialogSlots. That color matches the
                        // selectedLabelColor set in chipColors.
                        if (allSelected) StockStatusDialogSlots.allChipLabel(this) else Text("All")
                    }
                    StockChip(stockFilter == "IN_STOCK", SelectInStockFilterAction(onSetStockFilter), chipColors, inStockCount) {
                        Text("In Stock")
                    }
                    StockChip(stockFilter == "OUT_OF_STOCK", SelectOutOfStockFilterAction(onSetStockFilter), chipColors, outOfStockCount) {
                        Text("Out of Stock")
                    }
                }

                // Category chips
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A category chip is selected by exact string equality with
                    // selectedStockCategory. If no category matches, no chip is highlighted. The
                    // row scrolls sideways instead of wrapping when there are many categories.
                    categories.forEach { cat ->
                        FilterChip(
                            selected = cat == selectedStockCategory,
                            onClick = SelectCategoryAction(onSetStockCategory, cat),
                            label = { CategoryLabel(cat)() }
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))

                // Search and reset
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // onValueChange goes straight to the caller, so the field shows only what the
                    // caller stores back into stockSearchQuery. The trailing clear button is built
                    // from the current query and the same setter.
                    OutlinedTextField(
                        value = stockSearchQuery,
                        onValueChange = onSetStockSearchQuery,
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Search products") },
                        leadingIcon = StockStatusDialogSlots.searchIcon,
                        trailingIcon = { SearchClearButton(stockSearchQuery, onSetStockSearchQuery)() },
                        singleLine = true
                    )
                    // The reset action is built from all three setters, so search, stock filter
                    // and category are reset from a single click.
                    OutlinedButton(
                        onClick = ResetFiltersAction(onSetStockSearchQuery, onSetStockFilter, onSetStockCategory),
                        content = StockStatusDialogSlots.resetFiltersLabel
                    )
                }
                Spacer(Modifier.height(12.dp))

                // Products
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // An empty list shows the spinner while loading and "No products" otherwise.
                    // Any non-empty list shows the grid, even during loading. Adaptive cells of at
                    // least 200 dp with 12 dp gaps give three columns on a 700 dp wide grid, since
                    // (700 + 12) / (200 + 12) rounds down to 3.
                    when {
                        isLoadingProducts && products.isEmpty() -> CircularProgressIndicator()
                        products.isEmpty() -> Text(
                            text = "No products",
                            color = cs.onSurfaceVariant
                        )
                        else -> LazyVerticalGrid(
                            columns = GridCells.Adaptive(200.dp),
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            content = ProductGrid(products, updatingProductIds, onToggleProductStock)
                        )
                    }
                }
            }
        }
    }
}

/** A stock state chip: its label, then the count. */
@Composable
private fun StockChip(
    selected: Boolean,
    onClick: () -> Unit,
    colors: SelectableChipColors,
    count: Int,
    label: @Composable RowScope.() -> Unit
) {
    // The label slot runs inside a Row, which is why it takes a RowScope receiver. The count
    // composable comes after it, so the chip reads label first, then count.
    FilterChip(
        selected = selected,
        onClick = onClick,
        colors = colors,
        label = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                label()
                // StockFilterChipCount is constructed with the count and invoked at once as the
                // composable that draws it.
                StockFilterChipCount(count)()
            }
        }
    )
}
