/*
 * Maps an order to its displayId string, for use wherever a per-order function is expected.
 */
package com.obsalix.kitchen.ui.screens

import com.obsalix.kitchen.model.Order

internal val kdsOrderDisplayId: (Order) -> String =
    { it.displayId }
