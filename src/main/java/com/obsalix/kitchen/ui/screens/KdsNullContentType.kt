/*
 * Provides a content-type lambda that returns null for any input, so all items share one type.
 */
package com.obsalix.kitchen.ui.screens

internal val kdsNullContentType: (Any?) -> Any? =
    { null }
