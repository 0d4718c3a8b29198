/*
 * Writes download progress into UI state, replacing apkDownloadProgress with each call's value
 * unchanged.
 */
package com.obsalix.kitchen.viewmodel

import kotlinx.coroutines.flow.update

internal class DownloadProgressUpdater(private val viewModel: KdsViewModel) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        viewModel._uiState.update { it.copy(apkDownloadProgress = progress) }
    }
}
