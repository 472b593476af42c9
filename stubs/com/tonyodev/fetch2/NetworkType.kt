// Stand-in for Fetch2's com.tonyodev.fetch2.NetworkType (not served here): downloads here run on
// any network.
package com.tonyodev.fetch2

enum class NetworkType {
    ALL
}
