/*
 * Pairs each ticket filter with a lowercase key, an optional order type and a localized label; ALL
 * alone carries a null order type.
 */
package com.obsalix.kitchen.viewmodel

import com.obsalix.kitchen.model.OrderType
import com.obsalix.kitchen.util.KdsStrings

/**
 * 訂單篩選類型
 */
enum class OrderFilter(val filterKey: String, val orderType: OrderType? = null) {
    ALL("all", null),
    EAT_IN("eatin", OrderType.EAT_IN),
    TAKE_AWAY("takeaway", OrderType.TAKE_AWAY),
    TABLE_ORDER("table", OrderType.TABLE_ORDER),
    DELIVERY("delivery", OrderType.DELIVERY);

    /** 取得多語言標籤 */
    fun getLocalizedLabel(strings: KdsStrings): String = when (this) {
        // ALL shows the all-tickets label, while every other entry uses its order type's label.
        ALL -> strings.allTickets
        EAT_IN -> strings.eatIn
        TAKE_AWAY -> strings.takeAway
        TABLE_ORDER -> strings.tableOrder
        DELIVERY -> strings.delivery
    }
}
