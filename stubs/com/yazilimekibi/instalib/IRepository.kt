// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): everything the app
// asks of the SDK. The rules behind each member are listed at the top of Repository.kt.
package com.yazilimekibi.instalib

import androidx.lifecycle.LiveData
import com.yazilimekibi.instalib.database.models.AppUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserBookmarkedModel
import com.yazilimekibi.instalib.database.models.EngagedUserBookmarkedWithMetadataModel
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.MediaDeletedUserModel
import com.yazilimekibi.instalib.database.models.MediaModel
import com.yazilimekibi.instalib.database.models.NotificationModel
import com.yazilimekibi.instalib.database.models.StalkerCandidateWithMetadataModel
import com.yazilimekibi.instalib.database.models.StoryModel
import com.yazilimekibi.instalib.database.models.StoryViewerWithMetadataModel
import com.yazilimekibi.instalib.database.models.UserDashboardDetailView
import com.yazilimekibi.instalib.database.models.UserStatsModel
import com.yazilimekibi.instalib.database.models.UserStoryViewCountModel
import com.yazilimekibi.instalib.enums.NotificationTypes
import com.yazilimekibi.instalib.models.FeedModel
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.FriendDetailResponseModel
import com.yazilimekibi.instalib.models.FriendshipShowManyItemModel
import com.yazilimekibi.instalib.models.FriendshipShowResponseModel
import com.yazilimekibi.instalib.models.HighlightReelModel
import com.yazilimekibi.instalib.models.HightlightItemModel
import com.yazilimekibi.instalib.models.IGTVModel
import com.yazilimekibi.instalib.models.IGTVResposeModel
import com.yazilimekibi.instalib.models.LeastInteractedFollowersResponseModel
import com.yazilimekibi.instalib.models.StoryArchiveResponseModel
import com.yazilimekibi.instalib.models.StoryUserListResponseModel
import com.yazilimekibi.instalib.models.UnfollowResponseModel
import com.yazilimekibi.instalib.models.UserResponseModel
import com.yazilimekibi.instalib.models.UserStoryResponseModel
import com.yazilimekibi.instalib.models.UserTopSearchResponseModel

interface IRepository {
    // Sign-in and the app's accounts
    fun refreshCookie(cookie: String?)
    fun getCurrentUser(): LiveData<UserResponseModel>
    fun insertAppUser(appUser: AppUserModel): Long
    fun getAllUsers(): List<AppUserModel>
    fun getDefaultAppUser(): AppUserModel?
    fun updateAllDefaultToFalse()
    fun updateUsers(users: List<AppUserModel>)
    fun updateAppUser(appUser: AppUserModel?)
    fun deleteByUserId(userId: Long?)
    fun refreshCurrentUser()

    // Syncs (the workers)
    fun getUserFollowersAndFollowingsBatch(userId: Long?): Boolean
    fun getLastFollowerChanges(userId: Long?, changed: Int): Boolean
    fun getUserMediaDataBatch(userId: Long?)
    fun getUserStoriesBatch(userId: Long?)
    fun getUserArchivedStoryViewersBatch(userId: Long?, storyIds: List<String>?)
    fun getLikedFeedsBash(userId: Long?)
    fun getTaggedFeedsBash(userId: Long?)
    fun getDashboardStatsSync(): UserDashboardDetailView
    fun insertUserStats(stats: UserStatsModel)
    fun getNotifications(): List<NotificationModel>
    fun deleteNotification(type: NotificationTypes)

