/*
 * A click handler object that closes the reset confirmation dialog by clearing its shared flag.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.runtime.MutableState

internal class HideResetConfirmAction(
    private val showResetConfirmDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showResetConfirmDialog.value = false
    }
}
