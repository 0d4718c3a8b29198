/*
 * Reports a connection test that got a response: a non-2xx status still passes true, with its HTTP
 * code and the latency in the message.
 */
package com.obsalix.kitchen.viewmodel

import com.obsalix.kitchen.model.Order

import retrofit2.Response

internal fun reportBaseApiSuccess(response: Response<List<Order>>, onResult: (Boolean, String) -> Unit, latency: Long) {
    if (response.isSuccessful) {
        onResult(true, "Connected successfully! Response time: ${latency}ms")
    } else {
        onResult(true, "Server reached (HTTP ${response.code()}) in ${latency}ms")
    }
}
