package com.veltanex.profile.utils.callbacks

/**
 * Reports the outcome of an operation that returns no value.
 */
interface CompletionCallback {
    fun onSuccess()
    fun onFailure(exception: Exception?)
}
