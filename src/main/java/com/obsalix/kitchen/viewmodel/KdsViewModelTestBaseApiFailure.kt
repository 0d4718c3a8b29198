/*
 * Reports a failed connection test, with the exception's message appended.
 */
package com.obsalix.kitchen.viewmodel

internal fun reportBaseApiFailure(onResult: (Boolean, String) -> Unit, e: Exception) {
    onResult(false, "Connection failed: ${e.localizedMessage}")
}
