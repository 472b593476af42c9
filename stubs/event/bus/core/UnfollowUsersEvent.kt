// Stand-in for the event.bus.core payload posted after a batch follow or unfollow (not served
// here), given the ids of the users whose friendship changed (nothing reads them).
package event.bus.core

class UnfollowUsersEvent(userIds: List<Long>)
