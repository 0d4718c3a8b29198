/*
 * Purpose strings that KdsPreferences.kdsPurpose stores and compares against.
 */
package com.obsalix.kitchen.data

object KdsPurpose {
    const val KITCHEN_CUM_SERVICE = "Kitchen cum Service"
    const val ONLY_KITCHEN = "Only Kitchen"
}
