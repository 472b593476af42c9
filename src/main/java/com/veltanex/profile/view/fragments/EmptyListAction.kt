package com.veltanex.profile.view.fragments

/**
 * Passed to MediaListAdapter. Invoking it does nothing because perform is empty.
 */
internal object EmptyListAction : () -> Unit { override fun invoke() = perform(); @Suppress("UNUSED_PARAMETER") private fun perform(): Unit { } }
