/*
 * Click action that passes the negation of showServedItems, which is fixed when the instance is
 * created.
 */
package com.obsalix.kitchen.ui.components

internal class ToggleServedItemsClick(
  private val onToggleShowServedItems: (Boolean) -> Unit,
  private val showServedItems: Boolean,
) : () -> Unit {
  override operator fun invoke() {
    onToggleShowServedItems(!showServedItems)
  }
}
