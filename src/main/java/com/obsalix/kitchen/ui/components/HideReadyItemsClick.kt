/*
 * Click action that passes the negated hide-ready flag to the callback; a null callback ignores
 * clicks.
 */
package com.obsalix.kitchen.ui.components

internal class HideReadyItemsClick(
  private val onToggleHideReadyItems: ((Boolean) -> Unit)?,
  private val hideReadyItems: Boolean,
) : () -> Unit {
  override operator fun invoke() {
    onToggleHideReadyItems?.invoke(!hideReadyItems)
  }
}
