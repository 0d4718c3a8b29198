/*
 * Shows one product from the stock list as a card with its name, category, price, a stock label
 * and a single toggle button. The card keeps no state of its own. Tapping only calls
 * onToggleStock, and the caller decides when to pass isUpdating and an updated product back in.
 * The button's color and label both follow product.inStock, and while isUpdating is true a spinner
 * replaces the label.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obsalix.kitchen.model.KdsProduct

/**
 * Color of the "In Stock" label; the out-of-stock label uses the theme's error color instead.
 */
private val InStockGreen = Color(0xFF10B981)

/**
 * One product in the stock grid. The button marks an in-stock product out of stock and the other
 * way round; while an update runs it is disabled and shows a spinner.
 */
@Composable
internal fun ProductStockCard(
    product: KdsProduct,
    isUpdating: Boolean,
    onToggleStock: () -> Unit
) {
    val cs = MaterialTheme.colorScheme

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Long names wrap to at most two lines and are then cut with an ellipsis, which keeps
            // the card heights bounded.
            Text(
                text = product.name,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = product.displayCategory,
                style = MaterialTheme.typography.bodySmall,
                color = cs.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Formats with two decimals in the device's default locale, e.g. 12.5 becomes
                // "12.50". Some locales use a comma as the separator.
                Text(
                    text = String.format("%.2f", product.price),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = if (product.inStock) "In Stock" else "Out of Stock",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (product.inStock) InStockGreen else cs.error
                )
            }
            Spacer(Modifier.height(8.dp))
            // The button is disabled while isUpdating is true, so it takes no taps until the
            // caller clears that flag.
            Button(
                onClick = onToggleStock,
                enabled = !isUpdating,
                modifier = Modifier.fillMaxWidth(),
                colors = if (product.inStock) {
                    // An in-stock product's button will mark it out of stock, so it uses the error
                    // colors; otherwise the default button colors apply.
                    ButtonDefaults.buttonColors(containerColor = cs.error, contentColor = cs.onError)
                } else {
                    ButtonDefaults.buttonColors()
                }
            ) {
                // The spinner takes priority over both labels. The labels come from
                // StockStatusDialogSlots, called with this Button's RowScope as the receiver.
                if (isUpdating) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp
                    )
                } else if (product.inStock) {
                    StockStatusDialogSlots.markOutOfStockLabel(this)
                } else {
                    StockStatusDialogSlots.markInStockLabel(this)
                }
            }
        }
    }
}
