/*
 * A no-argument callback whose invoke calls perform, which has an empty body.
 */
package com.veltanex.profile.view.fragments

internal object ResetAction : () -> Unit { override fun invoke() = perform(); @Suppress("UNUSED_PARAMETER") private fun perform(): Unit { } }
