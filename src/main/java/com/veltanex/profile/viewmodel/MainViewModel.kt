/*
 * Serves a profile-analytics UI. Each method hands a screen either a LiveData or a plain result,
 * taken from the SDK repository or, for downloads and search history, from the app's own database.
 * Most members are one-line delegations that pass their arguments through unchanged, filling in
 * appUser's userId where the current account is implied. Three readers instead create a fresh
 * MutableLiveData, run their call in a GlobalScope coroutine and set the value on the main
 * dispatcher. Writes either run inline on the caller's thread or are launched with no completion
 * signal, and loadCurrentUserWithCookie relies on storing and handing over the cookie before the
 * user lookup.
 */
package com.veltanex.profile.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.veltanex.profile.AppServices
import com.veltanex.profile.models.PostWithDownloadsEntityModel
import com.veltanex.profile.models.SearchHistoryEntityModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserBookmarkedWithMetadataModel
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.MediaDeletedUserModel
import com.yazilimekibi.instalib.database.models.MediaModel
import com.yazilimekibi.instalib.database.models.StalkerCandidateWithMetadataModel
import com.yazilimekibi.instalib.database.models.StoryModel
import com.yazilimekibi.instalib.database.models.StoryViewerWithMetadataModel
import com.yazilimekibi.instalib.database.models.UserDashboardDetailView
import com.yazilimekibi.instalib.database.models.UserStatsModel
import com.yazilimekibi.instalib.database.models.UserStoryViewCountModel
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * appUser may be null; methods that read its userId then pass null onward rather than failing
 * here.
 */
class MainViewModel(private val appUser: AppUserModel?) : ViewModel() {
    /**
     * The repository comes from the SDK when this ViewModel is constructed. All methods below
     * delegate to it, apart from the search history and download reads, which go to
     * AppServices.db.
     */
    private val repository: IRepository = InstalibSDK.repository

    //get user stats
    fun userStats(): LiveData<List<UserStatsModel>> = repository.getUserStats()

    //get dashboard stats
    fun dashboardStats(): LiveData<UserDashboardDetailView> = repository.getDashboardStats()

    //get follower most viewed count
    fun followerMostViewedCount(): LiveData<List<UserStoryViewCountModel>> =
        repository.getFollowerMostViewedCount()

    //get follower least viewed count
    fun followerLeastViewedCount(): LiveData<List<UserStoryViewCountModel>> =
        repository.getFollowerLeastViewedCount()

    //get not follower least viewed count
    fun notFollowerLeastViewedCount(): LiveData<List<UserStoryViewCountModel>> =
        repository.getNotFolloweLeastViewedCount()

    //get most liked users
    fun mostLikeUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getMostLikeUsers()

    //get least liked users
    fun leastLikeUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getLeastLikeUsers()

    //get users comment most medias
    fun mostCommentUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getMostCommentUsers()

    //get users comment least medias
    fun leastCommentUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getLeastCommentUsers()

    //get like or comment but no follow users
    fun likeOrCommentButNoFollowUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getLikeOrCommentButNoFollowUsers()

    //get users who block me
    fun blockMeUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getBlockMeUsers()

    //get users who match your besties

