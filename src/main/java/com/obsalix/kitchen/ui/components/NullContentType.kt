/*
 * Gives every item a null content type, so all items share one type.
 */
package com.obsalix.kitchen.ui.components

internal val NullContentType: (Any) -> Any? = { null }
