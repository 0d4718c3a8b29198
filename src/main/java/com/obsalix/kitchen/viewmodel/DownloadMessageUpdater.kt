package com.obsalix.kitchen.viewmodel

import kotlinx.coroutines.flow.update

/**
 * Writes the message to UI state and clears isDownloadingApk on every call.
 */
internal class DownloadMessageUpdater(private val viewModel: KdsViewModel) : (Boolean, String) -> Unit {
    override fun invoke(downloading: Boolean, msg: String) {
        viewModel._uiState.update { 
            it.copy(
                isDownloadingApk = false, 
                statusMessage = msg 
            ) 
        }
    }
}
