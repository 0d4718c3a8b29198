/*
 * Lays out the main kitchen display area based on the available width. Below 760dp it stacks the
 * summary above a one-column orders grid. At wider widths it places the summary beside a two- or
 * three-column grid. Whether the summary is open comes only from uiState.isSummaryExpanded, and
 * every open or close goes through onToggleSummary, so the composable keeps no state of its own.
 * It must run inside BoxWithConstraints, which supplies maxWidth.
 */
package com.obsalix.kitchen.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.viewmodel.KdsUiState

@Composable
internal fun BoxWithConstraintsScope.KdsMainBoxContent(
    uiState: KdsUiState,
    onToggleSummary: () -> Unit,
    onItemReadyToggle: (String, String) -> Unit,
    onMarkAllReady: (String) -> Unit,
    onMarkAllServed: (String) -> Unit,
    onPrintKot: (Order) -> Unit,
    onRefresh: () -> Unit
) {
    // The comparison is strict: a maxWidth of 720.dp picks the stacked layout, while exactly
    // 760.dp picks the side-by-side one.
    val isPhoneScreen = maxWidth < 760.dp

    if (!isPhoneScreen) {
        // Wide screens show the summary as a side panel next to the grid
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // During the exit animation the panel stays composed, so for a moment it shares the
            // row with the pill below, which appears as soon as isSummaryExpanded turns false.
            AnimatedVisibility(
                visible = uiState.isSummaryExpanded,
                enter = slideInHorizontally() + fadeIn(),
                exit = slideOutHorizontally() + fadeOut()
            ) {
                KdsRowSummaryPanel(
                    uiState = uiState,
                    onToggleSummary = onToggleSummary
                )
            }

            // Unlike the narrow layout, this makes no summary.isNotEmpty() check, so a wide screen
            // shows the panel or this pill even when the summary is empty.
            if (!uiState.isSummaryExpanded) {
                // The whole pill is the click target, and only its end corners are rounded, so it
                // sits flat against the start edge.
                Surface(
                    onClick = onToggleSummary,
                    modifier = Modifier.padding(vertical = 4.dp),
                    shape = RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 3.dp
                ) {
                    KdsSummaryPill(uiState = uiState)
                }
            }

            // The grid gets two columns when the panel takes width and three when only the pill
            // does; weight(1f) gives the grid all the width left after them.
            OrdersGrid(
                uiState = uiState,
                columns = if (uiState.isSummaryExpanded) 2 else 3,
                onItemReadyToggle = onItemReadyToggle,
                onMarkAllReady = onMarkAllReady,
                onMarkAllServed = onMarkAllServed,
                onPrintKot = onPrintKot,
                onRefresh = onRefresh,
                modifier = Modifier.weight(1f)
            )
        }
    } else {
        // Narrow screens stack the summary above a single-column grid
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An empty summary keeps both this panel and the bar below hidden whatever
            // isSummaryExpanded says, which leaves only the grid.
            AnimatedVisibility(
                visible = uiState.isSummaryExpanded && uiState.summary.isNotEmpty(),
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                KdsColumnSummaryPanel(
                    uiState = uiState,
                    onToggleSummary = onToggleSummary
                )
            }

            // The negated expanded flag keeps this bar and the panel above from showing together,
            // apart from the panel's exit animation.
            if (!uiState.isSummaryExpanded && uiState.summary.isNotEmpty()) {
                Surface(
                    onClick = onToggleSummary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 2.dp
                ) {
                    KdsSummaryBar(uiState = uiState)
                }
            }

            // Column measures this after the summary, so fillMaxSize takes only the height left
            // below it.
            OrdersGrid(
                uiState = uiState,
                columns = 1,
                onItemReadyToggle = onItemReadyToggle,
                onMarkAllReady = onMarkAllReady,
                onMarkAllServed = onMarkAllServed,
                onPrintKot = onPrintKot,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
