// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): the kinds of change
// a follower sync records for the notification worker.
package com.yazilimekibi.instalib.enums

enum class NotificationTypes {
    NEW_FOLLOWERS,
    LOST_FOLLOWERS,
    BLOKCED_FOLLOWERS
}