    // Queries on the local store
    fun getUserStats(): LiveData<List<UserStatsModel>>
    fun getDashboardStats(): LiveData<UserDashboardDetailView>
    fun getFollowersYouFollow(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getFollowersYouNotFollow(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getFollowingsNotFollowYou(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getLostUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getBlockMeUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getClosedAccounts(): LiveData<List<InstaUserMetadataModel>>
    fun getMostLikeUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getLeastLikeUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getMostCommentUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getLeastCommentUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getMostEngagedUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getLeastEngagedUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getMostEngagedTop5UsersWithMetadata(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getNoLikeOrCommentUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getLikeOrCommentButNoFollowUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getYouMostLikedUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getYouLikedButNoFollowUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getTagYouUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getYourBesties(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getUsersDeleteLike(): LiveData<List<MediaDeletedUserModel>>
    fun getUsersDeleteComment(): LiveData<List<MediaDeletedUserModel>>
    fun getFavUsers(): LiveData<List<EngagedUserBookmarkedWithMetadataModel>>
    fun getMostLikedMedias(): LiveData<List<MediaModel>>
    fun getLeastLikedMedias(): LiveData<List<MediaModel>>
    fun getMostCommentedMedias(): LiveData<List<MediaModel>>
    fun getLeastCommentedMedias(): LiveData<List<MediaModel>>
    fun getMostViewedMedias(): LiveData<List<MediaModel>>
    fun getLeastViewedMedias(): LiveData<List<MediaModel>>
    fun getMostPopularMedias(): LiveData<List<MediaModel>>
    fun getLeastPopularMedias(): LiveData<List<MediaModel>>
    fun getTop5PopuplarMedias(): LiveData<List<MediaModel>>
    fun getMostViewedStories(): LiveData<List<StoryModel>>
    fun getLeastViewedStories(): LiveData<List<StoryModel>>
    fun getUserActiveStories(): LiveData<List<StoryModel>>
    fun getArchivedStories(): LiveData<List<StoryModel>>
    fun getStoryViewers(storyId: String?): LiveData<List<StoryViewerWithMetadataModel>>
    fun getFollowerMostViewedCount(): LiveData<List<UserStoryViewCountModel>>
    fun getFollowerLeastViewedCount(): LiveData<List<UserStoryViewCountModel>>
    fun getNotFolloweLeastViewedCount(): LiveData<List<UserStoryViewCountModel>>
    fun getStalkerCandidates(): List<StalkerCandidateWithMetadataModel>
    fun updateAllSeen()

    // Writes to the local store
    fun insertUser(user: InstaUserMetadataModel?)
    fun insertUserEngagement(engagedUser: EngagedUserModel)
    fun getEngagedUser(userId: Long?): EngagedUserModel?
    fun updateEngagedUser(engagedUser: EngagedUserModel)
    fun updatefollowingStateDb(engagedUser: EngagedUserModel)
    fun insertBookmarkedUser(bookmark: EngagedUserBookmarkedModel)
    fun deleteBookmark(userId: Long?)
    fun storiesUpdateAllDefaultToFalse()
    fun insertStories(stories: List<StoryModel>)
    fun getStoryById(storyId: String?): StoryModel?
    fun updateStory(story: StoryModel)

    // Reads and actions on the network
    fun getUserDetails(userId: Long?): LiveData<EngagedUserWithMetadataModel>
    fun getFriendDetail(userId: Long?): LiveData<FriendDetailResponseModel>
    fun getUserPosts(userId: Long?, afterCursor: String?): LiveData<FeedModel>
    fun getPostDetail(shortcode: String?): LiveData<FeedNodeModel>
    fun getPostDetailSync(shortcode: String?): FeedNodeModel
    fun getUserIgtvs(userId: Long?, afterCursor: String?): LiveData<IGTVResposeModel>
    fun getIgtvDetail(shortcode: String?): LiveData<IGTVModel>
    fun getIgtvDetailSync(shortcode: String?): IGTVModel
    fun getUserStories(userId: Long?): LiveData<UserStoryResponseModel>
    fun getUserHighlights(userId: Long?): LiveData<ArrayList<HighlightReelModel>>
    fun getUserHightlightedStories(highlightId: String?): LiveData<ArrayList<HightlightItemModel?>>
    fun getStoryUserList(): LiveData<StoryUserListResponseModel>
    fun getStoryArchieve(cursor: String?): LiveData<StoryArchiveResponseModel>
    fun getStoryArchieveMedias(storyIds: ArrayList<String>): LiveData<Any>
    fun getMostPostsInTimeline(userId: Long?): LiveData<LeastInteractedFollowersResponseModel>
    fun friendshipShowAsync(userId: Long?): LiveData<FriendshipShowResponseModel>
    fun getFriendStatusMany(userIds: List<Long>): LiveData<List<FriendshipShowManyItemModel>>
    fun searchUsers(query: String?): LiveData<UserTopSearchResponseModel>
    fun followUser(userId: Long?): LiveData<UnfollowResponseModel>
    fun followUserSync(userId: Long?): UnfollowResponseModel
    fun unfollowUser(userId: Long?): LiveData<UnfollowResponseModel>
    fun unfollowUserSync(userId: Long?): UnfollowResponseModel
}
