/*
 * Fills a lazy grid with one stock card per product, in list order. A card is marked as updating
 * when its product id is in the updating set. Each card's toggle calls the caller's handler with
 * that card's product.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridScope
import com.obsalix.kitchen.model.KdsProduct

internal class ProductGrid(
    private val products: List<KdsProduct>,
    private val updatingProductIds: Set<String>,
    private val onToggleStock: (KdsProduct) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        // Grid items are keyed by product id.
        grid.items(
            count = products.size,
            key = { i -> products[i].productId },
            contentType = { null },
            itemContent = { index ->
                val product = products[index]
                ProductStockCard(
                    product = product,
                    isUpdating = product.productId in updatingProductIds,
                    onToggleStock = { onToggleStock(product) },
                )
            },
        )
    }
}
