/*
 * Draws one kitchen ticket as a card. It works out the order's age in whole minutes from createdAt
 * and the caller's currentTimeMillis, picks an urgency from that age, and filters the items by the
 * caller's ready and served switches. It then lays out the header, item rows, notes and action
 * buttons. The card holds no state: every tap goes back through a callback with the order's
 * displayId (plus the item's displayId for a single item), or with the whole order for printing.
 * Because the age comes from currentTimeMillis, the minute count and urgency only advance when the
 * caller passes a newer time.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.model.OrderItem
import com.obsalix.kitchen.model.OrderUrgency
import com.obsalix.kitchen.ui.theme.kdsPrimaryGreen
import com.obsalix.kitchen.util.KdsStrings
import com.obsalix.kitchen.util.TimeUtils

/**
 * One ticket: header with number, type, table and age; the visible items; notes; actions.
 */
@Composable
fun OrderCard(
    order: Order,
    currentTimeMillis: Long,
    strings: KdsStrings,
    hideReadyItems: Boolean,
    showServedItems: Boolean,
    isKitchenCumService: Boolean,
    onItemReadyToggle: (String, String) -> Unit,
    onMarkAllReady: (String) -> Unit,
    onMarkAllServed: (String) -> Unit,
    onPrintKot: (Order) -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val type = order.typeEnum

    // An unparseable createdAt counts as just created.
    val createdMillis = TimeUtils.parseDate(order.createdAt)?.time ?: currentTimeMillis
    // Integer division floors to whole minutes, so an order 125,000 ms old shows 2. A createdAt
    // later than the current time would give a negative age, which is clamped to 0.
    val minutes = ((currentTimeMillis - createdMillis) / 60_000L).coerceAtLeast(0L)
    // The urgency drives the card border, the header background and the timer tint, and its title
    // appears beside the minutes.
    val urgency = OrderUrgency.fromMinutes(minutes)

    // Ready is tested first, so an item flagged both ready and served follows hideReadyItems
    // alone. With hideReadyItems true it is hidden even when showServedItems is true. Items that
    // are neither ready, served nor delivered are always kept.
    val visibleItems = order.orderItems.filter { item ->
        when {
            item.isReady -> !hideReadyItems
            item.isServed || item.isDelivered -> showServedItems
            else -> true
        }
    }

    // The border reuses the urgency color at 60% alpha, so the outline changes at the same
    // thresholds as the header.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(6.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cs.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.5.dp, urgency.color.copy(alpha = 0.6f))
    ) {
        // ── Header ──────────────────────────────────────────────
        Surface(color = urgency.containerColor, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The number takes the remaining width (weight 1), which pushes the timer icon
                    // and age text to the right edge.
                    Text(
                        text = order.displayNumber,
                        color = cs.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.weight(1f)
                    )
                    Icon(
                        Icons.Default.Timer,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = urgency.color
                    )
                    Spacer(Modifier.width(4.dp))
                    // Reads, for example, "7 min · " followed by the urgency title.
                    Text(
                        text = "$minutes min · ${urgency.title}",
                        color = urgency.color,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The type badge is a pill tinted with the type's badge color at 15% alpha,
                    // behind the icon and title drawn in the full color.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = type.badgeColor.copy(alpha = 0.15f)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                type.icon,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = type.badgeColor
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = type.title,
                                color = type.badgeColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // The table line is left out when the table number is null, empty or
                    // whitespace only.
                    if (!order.tableNumber.isNullOrBlank()) {
                        Text(
                            text = "Table ${order.tableNumber}",
                            color = cs.onSurface,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }

        // ── Items ───────────────────────────────────────────────
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            // Dividers go only between rows (index > 0), so a single visible item gets none. If
            // every item is filtered out, the column is empty but the card still shows.
            visibleItems.forEachIndexed { index, item ->
                if (index > 0) {
                    HorizontalDivider(color = cs.outline.copy(alpha = 0.15f))
                }
                // Tapping a row sends both ids to onItemReadyToggle. The row's status only changes
                // once the caller passes in an updated order.
                OrderItemRow(
                    item = item,
                    onClick = { onItemReadyToggle(order.displayId, item.displayId) }
                )
            }
        }

        // ── Notes ───────────────────────────────────────────────
        if (!order.notes.isNullOrBlank()) {
            // The notes tint uses the same color literal as a pending item's status chip, here at
            // 12% alpha.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFF59E0B).copy(alpha = 0.12f)
            ) {
                Text(
                    text = "Note: ${order.notes}",
                    modifier = Modifier.padding(8.dp),
                    color = cs.onSurface,
                    fontSize = 13.sp,
                    fontStyle = FontStyle.Italic
                )
            }
        }

        // ── Actions ─────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // This button is shown only while the order reports it can be marked all ready, and
            // the click passes just the order's displayId.
            if (order.canMarkAllReady) {
                Button(
                    onClick = { onMarkAllReady(order.displayId) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = kdsPrimaryGreen,
                        contentColor = Color.White
                    )
                ) {
                    Icon(Icons.Default.DoneAll, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(strings.allItemsReady, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Both the purpose flag and the order's own canMarkAllServed must be true. With
            // isKitchenCumService false, this button never appears.
            if (isKitchenCumService && order.canMarkAllServed) {
                Button(
                    onClick = { onMarkAllServed(order.displayId) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF3B82F6),
                        contentColor = Color.White
                    )
                ) {
                    Icon(Icons.Default.DoneAll, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("MARK ALL SERVED", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The print button is shown for every order, whatever its item states, and hands the
            // whole Order to onPrintKot.
            OutlinedButton(
                onClick = { onPrintKot(order) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Print, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(strings.printKot, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * One item line: quantity, name with its variety, addons and cooking notes, and a status chip.
 * Tapping the row reports the item to the caller.
 */
@Composable
private fun OrderItemRow(item: OrderItem, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val status = item.normalizedStatus
    // Status colors follow this priority: ready, then served or delivered, then canceled, then
    // anything else. An item flagged both ready and canceled is therefore colored as ready. The
    // served color is the same literal as the mark-all-served button.
    val statusColor = when {
        item.isReady -> kdsPrimaryGreen
        item.isServed || item.isDelivered -> Color(0xFF3B82F6)
        item.isCanceled -> cs.error
        else -> Color(0xFFF59E0B)
    }
    val subPro = item.parsedSubPro
    // A null parsedSubPro gives an empty list. Addons whose name is null or blank are dropped, so
    // a list holding only unnamed addons shows no "+" line.
    val addonNames = subPro?.addons.orEmpty().mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }
    // Blank cooking instructions are dropped, and each remaining one gets its own line below the
    // addons.
    val instructions = subPro?.cookInstructions.orEmpty().filter { it.isNotBlank() }

    // The whole row is the tap target; clickable comes before padding, so the padded area responds
    // too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Shows the quantity followed by "x", e.g. "2x" when formattedQuantity is "2".
        Text(
            text = item.formattedQuantity + "x",
            color = cs.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Canceled items get the dimmer variant color and a strike-through, and the status
            // chip gets the same strike-through.
            Text(
                text = item.displayName,
                color = if (item.isCanceled) cs.onSurfaceVariant else cs.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textDecoration = if (item.isCanceled) TextDecoration.LineThrough else null
            )
            // The variety line appears only when the parsed data has a non-null variety name.
            subPro?.varietyName?.let { variety ->
                Text(text = variety, color = cs.onSurfaceVariant, fontSize = 13.sp)
            }
            if (addonNames.isNotEmpty()) {
                Text(
                    text = "+ " + addonNames.joinToString(", "),
                    color = cs.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            instructions.forEach { note ->
                Text(
                    text = note,
                    color = Color(0xFFEF4444),
                    fontSize = 12.sp,
                    fontStyle = FontStyle.Italic
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = statusColor.copy(alpha = 0.15f)
        ) {
            // The chip shows normalizedStatus uppercased, in the color chosen above, on a 15%
            // alpha tint of that color.
            Text(
                text = status.uppercase(),
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = statusColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textDecoration = if (item.isCanceled) TextDecoration.LineThrough else null
            )
        }
    }
}
