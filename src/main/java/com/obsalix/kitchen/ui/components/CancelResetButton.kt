/*
 * Renders an outlined, rounded button that cancels the reset: its click only sets the shared
 * dialog flag to false and leaves every setting unchanged.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

@Composable
fun CancelResetButton(showResetConfirmDialog: MutableState<Boolean>, content: @Composable RowScope.() -> Unit) {
    // The remember call has no key, so the action keeps the state object from the first
    // composition. Callers must pass the same MutableState every time.
    val onCancel = remember { HideResetConfirmAction(showResetConfirmDialog) }
    OutlinedButton(
        onClick = onCancel,
        shape = RoundedCornerShape(10.dp),
        content = content
    )
}
