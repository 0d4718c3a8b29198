/*
 * Opens a server-sent event stream on a merchant's orders path and turns each non-keep-alive event
 * into one debounced onOrderChanged call on the main thread. Connection state goes out through
 * onConnectionStatusChanged. startListening always calls stopListening first, which raises
 * generation; each listener keeps the generation it was built under and ignores callbacks once
 * they differ. The debounce job is guarded by the manager's own monitor, which the synchronized
 * stopListening shares. After release, the cancelled scope no longer runs debounced callbacks.
 */
package com.obsalix.kitchen.data

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * onOrderChanged runs on the main thread, but onConnectionStatusChanged may run on an OkHttp
 * callback thread or on whichever thread called start or stop.
 */
class FirebaseStreamManager(
    private val onOrderChanged: () -> Unit,
    private val onConnectionStatusChanged: (Boolean) -> Unit
) {
    companion object {
        private const val TAG = "FirebaseStream"
        private const val FIREBASE_RTDB_URL = "https://rtdb-project.example"
    }

    /**
     * SupervisorJob keeps one failed debounce coroutine from cancelling the scope; the delay runs
     * on IO and only the callback moves to Main.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var eventSource: EventSource? = null
    private var debounceJob: Job? = null
    // Raised by stopListening, so late callbacks from a stopped stream are ignored.
    @Volatile private var generation = 0

    private val sseClient = OkHttpClient.Builder()
        // SSE connections should stay open indefinitely to receive real-time updates, 
        // therefore we disable the OkHttpClient readTimeout (setting to 0)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    fun startListening(merchantCode: String) {
        stopListening()
        // stopListening has already ended any earlier stream, so a blank code leaves nothing open
        // and reports disconnected.
        if (merchantCode.isBlank()) {
            onConnectionStatusChanged(false)
            return
        }
        // Read after stopListening's increment, so only this new stream's callbacks match.
        val streamGeneration = generation

        // For merchant code M1 the URL is the base plus /orders/M1.json; the system property
        // kds.streamUrl, when set, replaces the built-in base.
        val orderUrl = "${System.getProperty("kds.streamUrl") ?: FIREBASE_RTDB_URL}/orders/$merchantCode.json"
        Log.d(TAG, "Subscribing to Firebase Realtime Database SSE: $orderUrl")

        val request = Request.Builder()
            .url(orderUrl)
            .addHeader("Accept", "text/event-stream")
            .build()

        val listener = object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                if (streamGeneration != generation) return
                Log.d(TAG, "Firebase SSE connected for $merchantCode")
                onConnectionStatusChanged(true)
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Firebase sends keep-alive messages regularly, which we should ignore
                if (type == "keep-alive") {
                    return
                }
                Log.d(TAG, "Firebase SSE event received: $type")

                // Debounce event frequency to prevent performance flooding on order reception bursts
                synchronized(this@FirebaseStreamManager) {
                    // The check and the launch share one lock with stopListening, so a stop cannot
                    // fall between them and leave a new job behind.
                    if (streamGeneration != generation) return
                    // Events at 0, 300 and 600 ms each cancel the pending job, so onOrderChanged
                    // fires once, at about 1400 ms.
                    debounceJob?.cancel()
                    debounceJob = scope.launch {
                        delay(800L) // debounce window of 0.8 seconds
                        withContext(Dispatchers.Main) {
                            onOrderChanged()
                        }
                    }
                }
            }

            override fun onClosed(eventSource: EventSource) {
                // Logged before the generation check, so closes of stale streams still appear in
                // the log.
                Log.d(TAG, "Firebase SSE closed")
                if (streamGeneration != generation) return
                onConnectionStatusChanged(false)
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                Log.w(TAG, "Firebase SSE error: ${t?.message}", t)
                if (streamGeneration != generation) return
                onConnectionStatusChanged(false)
            }
        }

        try {
            val factory = EventSources.createFactory(sseClient)
            // The connection is made asynchronously, and its outcome arrives through the listener
            // rather than through this call.
            eventSource = factory.newEventSource(request, listener)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize EventSource: ${e.message}", e)
            onConnectionStatusChanged(false)
        }
    }

    @Synchronized
    fun stopListening() {
        // Raising the generation before cancelling means the onFailure or onClosed that the cancel
        // may cause is dropped.
        generation++
        debounceJob?.cancel()
        debounceJob = null
        // The stopped stream's own callbacks are ignored from here on, so its end is reported now.
        if (eventSource != null) onConnectionStatusChanged(false)
        try {
            eventSource?.cancel()
        } catch (e: Exception) {
            // errors while cancelling are ignored
        }
        eventSource = null
    }

    fun release() {
        // Stopping first ends the stream and its pending job before the scope itself is cancelled.
        stopListening()
        scope.cancel()
    }
}
