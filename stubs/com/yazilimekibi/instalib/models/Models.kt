// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): the answers of the
// network calls (profiles, posts, stories, highlights, IGTV, friendships, search, follow).
package com.yazilimekibi.instalib.models

import java.io.Serializable

class UserShort(
    var username: String?,
    profile_pic_id: String?,
    var profile_pic_url: String?,
    var is_private: Boolean?,
    var is_verified: Boolean?,
    var pk: Long?,
    var full_name: String?,
    has_anonymous_profile_picture: Boolean?,
    is_favorite: Boolean?,
    latest_reel_media: Long?
) : Serializable

class ImageCandidateModel(val url: String?) : Serializable

class ImageVersionsModel(val candidates: List<ImageCandidateModel>?) : Serializable

class FriendModel(
    val pk: Long?,
    val username: String?,
    val full_name: String?,
    val profile_pic_url: String?,
    val hd_profile_pic_url_info: ImageCandidateModel?,
    val hd_profile_pic_versions: List<ImageCandidateModel>?,
    val media_count: Int?,
    val follower_count: Int?,
    val following_count: Int?
) : Serializable

class UserResponseModel(val user: FriendModel?) : Serializable

class FriendDetailResponseModel(val user: FriendModel?) : Serializable

class FriendshipShowResponseModel(
    var following: Boolean?,
    var outgoing_request: Boolean?
) : Serializable

class FriendshipShowManyItemModel(
    val id: Long?,
    val friendship: FriendshipShowResponseModel?
) : Serializable

class UnfollowResponseModel(
    val status: String?,
    val friendship_status: FriendshipShowResponseModel?
) : Serializable

class FeedNodeModel : Serializable {
    var id: String? = null
    var shortcode: String? = null
    var shortcodeUrl: String? = null
    var __typename: String? = null
    var isVideo: Boolean? = null
    var sourceUrl: String? = null
    var thumbnailUrl: String? = null
    var text: String? = null
    var timestamp: Long? = null
    var commentCount: Int? = null
    var userId: Long? = null
    var userName: String? = null
    var fullName: String? = null
    var userProfilePicture: String? = null
    var feedNodeModel: ArrayList<FeedNodeModel>? = null
}

class FeedModel(
    val feedItems: ArrayList<FeedNodeModel>?,
    val hasNextPage: Boolean?,
    val endCursor: String?
) : Serializable

class IGTVModel : Serializable {
    var id: String? = null
    var shortcode: String? = null
    var __typename: String? = null
    var isVideo: Boolean? = null
    var sourceUrl: String? = null
    var thumbnailUrl: String? = null
    var text: String? = null
    var timestamp: Long? = null
    var commentCount: Int? = null
    var userId: Long? = null
    var userName: String? = null
    var fullName: String? = null
    var userProfilePicture: String? = null
}

class IGTVResposeModel(
    val igtvItems: ArrayList<IGTVModel>?,
    val hasNextPage: Boolean?,
    val endCursor: String?
) : Serializable

class StoryItemModel(
    val id: String?,
    val pk: Long?,
    val media_type: Int?,
    val image_versions2: ImageVersionsModel?,
    val video_versions: List<ImageCandidateModel>?,
    val video_duration: Double?,
    val expiring_at: Long?,
    val viewer_count: Int?,
    val total_viewer_count: Int?,
    val user: UserShort?
) : Serializable

class UserStoryResponseModel(val items: List<StoryItemModel>?) : Serializable

class Reels(val items: List<StoryItemModel>?) : Serializable

class StoryArchiveItemModel(val id: String?) : Serializable

class StoryArchiveResponseModel(val items: List<StoryArchiveItemModel>?) : Serializable

class StoryTrayItemModel(val user: UserShort?) : Serializable

class StoryUserListResponseModel(val tray: List<StoryTrayItemModel>?) : Serializable

class HighlightReelModel(
    val id: String?,
    val title: String?,
    val croppedThumbnailUrl: String?
) : Serializable

class HightlightItemModel(
    val id: String?,
    val __typename: String?,
    val isVideo: Boolean?,
    val sourceUrl: String?,
    val thumbnailUrl: String?,
    val timestamp: Long?
) : Serializable

class UserTopSearchUserModel(val user: UserShort?) : Serializable

class UserTopSearchResponseModel(val users: List<UserTopSearchUserModel>?) : Serializable

class LeastInteractedFollowersResponseModel(val users: List<UserShort>?) : Serializable
