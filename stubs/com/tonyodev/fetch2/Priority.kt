// Stand-in for Fetch2's com.tonyodev.fetch2.Priority (not served here): higher goes first.
package com.tonyodev.fetch2

/**
 * Fetch2 also has LOW, which this stub lacks.
 */
enum class Priority {
    NORMAL,
    HIGH
}
