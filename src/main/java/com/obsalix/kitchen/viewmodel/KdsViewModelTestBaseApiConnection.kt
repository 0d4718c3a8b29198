package com.obsalix.kitchen.viewmodel

import com.obsalix.kitchen.data.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Calls the recent-orders endpoint once and reports success and latency on the main thread.
 * A blank merchant code is replaced by "test".
 */
internal suspend fun KdsViewModel.runBaseApiConnectionTest(
    serverUrl: String,
    merchantCode: String,
    onResult: (Boolean, String) -> Unit
) {
    val startTime = System.currentTimeMillis()
    try {
        val api = RetrofitClient.getService(serverUrl)
        val response = api.getRecentOrders(merchantCode.ifBlank { "test" })
        // Latency is taken before switching to the main thread, so dispatch delay is not counted,
        // but building the client is.
        val latency = System.currentTimeMillis() - startTime

        withContext(Dispatchers.Main) {
            if (response.isSuccessful) {
                onResult(true, "OK (${latency}ms)")
            } else {
                onResult(false, "HTTP ${response.code()} (${latency}ms)")
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // Some exceptions carry no message, so toString still gives the class name.
            onResult(false, e.message ?: e.toString())
        }
    }
}
