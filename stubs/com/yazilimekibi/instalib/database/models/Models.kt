// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): the rows of the
// SDK's local store (users, engagement, media, stories, viewers, bookmarks, notifications).
package com.yazilimekibi.instalib.database.models

import com.yazilimekibi.instalib.enums.NotificationTypes
import java.io.Serializable

/** A user of the network as the store last saw them. */
class InstaUserMetadataModel : Serializable {
    var userId: Long? = null
    var userName: String? = null
    var fullName: String? = null
    var profilePictureUrl: String? = null
    var isPrivate: Boolean? = null
    var isVerified: Boolean? = null
}

/** How one user relates to the signed-in account (ownerUserId). */
class EngagedUserModel : Serializable {
    var userId: Long = 0
    var ownerUserId: Long = 0
    var isYouFollowing: Boolean = false
    var likedPostsCount: Int? = 0
    var commentedPostsCount: Int? = 0
}

class EngagedUserWithMetadataModel(
    val userMetadataModel: InstaUserMetadataModel,
    val engagedUserModel: EngagedUserModel
) : Serializable

class EngagedUserBookmarkedModel : Serializable {
    var userId: Long? = null
    var ownerUserId: Long? = null
}

class EngagedUserBookmarkedWithMetadataModel(
    val userMetadataModel: InstaUserMetadataModel?,
    val engagedUserModel: EngagedUserModel?
) : Serializable

/** A user who took back a like or a comment on one of the account's posts. */
class MediaDeletedUserModel(
    val userId: Long?,
    val userName: String?,
    val fullName: String?,
    val profilePictureUrl: String?,
    val isPrivate: Boolean?,
    val isVerified: Boolean?
) : Serializable

/** One of the account's posts, with its counts at the last media sync. */
class MediaModel : Serializable {
    var shortcode: String? = null
    var type: String? = null
    var thumbnailUrl: String? = null
    var likeCount: Int? = 0
    var commentCount: Int? = 0
    var viewCount: Int? = 0
}

/** One of the account's stories; archived once it is no longer current. */
class StoryModel : Serializable {
    var storyId: String = ""
    var userId: Long? = null
    var type: Int? = null
    var thumbnailUrl: String? = null
    var sourceUrl: String? = null
    var videoDuration: Double? = null
    var viewCount: Int = 0
    var expireAt: Long = 0
    var archived: Boolean = false
    var isRefreshViewsAfterArchive: Boolean = false
}

class StoryViewerWithMetadataModel(
    val userMetadataModel: InstaUserMetadataModel?,
    val engagedUserModel: EngagedUserModel?
) : Serializable

/** A user with the number of the account's stories they viewed. */
class UserStoryViewCountModel(
    val userId: Long?,
    val userName: String?,
    val profilePictureUrl: String?,
    val views: Int
) : Serializable

/** A profile-viewer candidate: a user who viewed the account's stories without following it. */
class StalkerCandidateEntityModel(
    val userId: Long,
    var isSeen: Boolean
) : Serializable

class StalkerCandidateWithMetadataModel(
    val stalkerCandidateEntityModel: StalkerCandidateEntityModel,
    val userMetadataModel: InstaUserMetadataModel?,
    val engagedUserModel: EngagedUserModel?
) : Serializable

/** A change found by a sync, waiting for the notification worker. */
class NotificationModel(val type: NotificationTypes) : Serializable