    fun yourBesties(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getYourBesties()

    //get no like or no comment users
    fun noLikeOrCommentUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getNoLikeOrCommentUsers()

    //get most engaged users
    fun mostEngagedUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getMostEngagedUsers()

    //get least engaged users
    fun leastEngagedUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getLeastEngagedUsers()

    //get top 5 most engaged users
    fun mostEngagedTop5Users(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getMostEngagedTop5UsersWithMetadata()

    //get lost users
    fun lostUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getLostUsers()

    //get closed accounts
    fun closedAccounts(): LiveData<List<InstaUserMetadataModel>> =
        repository.getClosedAccounts()

    //get tag you users
    fun tagYouUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getTagYouUsers()

    //get most posts in timeline
    fun mostPostsInTimeline(): LiveData<LeastInteractedFollowersResponseModel> =
        repository.getMostPostsInTimeline(appUser?.userId)

    //get most pupular medias
    fun mostPopularMedias(): LiveData<List<MediaModel>> =
        repository.getMostPopularMedias()

    //get least popular medias
    fun leastPopularMedias(): LiveData<List<MediaModel>> =
        repository.getLeastPopularMedias()

    //get top 5 popular medias
    fun top5PopularMedias(): LiveData<List<MediaModel>> =
        repository.getTop5PopuplarMedias()

    //get most liked medias
    fun mostLikedMedias(): LiveData<List<MediaModel>> =
        repository.getMostLikedMedias()

    //get least liked medias
    fun leastLikedMedias(): LiveData<List<MediaModel>> =
        repository.getLeastLikedMedias()

    //get most commented medias
    fun mostCommentedMedias(): LiveData<List<MediaModel>> =
        repository.getMostCommentedMedias()

    //get least commented medias
    fun leastCommentedMedias(): LiveData<List<MediaModel>> =
        repository.getLeastCommentedMedias()

    //get most viewed medias
    fun mostViewedMedias(): LiveData<List<MediaModel>> =
        repository.getMostViewedMedias()

    //get least viewed medias
    fun leastViewedMedias(): LiveData<List<MediaModel>> =
        repository.getLeastViewedMedias()

    //get most viewed stories
    fun mostViewedStories(): LiveData<List<StoryModel>> =
        repository.getMostViewedStories()

    //get least viewed stories
    fun leastViewedStories(): LiveData<List<StoryModel>> =
        repository.getLeastViewedStories()

    //get users delete comment
    fun usersDeleteComment(): LiveData<List<MediaDeletedUserModel>> =
        repository.getUsersDeleteComment()

    //get users delete like
    fun usersDeleteLike(): LiveData<List<MediaDeletedUserModel>> =
        repository.getUsersDeleteLike()

    fun storyUserList(): LiveData<StoryUserListResponseModel> =
        repository.getStoryUserList()

    /**
     * storyId is nullable and is forwarded as is.
     */
    fun storyViewers(storyId: String?): LiveData<List<StoryViewerWithMetadataModel>> =
        repository.getStoryViewers(storyId)

    /**
     * Launched in GlobalScope, so the update is not cancelled when this ViewModel is cleared, and
     * the caller gets no signal when it finishes.
     */
    fun updateStalkersSeen() {
        GlobalScope.launch { repository.updateAllSeen() }
    }


    /**
     * Unlike the delegating readers, this one builds its own LiveData, so each call starts a
     * separate fetch and returns a separate object; observers of an earlier call do not see the
     * results of later calls.
     */
    fun getStalkersList(): LiveData<List<StalkerCandidateWithMetadataModel>> {
        val liveData = MutableLiveData<List<StalkerCandidateWithMetadataModel>>()
        GlobalScope.launch {
            // The try expression yields either the repository's list or the fallback below, so
            // list holds a value by the time it is posted.
            val list = try {
                repository.getStalkerCandidates()
            } catch (e: Exception) {
                // An Exception from the fetch is recorded with Crashlytics and replaced by an
                // empty list, so observers receive an empty result rather than no value at all.
                FirebaseCrashlytics.getInstance().recordException(e)
                arrayListOf()
            }
            // LiveData.value may only be set on the main thread, so the result is handed over
            // inside withContext(Dispatchers.Main) rather than from the background coroutine.
            withContext(Dispatchers.Main) {
                liveData.value = list
            }

        }
        // Returned at once with no value; observers first see data when the coroutine above sets
        // it.
        return liveData
    }


    fun followersYouFollow(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getFollowersYouFollow()

    fun followersYouNotFollow(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getFollowersYouNotFollow()

    fun followingsNotFollowYou(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getFollowingsNotFollowYou()

    fun youLikedButNoFollowUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getYouLikedButNoFollowUsers()

    fun youMostLikedUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        repository.getYouMostLikedUsers()

    /**
     * When the caller gives no cursor, the default null is forwarded unchanged.
     */
    fun storyArchive(cursor: String? = null): LiveData<StoryArchiveResponseModel> =
        repository.getStoryArchieve(cursor)

    /**
     * The LiveData is typed Any, so callers must cast the emitted value themselves.
     */
    fun storyArchiveMedias(ids: ArrayList<String>): LiveData<Any> =
        repository.getStoryArchieveMedias(ids)


    /**
     * Makes the same repository call that loadCurrentUserWithCookie ends with, but stores and
     * refreshes no cookie first.
     */
    fun currentUser() = repository.getCurrentUser()

    /**
     * Fetches the current account's stories, keyed by appUser's userId; userStories below takes
     * the id from the caller instead.
     */
    fun currentUserStories() = repository.getUserStories(appUser?.userId)

    fun userStories(userId: Long?) = repository.getUserStories(userId)

    fun userHightlightedStories(userId: String?) = repository.getUserHightlightedStories(userId)

    /**
     * Both arguments pass through unchanged, and afterCursorId may be null.
     */
    fun userPosts(accountId: Long?, afterCursorId: String?): LiveData<FeedModel> =
        repository.getUserPosts(accountId, afterCursorId)

    fun postDetail(postId: String?): LiveData<FeedNodeModel> =
        repository.getPostDetail(postId)

    /**
     * Returns the repository result directly, so the caller waits on its own thread until
     * getPostDetailSync returns; postDetail above is the LiveData form of the same lookup.
     */
    fun postDetailSync(postId: String?): FeedNodeModel =
        repository.getPostDetailSync(postId)

    fun userIgtvs(userId: Long?, afterCursorId: String?): LiveData<IGTVResposeModel> =
        repository.getUserIgtvs(userId, afterCursorId)

    fun igtvDetail(id: String?): LiveData<IGTVModel> =
        repository.getIgtvDetail(id)

    /**
     * Blocks the caller in the same way as postDetailSync; igtvDetail is the LiveData form.
     */
    fun igtvDetailSync(id: String?): IGTVModel =
        repository.getIgtvDetailSync(id)

    fun userDetails(userId: Long?): LiveData<EngagedUserWithMetadataModel> =
        repository.getUserDetails(userId)

    fun userHighlights(userId: Long?): LiveData<ArrayList<HighlightReelModel>> =
        repository.getUserHighlights(userId)

    fun archivedStories(): LiveData<List<StoryModel>> = repository.getArchivedStories()

    fun userActiveStories(): LiveData<List<StoryModel>> = repository.getUserActiveStories()

    /**
     * Reads a post and its downloads from AppServices.db rather than the SDK repository. It
     * follows the same pattern as getStalkersList: a fresh LiveData, a background read, then the
     * value set on the main thread.
     */
    fun getDownloadedPost(postId: Int?): LiveData<PostWithDownloadsEntityModel> {
        val liveData = MutableLiveData<PostWithDownloadsEntityModel>()
        GlobalScope.launch {
            // postId is passed to the DAO as given, including null.
            val data = AppServices.db.downloadDao().getPostWithDownloads(postId)
            withContext(Dispatchers.Main) {
                liveData.value = data
            }
        }
        return liveData
    }

    fun getEngagedUser(userId: Long?) = repository.getEngagedUser(userId)

    /**
     * Runs inline on the caller's thread; no coroutine is launched here, unlike
     * saveUserSearchHistory.
     */
    fun updateFollowingState(engagedUser: EngagedUserModel) {
        repository.updatefollowingStateDb(engagedUser)
    }

    /**
     * model may be null and is forwarded as is; like updateFollowingState, it runs on the caller's
     * thread.
     */
    fun updateAppUser(model: AppUserModel?) {
        repository.updateAppUser(model)
    }

    /**
     * Each call returns a new LiveData that is set once with a single snapshot of the history; it
     * is not updated when new entries are saved later.
     */
    fun getSearchHistoryList(): LiveData<List<SearchHistoryEntityModel>> {
        val liveData = MutableLiveData<List<SearchHistoryEntityModel>>()
        GlobalScope.launch {
            // History is filtered by appUser's userId, which is null when no app user was given.
            val data = AppServices.db.searchHistoryDao().getSearchHistory(appUser?.userId)
            withContext(Dispatchers.Main) {
                liveData.value = data
            }
        }
        return liveData
    }

    //get favUsers
    fun favUsers(): LiveData<List<EngagedUserBookmarkedWithMetadataModel>> =
        repository.getFavUsers()

    /**
     * These steps must stay in this order. The cookie is persisted, then handed to the repository,
     * and only then is the current user requested, so the lookup runs after the repository has the
     * new cookie.
     */
    fun loadCurrentUserWithCookie(cookie: String): LiveData<UserResponseModel> {
        // Stored under a fixed key in AppServices.appStorage, so the cookie outlives this
        // ViewModel.
        AppServices.appStorage.storeString("InstaCookies", cookie)
        repository.refreshCookie(cookie)
        return repository.getCurrentUser()
    }

    fun friendshipShow(userID: Long?): LiveData<FriendshipShowResponseModel> =
        repository.friendshipShowAsync(userID)

    fun friendDetail(userId: Long?): LiveData<FriendDetailResponseModel> =
        repository.getFriendDetail(userId)

    /**
     * The insert is fire-and-forget in its own coroutine. A getSearchHistoryList call made right
     * after it may read before the insert lands, because the two coroutines are not ordered.
     */
    fun saveUserSearchHistory(historyEntity: SearchHistoryEntityModel) {
        GlobalScope.launch {
            AppServices.db.searchHistoryDao().insertSearchHistory(historyEntity)
        }
    }

    /**
     * All ids go to the repository in a single call rather than one request per user.
     */
    fun getFriendStatusMany(userIds: List<Long>): LiveData<List<FriendshipShowManyItemModel>> =
        repository.getFriendStatusMany(userIds)

    fun searchUsers(query: String?): LiveData<UserTopSearchResponseModel> =
        repository.searchUsers(query)

    fun followUser(userId: Long?): LiveData<UnfollowResponseModel> =
        repository.followUser(userId)

    /**
     * Like the other Sync variants, this returns to the caller directly and blocks its thread for
     * as long as the repository call takes; followUser is the LiveData form.
     */
    fun followUserSync(userId: Long?): UnfollowResponseModel =
        repository.followUserSync(userId)

    fun unfollowUser(userId: Long?): LiveData<UnfollowResponseModel> =
        repository.unfollowUser(userId)

    /**
     * Blocks the caller in the same way as followUserSync; unfollowUser is the LiveData form.
     */
    fun unfollowUserSync(userId: Long?): UnfollowResponseModel =
        repository.unfollowUserSync(userId)

}
