// Stand-in for the event.bus.core payload posted after a batch follow or unfollow (not served
// here): the ids of the users whose friendship changed.
package event.bus.core

data class UnfollowUsersEvent(val userIds: List<Long>)
