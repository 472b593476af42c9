/*
 * A Boolean callback whose invoke forwards to handle, whose body is empty.
 */
package com.veltanex.profile.view.fragments

internal object LoadingVisibilityAction : (Boolean) -> Unit { override fun invoke(p1: Boolean) = handle(p1); @Suppress("UNUSED_PARAMETER") private fun handle(it: Boolean) { } }
