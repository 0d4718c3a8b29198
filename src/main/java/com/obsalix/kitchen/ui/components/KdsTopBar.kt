/*
 * Renders the kitchen display's top header bar from state that the caller passes in, and sends
 * every user action back out through callbacks. The bar has three areas. The left area has a
 * settings button and a search pill. The middle area has a scrollable row of order-filter chips,
 * each counting matching orders from allOrders. The right area has a visibility switch and a
 * refresh button. The switch either shows served items or hides ready items, depending on
 * isKitchenCumService. The bar keeps no state of its own, so a chip, switch or search change shows
 * on screen only after the caller updates selectedFilter, searchQuery, showServedItems or
 * hideReadyItems.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.ui.theme.kdsPrimaryGreen
import com.obsalix.kitchen.util.KdsLanguage
import com.obsalix.kitchen.util.KdsStrings
import com.obsalix.kitchen.viewmodel.OrderFilter

/**
 * Compact KDS header — gear + always-visible search (glass pill).
 * Ordertype pills with translated labels, order count pills, and Refresh CTA.
 */
@Composable
fun KdsTopBar(
    selectedFilter: OrderFilter,
    allOrders: List<Order>,
    searchQuery: String,
    isSummaryExpanded: Boolean = true,
    currentLanguage: KdsLanguage = KdsLanguage.EN,
    strings: KdsStrings,
    showServedItems: Boolean = false,
    hideReadyItems: Boolean = false,
    isKitchenCumService: Boolean = true,
    activeKitchenName: String = "",
    onSelectFilter: (OrderFilter) -> Unit,
    onSearchChange: (String) -> Unit,
    onRefresh: () -> Unit,
    onToggleSummary: (() -> Unit)? = null,
    onToggleShowServedItems: (Boolean) -> Unit,
    onToggleHideReadyItems: ((Boolean) -> Unit)? = null,
    onSelectLanguage: ((KdsLanguage) -> Unit)? = null,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A short alias for the theme colours, which the bar reads many times.
    val cs = MaterialTheme.colorScheme

    // A full-width surface with a small shadow, so the header stands out above the content below
    // it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = cs.surface,
        shadowElevation = 3.dp
    ) {
        // SpaceBetween pushes the left and right groups to the edges, and the middle chip row sits
        // in the space between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ── LEFT: Gear + Search (glass pill) ──────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Calls onOpenSettings directly; the 40 dp button size keeps the tap target larger
                // than the 24 dp icon.
                IconButton(onOpenSettings, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Default.Settings, "Settings",
                        modifier = Modifier.size(24.dp), tint = cs.onSurface)
                }
                Spacer(Modifier.width(4.dp))
                // A faint 24 dp divider separates the settings button from the search pill; the
                // spacers on both sides keep the gaps even.
                VerticalDivider(
                    modifier = Modifier
                        .height(24.dp)
                        .padding(horizontal = 2.dp),
                    color = cs.outline.copy(alpha = 0.25f)
                )
                Spacer(Modifier.width(4.dp))

                // ── Glass search pill — always expanded, semi-transparent bg ──
                Surface(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .widthIn(min = 180.dp, max = 250.dp)
                        .height(36.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = cs.surfaceVariant.copy(alpha = 0.55f),
                    border = BorderStroke(1.dp, cs.outline.copy(alpha = 0.25f))
                ) {
                    // The search text shown is always searchQuery, and each edit is passed out
                    // through onSearchChange.
                    SearchField(
                        query = searchQuery,
                        onQueryChange = onSearchChange,
                        strings = strings,
                    )
                }
            }

            // ── MIDDLE: Filter pills ──────────────────────────────────
            Row(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Draws one chip per OrderFilter entry, in the order the enum declares them, so a
                // new entry shows up here without changes to this code.
                OrderFilter.entries.forEach { filter ->
                    val count = if (filter.orderType == null) allOrders.size
                    else allOrders.count { it.typeEnum == filter.orderType }
                    // Only the chip equal to selectedFilter gets the selected styling.
                    val isSelected = selectedFilter == filter

                    // ALL uses a neutral style; order types use their badge color
                    val isAll = (filter == OrderFilter.ALL)
                    // A filter with no orderType falls back to kdsPrimaryGreen for its accent
                    // colour; the ALL chip does not use this value, because each colour choice
                    // below checks isAll first.
                    val ot = filter.orderType
                    val otColor = ot?.badgeColor ?: kdsPrimaryGreen

                    val chipColor = if (isAll) {
                        // ALL chip is always white
                        Color.White
                    } else {
                        // Unselected: 12% alpha (translucent), Selected: solid color
                        if (isSelected) otColor else otColor.copy(alpha = 0.12f)
                    }

                    // The selected ALL chip gets a thicker 1.5 dp dark border in place of a fill
                    // colour, because its background stays white either way.
                    val borderColor = if (isAll) {
                        if (isSelected) BorderStroke(1.5.dp, Color(0xFF0F172A))
                        else BorderStroke(1.dp, Color(0xFFCBD5E1))
                    } else {
                        // Type chips keep a border in their own badge colour: solid when selected,
                        // 40% alpha otherwise.
                        BorderStroke(1.dp, if (isSelected) otColor else otColor.copy(alpha = 0.4f))
                    }

                    // On a selected type chip the label turns white to read against the solid
                    // fill; unselected chips use the type colour as their text.
                    val textColor = if (isAll) {
                        if (isSelected) Color(0xFF0F172A) else Color(0xFF64748B)
                    } else {
                        if (isSelected) Color.White else otColor
                    }

                    // The count bubble is a faint tint on unselected type chips and a translucent
                    // white on selected ones, so it stays visible against either background.
                    val badgeColor = if (isAll) {
                        if (isSelected) Color(0xFF0F172A) else Color(0xFFF1F5F9)
                    } else {
                        if (isSelected) Color.White.copy(alpha = 0.25f) else otColor.copy(alpha = 0.18f)
                    }

                    // The count text follows the same rule as the label text, except on the
                    // selected ALL chip, where it is white against the dark bubble.
                    val badgeTextColor = if (isAll) {
                        if (isSelected) Color.White else Color(0xFF64748B)
                    } else {
                        if (isSelected) Color.White else otColor
                    }

                    // Tapping a chip only reports it through onSelectFilter. Only the selected ALL
                    // chip gets a 1 dp shadow, because its white fill would otherwise blend into
                    // the bar.
                    Surface(
                        onClick = { onSelectFilter(filter) },
                        shape = RoundedCornerShape(16.dp),
                        color = chipColor,
                        tonalElevation = 0.dp,
                        shadowElevation = if (isAll && isSelected) 1.dp else 0.dp,
                        border = borderColor
                    ) {
                        // All colours are worked out above and passed in, so FilterTabContent only
                        // lays out the label and count with what it is given.
                        FilterTabContent(
                            filter = filter,
                            strings = strings,
                            isSelected = isSelected,
                            labelColor = textColor,
                            countBgColor = badgeColor,
                            count = count,
                            countTextColor = badgeTextColor
                        )
                    }
                }
            }

            // ── RIGHT: Show Served toggle + Refresh ───────────────────
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only one of the two visibility toggles appears. Combined kitchen-and-service
                // mode controls served items, and the other mode controls ready items.
                if (isKitchenCumService) {
                    // Making the whole row clickable lets a tap on the icon or label toggle as
                    // well. It sends !showServedItems, the same value the switch reports when it
                    // flips.
                    Row(
                        modifier = Modifier.clickable { onToggleShowServedItems(!showServedItems) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon has a null content description because the text label next to
                        // it already names the control.
                        Icon(
                            if (showServedItems) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                            null, modifier = Modifier.size(16.dp),
                            tint = if (showServedItems) kdsPrimaryGreen else cs.onSurfaceVariant
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = "Show Served",
                            color = cs.onSurface,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.width(2.dp))
                        // Modifier.scale only shrinks how the switch is drawn; its layout still
                        // takes up the full unscaled size.
                        Switch(
                            checked = showServedItems,
                            onCheckedChange = { onToggleShowServedItems(it) },
                            modifier = Modifier.scale(0.7f),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = kdsPrimaryGreen
                            )
                        )
                    }
                } else {
                    // KDS-only mode: the switch is checked while ready items are shown
                    Row(
                        modifier = Modifier.clickable { onToggleHideReadyItems?.invoke(hideReadyItems) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon is inverted compared with the served toggle: the open-eye green
                        // icon means ready items are not hidden.
                        Icon(
                            if (hideReadyItems) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            null, modifier = Modifier.size(16.dp),
                            tint = if (hideReadyItems) cs.onSurfaceVariant else kdsPrimaryGreen
                        )
                        Spacer(Modifier.width(4.dp))
                        // The label follows the current state, so hideReadyItems = true reads
                        // "Hide Ready" and false reads "Show Ready".
                        Text(
                            text = if (hideReadyItems) "Hide Ready" else "Show Ready",
                            color = cs.onSurface,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.width(2.dp))
                        // The switch is checked while ready items are shown. With hideReadyItems =
                        // false the switch is on, a tap reports it = false, and that equals
                        // hideReadyItems. The row's click sends hideReadyItems as well, so both
                        // paths pass the same Boolean. Because the callback is optional, both
                        // paths do nothing when it is null.
                        Switch(
                            checked = !hideReadyItems,
                            onCheckedChange = { onToggleHideReadyItems?.invoke(it) },
                            modifier = Modifier.scale(0.7f),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = kdsPrimaryGreen
                            )
                        )
                    }
                }
                // Refresh only calls onRefresh; reloading the orders is left to the caller.
                IconButton(
                    onClick = onRefresh
                ) {
                    Icon(
                        Icons.Default.Refresh,
                        "Refresh",
                        modifier = Modifier.size(24.dp),
                        tint = cs.onSurface
                    )
                }
            }
        }
    }
}
