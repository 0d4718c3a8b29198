/*
 * Switch handler that forwards the checked state unchanged as the new show-served value.
 */
package com.obsalix.kitchen.ui.components

internal class ServedItemsToggleHandler(
  private val onToggleShowServedItems: (Boolean) -> Unit,
) : (Boolean) -> Unit {
  override operator fun invoke(checked: Boolean) {
    onToggleShowServedItems(checked)
  }
}
