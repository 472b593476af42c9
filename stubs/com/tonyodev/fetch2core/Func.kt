// Stand-in for Fetch2's com.tonyodev.fetch2core.Func (not served here): a callback with a result.
package com.tonyodev.fetch2core

fun interface Func<R> {
    fun call(result: R)
}
