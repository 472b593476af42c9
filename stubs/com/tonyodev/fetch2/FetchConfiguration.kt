// Stand-in for Fetch2's com.tonyodev.fetch2.FetchConfiguration (not served here).
package com.tonyodev.fetch2

import android.content.Context

class FetchConfiguration private constructor(val appContext: Context) {
    class Builder(context: Context) {
        private val appContext = context.applicationContext

        fun build() = FetchConfiguration(appContext)
    }
}
