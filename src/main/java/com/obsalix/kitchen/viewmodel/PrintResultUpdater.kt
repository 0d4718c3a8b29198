package com.obsalix.kitchen.viewmodel

import kotlinx.coroutines.flow.update

/**
 * The print result reaches the UI only through statusMessage, the same field download messages
 * use.
 */
internal class PrintResultUpdater(private val viewModel: KdsViewModel) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        viewModel._uiState.update { 
            it.copy(
                statusMessage = msg 
            ) 
        }
    }
}
