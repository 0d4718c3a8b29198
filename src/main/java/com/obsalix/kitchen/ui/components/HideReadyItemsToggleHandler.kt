package com.obsalix.kitchen.ui.components

/**
 * A null callback ignores the change; checked true sends false, checked false sends true.
 */
internal class HideReadyItemsToggleHandler(
  private val onToggleHideReadyItems: ((Boolean) -> Unit)?,
) : (Boolean) -> Unit {
  override operator fun invoke(checked: Boolean) {
    // The switch state is the inverse of the hide flag.
    onToggleHideReadyItems?.invoke(!checked)
  }
}
