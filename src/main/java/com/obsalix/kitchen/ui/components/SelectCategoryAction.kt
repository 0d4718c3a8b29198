/*
 * A callback object that passes its fixed category string to the category-change handler when
 * called.
 */
package com.obsalix.kitchen.ui.components

internal class SelectCategoryAction(
    private val onCategoryChange: (String) -> Unit,
    private val cat: String,
) : () -> Unit {
    override fun invoke() {
        onCategoryChange(cat)
    }
}
