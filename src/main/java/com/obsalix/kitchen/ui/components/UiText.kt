package com.obsalix.kitchen.ui.components

import androidx.compose.runtime.Composable

/**
 * Text shown in the UI. Only plain strings exist so far.
 */
sealed class UiText {
    data class DynamicString(val value: String) : UiText()

    @Composable
    fun asString(): String = when (this) {
        is DynamicString -> value
    }
}
