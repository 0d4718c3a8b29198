package com.obsalix.kitchen.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.viewmodel.KdsUiState

/**
 * The tickets in a fixed number of columns, or an empty state when nothing is displayed.
 */
@Composable
internal fun OrdersGrid(
    uiState: KdsUiState,
    columns: Int,
    onItemReadyToggle: (String, String) -> Unit,
    onMarkAllReady: (String) -> Unit,
    onMarkAllServed: (String) -> Unit,
    onPrintKot: (Order) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    val orders = uiState.displayedOrders

    if (orders.isEmpty()) {
        val cs = MaterialTheme.colorScheme
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = cs.primary
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = uiState.strings.allCaughtUp,
                color = cs.onSurface,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = uiState.strings.noPendingTickets,
                modifier = Modifier.widthIn(max = 420.dp),
                color = cs.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            OutlinedButton(onClick = onRefresh) {
                Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Refresh")
            }
        }
    } else {
        // Bottom padding keeps the last cards clear of the floating Stock button.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 72.dp)
        ) {
            items(
                count = orders.size,
                key = KdsOrderKeyLookup(orders, kdsOrderDisplayId),
                span = KdsOrderSpanLookup(orders) { GridItemSpan(1) },
                contentType = KdsOrderContentTypeLookup(orders, kdsNullContentType),
                itemContent = KdsOrderGridItemContent(
                    orders,
                    uiState,
                    onItemReadyToggle,
                    onMarkAllReady,
                    onMarkAllServed,
                    onPrintKot
                )
            )
        }
    }
}
