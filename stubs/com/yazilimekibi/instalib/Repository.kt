// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): the repository. It
// reads the network (Network.kt, a JSON file) and keeps its own store (LocalStore.kt, a JSON file
// under the app's files dir). "The account" is the signed-in one: the user whose id the cookie's
// ds_user_id carries (with a sessionid present); a sync given a user id works for that user.
//
// Rules, one line each:
// - refreshCookie: keeps the cookie in the store; getCurrentUser: the account's network profile, or nothing for an unknown id.
// - Accounts: insertAppUser replaces the account with the same user id or adds one, answering its row id; getDefaultAppUser: the first account marked default.
// - deleteByUserId(id): removes the account with that row id (the id insertAppUser answered, which the app keeps as CurrentUserId).
// - refreshCurrentUser: the default account's cookie becomes the cookie in use.
// - A closed account drops out of every follower and following list of the network.
// - Follower sync: stores followers, followings (isYouFollowing) and close friends; against the previous sync, one who left and is closed is a closed account,
//   one who left (followers or followings) and is in the account's blockedBy is a blocker, any other who left the followers is lost; one who came is new.
//   Each new, lost and blocker gets a notification of its kind; one who comes back leaves the lost, blocker and closed lists. getLastFollowerChanges runs the same sync.
// - Media sync: stores the account's posts with like, comment and view counts; a liker or commenter of the previous sync who is gone is a removed like or comment;
//   each user's likedPostsCount / commentedPostsCount is the number of the account's posts they like / comment on.
// - Story sync: the account's unexpired stories are current, stored stories no longer current are archived; the viewers of each story are stored;
//   a viewer who does not follow the account becomes an unseen profile-viewer candidate. Archived-story sync stores the viewers of the given archived stories.
// - Liked-feed sync: counts, per owner, the network's posts whose likers hold the account; tagged-feed sync: the same for posts whose tagged users hold it.
// - Mutual follows: followers you follow. Followers you don't follow. Followings who don't follow you.
// - Lost followers, blockers, closed accounts: the lists the follower syncs recorded, latest first.
// - Most / least liking (commenting, engaged = likes + comments) followers: followers with a count above 0, by that count down / up; top 5: the first 5 most engaged.
// - Followers who never like or comment: followers with both counts 0. Users who like or comment but don't follow: count above 0, not a follower.
// - Users you like most: by the number of their posts you liked, down; those you like but don't follow: among them, the ones you don't follow.
// - Users who tagged you: by the number of their posts you are tagged in, down. Best friends: the account's close friends.
// - Users most present in your timeline: owners of the posts in the account's network timeline, by count, down.
// - Removed likes and comments: the records the media syncs made. Bookmarked users: the account's bookmarks.
// - Media ranked by likes, comments, likes plus comments (popular; top 5: the first 5), and views (videos only), down for most, up for least.
// - Stories ranked by views; active stories: not archived; archived stories: archived, newest first; story viewers: the stored viewers of a story.
// - Followers ranked by the number of the account's stories they viewed (most: those above 0, down; least: all followers, up);
//   non-followers who viewed stories, by that number, up.
// - Profile-viewer candidates with their seen flag; updateAllSeen marks them all seen.
// - Dashboard counts: followers, followings, new, lost, blockers, closed, followings who follow back / don't, followers you don't follow, posts, likes, comments.
// - Stats history: the stored day rows of the account, by date; insertUserStats replaces the row of the same day.
// - Bookmarks, users and engagement rows are stored per account (insert replaces the row of the same user); storiesUpdateAllDefaultToFalse archives
//   every stored story and insertStories stores stories, replacing those with the same id.
// - Profiles, posts (12 a page, the cursor is the next index), post and IGTV by shortcode, stories (unexpired), highlights, IGTV (12 a page) read the network.
// - User details: the network profile with the stored engagement row, isYouFollowing taken from the network.
// - Story archive: the account's archived stories in the network, newest first, one page; archive medias: {"reels": {id: {"items": [story]}}}.
// - Friendship: following is whether the account's followings hold the user. Search: users whose username or full name contains the text.
// - Story tray: the account's followings with unexpired stories. Follow / unfollow change the account's followings (and the user's followers) in the
//   network file and answer status "ok" with the new friendship, or "fail" for an unknown user.
package com.yazilimekibi.instalib

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.yazilimekibi.instalib.database.models.AppUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserBookmarkedModel
import com.yazilimekibi.instalib.database.models.EngagedUserBookmarkedWithMetadataModel
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.MediaDeletedUserModel
import com.yazilimekibi.instalib.database.models.MediaModel
import com.yazilimekibi.instalib.database.models.NotificationModel
import com.yazilimekibi.instalib.database.models.StalkerCandidateEntityModel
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
import com.yazilimekibi.instalib.models.FriendModel
import com.yazilimekibi.instalib.models.FriendshipShowManyItemModel
import com.yazilimekibi.instalib.models.FriendshipShowResponseModel
import com.yazilimekibi.instalib.models.HighlightReelModel
import com.yazilimekibi.instalib.models.HightlightItemModel
import com.yazilimekibi.instalib.models.IGTVModel
import com.yazilimekibi.instalib.models.IGTVResposeModel
import com.yazilimekibi.instalib.models.ImageCandidateModel
import com.yazilimekibi.instalib.models.ImageVersionsModel
import com.yazilimekibi.instalib.models.LeastInteractedFollowersResponseModel
import com.yazilimekibi.instalib.models.Reels
import com.yazilimekibi.instalib.models.StoryArchiveItemModel
import com.yazilimekibi.instalib.models.StoryArchiveResponseModel
import com.yazilimekibi.instalib.models.StoryItemModel
import com.yazilimekibi.instalib.models.StoryTrayItemModel
import com.yazilimekibi.instalib.models.StoryUserListResponseModel
import com.yazilimekibi.instalib.models.UnfollowResponseModel
import com.yazilimekibi.instalib.models.UserResponseModel
import com.yazilimekibi.instalib.models.UserShort
import com.yazilimekibi.instalib.models.UserStoryResponseModel
import com.yazilimekibi.instalib.models.UserTopSearchResponseModel
import com.yazilimekibi.instalib.models.UserTopSearchUserModel

internal class Repository(private val store: LocalStore, private val network: Network) : IRepository {

    private companion object {
        const val PAGE = 12
    }

    // ---- the account ----

    /** The user id the cookie names, when it carries a session. */
    private fun cookieUserId(cookie: String?): Long? {
        val parts = cookie?.split(";")?.map { it.trim() } ?: return null
        if (parts.none { it.startsWith("sessionid=") && it.length > "sessionid=".length }) return null
        return parts.firstOrNull { it.startsWith("ds_user_id=") }?.substringAfter("=")?.toLongOrNull()
    }

    private fun accountId(): Long? = store.read { cookieUserId(it.cookie) }

    private fun StoreData.owner(id: Long): OwnerData = owners.getOrPut(id) { OwnerData() }

    /** Runs a query on the account's part of the store (nothing signed in: an empty part). */
    private fun <T> owned(block: (OwnerData, Long) -> T): T = store.read { s ->
        val id = cookieUserId(s.cookie) ?: 0L
        block(s.owners[id] ?: OwnerData(), id)
    }

    private fun <T> ownedQuery(block: (OwnerData, Long) -> T): LiveData<T> = store.query { owned(block) }

    /** A network answer arrives on a later turn of the main loop, as a real network's does. */
    private fun <T> answer(value: T?): LiveData<T> = MutableLiveData<T>().also { it.postValue(value) }

    // ---- conversions ----

    private fun NetUser.meta() = InstaUserMetadataModel().also {
        it.userId = id
        it.userName = username
        it.fullName = fullName
        it.profilePictureUrl = picture
        it.isPrivate = isPrivate
        it.isVerified = verified
    }

    private fun NetUser.short() =
        UserShort(username, null, picture, isPrivate, verified, id, fullName, false, false, null)

    private fun NetUser.friend(net: NetworkData) = FriendModel(
        id, username, fullName, picture, ImageCandidateModel(picture), listOf(ImageCandidateModel(picture)),
        posts.size, net.live(followers).size, net.live(followings).size
    )

    private fun OwnerData.engagedOf(userId: Long, ownerId: Long) =
        engaged[userId] ?: EngagedUserModel().also { it.userId = userId; it.ownerUserId = ownerId }

    private fun OwnerData.withMeta(userId: Long, ownerId: Long) = EngagedUserWithMetadataModel(
        users[userId] ?: InstaUserMetadataModel().also { it.userId = userId },
        engagedOf(userId, ownerId)
    )

    private fun OwnerData.following(): List<Long> = engaged.values.filter { it.isYouFollowing }.map { it.userId }

    private fun OwnerData.followerIds(): List<Long> = followers ?: emptyList()

    private fun likes(e: EngagedUserModel) = e.likedPostsCount ?: 0
    private fun comments(e: EngagedUserModel) = e.commentedPostsCount ?: 0

    private fun NetPost.node(owner: NetUser): FeedNodeModel = FeedNodeModel().also {
        it.id = id
        it.shortcode = shortcode
        it.shortcodeUrl = shortcode?.let { code -> "https://www.instagram.com/p/$code/" }
        it.__typename = type
        it.isVideo = type == "GraphVideo"
        it.sourceUrl = mediaUrl
        it.thumbnailUrl = thumbnailUrl
        it.text = caption
        it.timestamp = time
        it.commentCount = commenters.size
        it.userId = owner.id
        it.userName = owner.username
        it.fullName = owner.fullName
        it.userProfilePicture = owner.picture
        it.feedNodeModel = if (children.isEmpty()) null else ArrayList(children.map { child -> child.node(owner) })
    }

    private fun NetPost.igtv(owner: NetUser): IGTVModel = IGTVModel().also {
        it.id = id
        it.shortcode = shortcode
        it.__typename = type
        it.isVideo = type == "GraphVideo"
        it.sourceUrl = mediaUrl
        it.thumbnailUrl = thumbnailUrl
        it.text = caption
        it.timestamp = time
        it.commentCount = commenters.size
        it.userId = owner.id
        it.userName = owner.username
        it.fullName = owner.fullName
        it.userProfilePicture = owner.picture
    }

    private fun NetStory.item(owner: NetUser) = StoryItemModel(
        id, id?.toLongOrNull(), if (video) 2 else 1,
        ImageVersionsModel(listOfNotNull(thumbnailUrl, if (video) null else mediaUrl).map { ImageCandidateModel(it) }),
        if (video) listOf(ImageCandidateModel(mediaUrl)) else null,
        duration, expiry, viewers.size, viewers.size, owner.short()
    )

    private fun now() = System.currentTimeMillis() / 1000

    private fun NetStory.current() = expiry == 0L || expiry > now()

    private fun NetworkData.live(ids: List<Long>) = ids.filter { user(it)?.closed != true }

    // ---- sign-in and accounts ----

    override fun refreshCookie(cookie: String?) {
        store.write { it.cookie = cookie }
    }

    override fun getCurrentUser(): LiveData<UserResponseModel> =
        network.read().let { net -> answer(net.user(accountId() ?: -1)?.let { UserResponseModel(it.friend(net)) }) }

    override fun insertAppUser(appUser: AppUserModel): Long = store.write { s ->
        val old = s.accounts.firstOrNull { it.userId == appUser.userId }
        appUser.uid = old?.uid ?: s.nextUid++
        s.accounts.remove(old)
        s.accounts.add(appUser)
        appUser.uid.toLong()
    }

    override fun getAllUsers(): List<AppUserModel> = store.read { it.accounts }

    override fun getDefaultAppUser(): AppUserModel? = store.read { s -> s.accounts.firstOrNull { it.isDefault } }

    override fun updateAllDefaultToFalse() {
        store.write { s -> s.accounts.forEach { it.setDefault(false) } }
    }

    override fun updateUsers(users: List<AppUserModel>) {
        store.write { s ->
            users.forEach { user -> s.accounts.replaceAll { if (it.uid == user.uid) user else it } }
        }
    }

    override fun updateAppUser(appUser: AppUserModel?) {
        if (appUser != null) updateUsers(listOf(appUser))
    }

    override fun deleteByUserId(userId: Long?) {
        store.write { s -> s.accounts.removeAll { it.uid.toLong() == userId } }
    }

    override fun refreshCurrentUser() {
        store.write { s -> s.accounts.firstOrNull { it.isDefault }?.let { s.cookie = it.cookie } }
    }

    // ---- syncs ----

    override fun getUserFollowersAndFollowingsBatch(userId: Long?): Boolean = syncFollowers(userId ?: accountId())

    override fun getLastFollowerChanges(userId: Long?, changed: Int): Boolean = syncFollowers(userId ?: accountId())

    private fun syncFollowers(ownerId: Long?): Boolean {
        val net = network.read()
        val me = net.user(ownerId) ?: return false
        val followers = net.live(me.followers)
        val followings = net.live(me.followings)
        store.write { s ->
            val o = s.owner(me.id)
            (me.followers + me.followings + me.blockedBy + me.closeFriends).forEach { id -> net.user(id)?.let { o.users[id] = it.meta() } }
            val previous = o.followers
            if (previous != null) {
                val stayed = followers + followings
                val gone = (previous + o.following()).distinct() - stayed.toSet()
                gone.forEach { id ->
                    when {
                        net.user(id)?.closed == true -> if (id !in o.closed) o.closed.add(id)
                        id in me.blockedBy -> if (id !in o.blockers) {
                            o.blockers.add(id)
                            o.notifications.add(NotificationModel(NotificationTypes.BLOKCED_FOLLOWERS))
                        }
                        id in previous -> if (id !in o.lost) {
                            o.lost.add(id)
                            o.notifications.add(NotificationModel(NotificationTypes.LOST_FOLLOWERS))
                        }
                    }
                }
                val came = followers - previous.toSet()
                came.forEach { _ -> o.notifications.add(NotificationModel(NotificationTypes.NEW_FOLLOWERS)) }
                o.newFollowers = came.toMutableList()
                o.lost.removeAll(followers)
                o.blockers.removeAll(stayed)
                o.closed.removeAll(stayed)
            }
            o.followers = followers.toMutableList()
            (followers + followings).forEach { id -> o.engaged[id] = o.engagedOf(id, me.id) }
            o.engaged.values.forEach { it.isYouFollowing = it.userId in followings }
            o.closeFriends = me.closeFriends.toMutableList()
        }
        return true
    }

    override fun getUserMediaDataBatch(userId: Long?) {
        val net = network.read()
        val me = net.user(userId ?: accountId()) ?: return
        store.write { s ->
            val o = s.owner(me.id)
            me.posts.forEach { post ->
                val id = post.id ?: return@forEach
                (post.likers + post.commenters).forEach { uid -> net.user(uid)?.let { o.users[uid] = it.meta() } }
                fun removed(before: List<Long>?, now: List<Long>, into: MutableList<MediaDeletedUserModel>) {
                    (before ?: emptyList()).filter { it !in now }.forEach { uid ->
                        val u = net.user(uid)
                        into.add(MediaDeletedUserModel(uid, u?.username, u?.fullName, u?.picture, u?.isPrivate, u?.verified))
                    }
                }
                removed(o.likers[id], post.likers, o.deletedLikes)
                removed(o.commenters[id], post.commenters, o.deletedComments)
                o.likers[id] = post.likers
                o.commenters[id] = post.commenters
            }
            o.medias = me.posts.map { post ->
                MediaModel().also {
                    it.shortcode = post.shortcode
                    it.type = post.type
                    it.thumbnailUrl = post.thumbnailUrl
                    it.likeCount = post.likers.size
                    it.commentCount = post.commenters.size
                    it.viewCount = post.views
                }
            }.toMutableList()
            o.engaged.values.forEach { it.likedPostsCount = 0; it.commentedPostsCount = 0 }
            (me.posts.flatMap { it.likers } + me.posts.flatMap { it.commenters }).distinct().forEach { uid ->
                val e = o.engagedOf(uid, me.id)
                e.likedPostsCount = me.posts.count { uid in it.likers }
                e.commentedPostsCount = me.posts.count { uid in it.commenters }
                o.engaged[uid] = e
            }
        }
    }

    override fun getUserStoriesBatch(userId: Long?) {
        val net = network.read()
        val me = net.user(userId ?: accountId()) ?: return
        val current = me.stories.filter { it.current() }
        store.write { s ->
            val o = s.owner(me.id)
            val ids = current.mapNotNull { it.id }
            o.stories.filter { it.storyId !in ids }.forEach { it.archived = true }
            current.forEach { story -> saveStory(o, net, me, story, false) }
            addCandidates(o, me.id)
        }
    }

    override fun getUserArchivedStoryViewersBatch(userId: Long?, storyIds: List<String>?) {
        val net = network.read()
        val me = net.user(userId ?: accountId()) ?: return
        val wanted = storyIds?.map { it.trim() } ?: return
        store.write { s ->
            val o = s.owner(me.id)
            (me.archivedStories + me.stories).filter { it.id in wanted }.forEach { story ->
                saveStory(o, net, me, story, true).isRefreshViewsAfterArchive = true
            }
            addCandidates(o, me.id)
        }
    }

    private fun saveStory(o: OwnerData, net: NetworkData, me: NetUser, story: NetStory, archived: Boolean): StoryModel {
        val id = story.id ?: ""
        val row = o.stories.firstOrNull { it.storyId == id } ?: StoryModel().also { o.stories.add(it) }
        row.storyId = id
        row.userId = me.id
        row.type = if (story.video) 2 else 1
        row.thumbnailUrl = story.thumbnailUrl
        row.sourceUrl = story.mediaUrl
        row.videoDuration = if (story.video) story.duration else null
        row.expireAt = story.expiry
        row.viewCount = maxOf(row.viewCount, story.viewers.size)
        row.archived = archived
        o.storyViewers[id] = story.viewers
        story.viewers.forEach { uid -> net.user(uid)?.let { o.users[uid] = it.meta() } }
        return row
    }

    private fun addCandidates(o: OwnerData, ownerId: Long) {
        val followers = o.followerIds()
        o.storyViewers.values.flatten().distinct()
            .filter { it !in followers && it != ownerId && o.stalkers.none { c -> c.userId == it } }
            .forEach { o.stalkers.add(StalkerCandidateEntityModel(it, false)) }
    }

    override fun getLikedFeedsBash(userId: Long?) {
        val net = network.read()
        val me = net.user(userId ?: accountId()) ?: return
        val owners = ownersOf(net, me, net.users.flatMap { it.posts }.filter { me.id in it.likers })
        store.write { s -> saveCounts(s.owner(me.id), net, owners) { o -> o.youLiked } }
    }

    override fun getTaggedFeedsBash(userId: Long?) {
        val net = network.read()
        val me = net.user(userId ?: accountId()) ?: return
        val owners = ownersOf(net, me, net.users.flatMap { it.posts }.filter { me.id in it.tagged })
        store.write { s -> saveCounts(s.owner(me.id), net, owners) { o -> o.taggedBy } }
    }

    /** Owners of these posts, other than the account, with how many of them each owns. */
    private fun ownersOf(net: NetworkData, me: NetUser, posts: List<NetPost>): Map<Long, Int> =
        posts.mapNotNull { post -> net.users.firstOrNull { post in it.posts || post in it.igtv }?.id }
            .filter { it != me.id }.groupingBy { it }.eachCount()

    private fun saveCounts(o: OwnerData, net: NetworkData, counts: Map<Long, Int>, target: (OwnerData) -> MutableMap<Long, Int>) {
        counts.keys.forEach { id -> net.user(id)?.let { o.users[id] = it.meta() } }
        target(o).clear()
        target(o).putAll(counts)
    }

    override fun getDashboardStatsSync(): UserDashboardDetailView = owned { o, _ -> dashboard(o) }

    private fun dashboard(o: OwnerData): UserDashboardDetailView {
        val followers = o.followerIds()
        val followings = o.following()
        return UserDashboardDetailView(
            followers.size, followings.size, o.newFollowers.size, o.lost.size, o.blockers.size, o.closed.size,
            followings.count { it in followers }, followings.count { it !in followers }, followers.count { it !in followings },
            o.medias.size, o.medias.sumOf { it.likeCount ?: 0 }, o.medias.sumOf { it.commentCount ?: 0 }
        )
    }

    override fun insertUserStats(stats: UserStatsModel) {
        store.write { s ->
            val o = s.owner(stats.userId ?: 0L)
            o.stats.removeAll { it.dateId == stats.dateId }
            o.stats.add(stats)
        }
    }

    override fun getNotifications(): List<NotificationModel> = owned { o, _ -> o.notifications }

    override fun deleteNotification(type: NotificationTypes) {
        val id = accountId() ?: return
        store.write { s -> s.owner(id).notifications.removeAll { it.type == type } }
    }

    // ---- queries on the store ----

    override fun getUserStats(): LiveData<List<UserStatsModel>> = ownedQuery { o, _ -> o.stats.sortedBy { it.logDate } }

    override fun getDashboardStats(): LiveData<UserDashboardDetailView> = ownedQuery { o, _ -> dashboard(o) }

    private fun users(select: (OwnerData) -> List<Long>): LiveData<List<EngagedUserWithMetadataModel>> =
        ownedQuery { o, id -> select(o).map { o.withMeta(it, id) } }

    /** Followers with the count above 0, by it, down or up. */
    private fun rankedFollowers(down: Boolean, count: (EngagedUserModel) -> Int) = users { o ->
        val ranked = o.followerIds().map { o.engagedOf(it, 0) }.filter { count(it) > 0 }.sortedBy { count(it) }
        (if (down) ranked.reversed() else ranked).map { it.userId }
    }

    override fun getFollowersYouFollow() = users { o -> o.followerIds().filter { it in o.following() } }

    override fun getFollowersYouNotFollow() = users { o -> o.followerIds().filter { it !in o.following() } }

    override fun getFollowingsNotFollowYou() = users { o -> o.following().filter { it !in o.followerIds() } }

    override fun getLostUsers() = users { o -> o.lost.reversed() }

    override fun getBlockMeUsers() = users { o -> o.blockers.reversed() }

    override fun getClosedAccounts(): LiveData<List<InstaUserMetadataModel>> =
        ownedQuery { o, _ -> o.closed.reversed().map { o.users[it] ?: InstaUserMetadataModel().also { m -> m.userId = it } } }

    override fun getMostLikeUsers() = rankedFollowers(true) { likes(it) }

    override fun getLeastLikeUsers() = rankedFollowers(false) { likes(it) }

    override fun getMostCommentUsers() = rankedFollowers(true) { comments(it) }

    override fun getLeastCommentUsers() = rankedFollowers(false) { comments(it) }

    override fun getMostEngagedUsers() = rankedFollowers(true) { likes(it) + comments(it) }

    override fun getLeastEngagedUsers() = rankedFollowers(false) { likes(it) + comments(it) }

    override fun getMostEngagedTop5UsersWithMetadata(): LiveData<List<EngagedUserWithMetadataModel>> = users { o ->
        o.followerIds().map { o.engagedOf(it, 0) }.filter { likes(it) + comments(it) > 0 }
            .sortedByDescending { likes(it) + comments(it) }.take(5).map { it.userId }
    }

    override fun getNoLikeOrCommentUsers() = users { o ->
        o.followerIds().filter { likes(o.engagedOf(it, 0)) + comments(o.engagedOf(it, 0)) == 0 }
    }

    override fun getLikeOrCommentButNoFollowUsers() = users { o ->
        o.engaged.values.filter { likes(it) + comments(it) > 0 && it.userId !in o.followerIds() }
            .sortedByDescending { likes(it) + comments(it) }.map { it.userId }
    }

    override fun getYouMostLikedUsers() = users { o -> o.youLiked.entries.sortedByDescending { it.value }.map { it.key } }

    override fun getYouLikedButNoFollowUsers() = users { o ->
        o.youLiked.entries.sortedByDescending { it.value }.map { it.key }.filter { it !in o.following() }
    }

    override fun getTagYouUsers() = users { o -> o.taggedBy.entries.sortedByDescending { it.value }.map { it.key } }

    override fun getYourBesties() = users { o -> o.closeFriends }

    override fun getUsersDeleteLike(): LiveData<List<MediaDeletedUserModel>> = ownedQuery { o, _ -> o.deletedLikes.reversed() }

    override fun getUsersDeleteComment(): LiveData<List<MediaDeletedUserModel>> = ownedQuery { o, _ -> o.deletedComments.reversed() }

    override fun getFavUsers(): LiveData<List<EngagedUserBookmarkedWithMetadataModel>> = ownedQuery { o, _ ->
        o.bookmarks.map { EngagedUserBookmarkedWithMetadataModel(o.users[it.userId], o.engaged[it.userId]) }
    }

    private fun medias(down: Boolean, filter: (MediaModel) -> Boolean = { true }, key: (MediaModel) -> Int): LiveData<List<MediaModel>> =
        ownedQuery { o, _ -> o.medias.filter(filter).sortedBy(key).let { if (down) it.reversed() else it } }

    private fun popularity(m: MediaModel) = (m.likeCount ?: 0) + (m.commentCount ?: 0)

    override fun getMostLikedMedias() = medias(true) { it.likeCount ?: 0 }

    override fun getLeastLikedMedias() = medias(false) { it.likeCount ?: 0 }

    override fun getMostCommentedMedias() = medias(true) { it.commentCount ?: 0 }

    override fun getLeastCommentedMedias() = medias(false) { it.commentCount ?: 0 }

    override fun getMostViewedMedias() = medias(true, { it.type == "GraphVideo" }) { it.viewCount ?: 0 }

    override fun getLeastViewedMedias() = medias(false, { it.type == "GraphVideo" }) { it.viewCount ?: 0 }

    override fun getMostPopularMedias() = medias(true) { popularity(it) }

    override fun getLeastPopularMedias() = medias(false) { popularity(it) }

    override fun getTop5PopuplarMedias(): LiveData<List<MediaModel>> =
        ownedQuery { o, _ -> o.medias.sortedByDescending { popularity(it) }.take(5) }

    override fun getMostViewedStories(): LiveData<List<StoryModel>> = ownedQuery { o, _ -> o.stories.sortedByDescending { it.viewCount } }

    override fun getLeastViewedStories(): LiveData<List<StoryModel>> = ownedQuery { o, _ -> o.stories.sortedBy { it.viewCount } }

    override fun getUserActiveStories(): LiveData<List<StoryModel>> = ownedQuery { o, _ -> o.stories.filter { !it.archived } }

    override fun getArchivedStories(): LiveData<List<StoryModel>> =
        ownedQuery { o, _ -> o.stories.filter { it.archived }.sortedByDescending { it.expireAt } }

    override fun getStoryViewers(storyId: String?): LiveData<List<StoryViewerWithMetadataModel>> = ownedQuery { o, id ->
        (o.storyViewers[storyId] ?: emptyList()).map { StoryViewerWithMetadataModel(o.users[it], o.engagedOf(it, id)) }
    }

    /** How many of the account's stored stories each user viewed. */
    private fun OwnerData.viewCounts(): Map<Long, Int> = storyViewers.values.flatten().groupingBy { it }.eachCount()

    private fun viewers(select: (OwnerData, Map<Long, Int>) -> List<Pair<Long, Int>>): LiveData<List<UserStoryViewCountModel>> =
        ownedQuery { o, _ ->
            select(o, o.viewCounts()).map { (id, views) -> UserStoryViewCountModel(id, o.users[id]?.userName, o.users[id]?.profilePictureUrl, views) }
        }

    override fun getFollowerMostViewedCount() = viewers { o, counts ->
        o.followerIds().map { it to (counts[it] ?: 0) }.filter { it.second > 0 }.sortedByDescending { it.second }
    }

    override fun getFollowerLeastViewedCount() = viewers { o, counts ->
        o.followerIds().map { it to (counts[it] ?: 0) }.sortedBy { it.second }
    }

    override fun getNotFolloweLeastViewedCount() = viewers { o, counts ->
        counts.entries.filter { it.key !in o.followerIds() }.map { it.key to it.value }.sortedBy { it.second }
    }

    override fun getStalkerCandidates(): List<StalkerCandidateWithMetadataModel> = owned { o, _ ->
        o.stalkers.map { StalkerCandidateWithMetadataModel(it, o.users[it.userId], o.engaged[it.userId]) }
    }

    override fun updateAllSeen() {
        val id = accountId() ?: return
        store.write { s -> s.owner(id).stalkers.forEach { it.isSeen = true } }
    }

    // ---- writes ----

    private fun writeOwned(block: (OwnerData, Long) -> Unit) {
        val id = accountId() ?: return
        store.write { s -> block(s.owner(id), id) }
    }

    override fun insertUser(user: InstaUserMetadataModel?) {
        val id = user?.userId ?: return
        writeOwned { o, _ -> o.users[id] = user }
    }

    override fun insertUserEngagement(engagedUser: EngagedUserModel) {
        writeOwned { o, _ -> o.engaged[engagedUser.userId] = engagedUser }
    }

    override fun getEngagedUser(userId: Long?): EngagedUserModel? = owned { o, _ -> o.engaged[userId] }

    override fun updateEngagedUser(engagedUser: EngagedUserModel) = insertUserEngagement(engagedUser)

    override fun updatefollowingStateDb(engagedUser: EngagedUserModel) {
        writeOwned { o, _ -> o.engaged[engagedUser.userId]?.isYouFollowing = engagedUser.isYouFollowing }
    }

    override fun insertBookmarkedUser(bookmark: EngagedUserBookmarkedModel) {
        writeOwned { o, _ ->
            o.bookmarks.removeAll { it.userId == bookmark.userId }
            o.bookmarks.add(bookmark)
        }
    }

    override fun deleteBookmark(userId: Long?) {
        writeOwned { o, _ -> o.bookmarks.removeAll { it.userId == userId } }
    }

    override fun storiesUpdateAllDefaultToFalse() {
        writeOwned { o, _ -> o.stories.forEach { it.archived = true } }
    }

    override fun insertStories(stories: List<StoryModel>) {
        writeOwned { o, _ ->
            stories.forEach { story ->
                val old = o.stories.firstOrNull { it.storyId == story.storyId }
                story.isRefreshViewsAfterArchive = old?.isRefreshViewsAfterArchive ?: false
                o.stories.remove(old)
                o.stories.add(story)
            }
        }
    }

    override fun getStoryById(storyId: String?): StoryModel? = owned { o, _ -> o.stories.firstOrNull { it.storyId == storyId } }

    override fun updateStory(story: StoryModel) {
        writeOwned { o, _ -> o.stories.replaceAll { if (it.storyId == story.storyId) story else it } }
    }

    // ---- the network ----

    override fun getUserDetails(userId: Long?): LiveData<EngagedUserWithMetadataModel> {
        val net = network.read()
        val me = accountId()
        val user = net.user(userId) ?: return answer(null)
        val engaged = owned { o, id -> o.engagedOf(user.id, id) }
        engaged.isYouFollowing = user.id in (net.user(me)?.followings ?: emptyList())
        return answer(EngagedUserWithMetadataModel(user.meta(), engaged))
    }

    override fun getFriendDetail(userId: Long?): LiveData<FriendDetailResponseModel> =
        network.read().let { net -> answer(net.user(userId)?.let { FriendDetailResponseModel(it.friend(net)) }) }

    /** One page: the items from the cursor's index on, and the next index as the cursor while more are left. */
    private fun <T> page(all: List<T>, cursor: String?): Triple<List<T>, Boolean, String?> {
        val from = cursor?.toIntOrNull() ?: 0
        val items = all.drop(from).take(PAGE)
        val next = from + items.size
        return Triple(items, next < all.size, if (next < all.size) next.toString() else null)
    }

    override fun getUserPosts(userId: Long?, afterCursor: String?): LiveData<FeedModel> {
        val user = network.read().user(userId) ?: return answer(null)
        val (items, more, next) = page(user.posts.sortedByDescending { it.time }, afterCursor)
        return answer(FeedModel(ArrayList(items.map { it.node(user) }), more, next))
    }

    override fun getPostDetail(shortcode: String?): LiveData<FeedNodeModel> =
        answer(network.read().post(shortcode)?.let { (owner, post) -> post.node(owner) })

    /** An unknown shortcode answers an empty node (nothing to show or download). */
    override fun getPostDetailSync(shortcode: String?): FeedNodeModel =
        network.read().post(shortcode)?.let { (owner, post) -> post.node(owner) } ?: FeedNodeModel()

    override fun getUserIgtvs(userId: Long?, afterCursor: String?): LiveData<IGTVResposeModel> {
        val user = network.read().user(userId) ?: return answer(null)
        val (items, more, next) = page(user.igtv.sortedByDescending { it.time }, afterCursor)
        return answer(IGTVResposeModel(ArrayList(items.map { it.igtv(user) }), more, next))
    }

    override fun getIgtvDetail(shortcode: String?): LiveData<IGTVModel> =
        answer(network.read().post(shortcode)?.let { (owner, post) -> post.igtv(owner) })

    /** An unknown shortcode answers an empty item. */
    override fun getIgtvDetailSync(shortcode: String?): IGTVModel =
        network.read().post(shortcode)?.let { (owner, post) -> post.igtv(owner) } ?: IGTVModel()

    override fun getUserStories(userId: Long?): LiveData<UserStoryResponseModel> {
        val user = network.read().user(userId) ?: return answer(null)
        return answer(UserStoryResponseModel(user.stories.filter { it.current() }.map { it.item(user) }))
    }

    override fun getUserHighlights(userId: Long?): LiveData<ArrayList<HighlightReelModel>> {
        val user = network.read().user(userId) ?: return answer(null)
        return answer(ArrayList(user.highlights.map { HighlightReelModel(it.id, it.title, it.cover) }))
    }

    override fun getUserHightlightedStories(highlightId: String?): LiveData<ArrayList<HightlightItemModel?>> {
        val highlight = network.read().users.flatMap { it.highlights }.firstOrNull { it.id == highlightId } ?: return answer(null)
        return answer(ArrayList(highlight.items.map {
            HightlightItemModel(it.id, if (it.video) "GraphStoryVideo" else "GraphStoryImage", it.video, it.mediaUrl, it.thumbnailUrl, it.time)
        }))
    }

    override fun getStoryUserList(): LiveData<StoryUserListResponseModel> {
        val net = network.read()
        val me = net.user(accountId()) ?: return answer(null)
        val tray = net.live(me.followings).mapNotNull { net.user(it) }.filter { u -> u.stories.any { it.current() } }
        return answer(StoryUserListResponseModel(tray.map { StoryTrayItemModel(it.short()) }))
    }

    override fun getStoryArchieve(cursor: String?): LiveData<StoryArchiveResponseModel> {
        val me = network.read().user(accountId()) ?: return answer(null)
        return answer(StoryArchiveResponseModel(me.archivedStories.sortedByDescending { it.time }.map { StoryArchiveItemModel(it.id) }))
    }

    /** {"reels": {storyId: {"items": [story]}}} for each archived story found. */
    override fun getStoryArchieveMedias(storyIds: ArrayList<String>): LiveData<Any> {
        val me = network.read().user(accountId()) ?: return answer(null)
        val reels = storyIds.mapNotNull { id -> me.archivedStories.firstOrNull { it.id == id }?.let { id to Reels(listOf(it.item(me))) } }
        return answer(mapOf("reels" to reels.toMap()))
    }

    override fun getMostPostsInTimeline(userId: Long?): LiveData<LeastInteractedFollowersResponseModel> {
        val net = network.read()
        val me = net.user(userId ?: accountId()) ?: return answer(null)
        val owners = ownersOf(net, me, me.timeline.mapNotNull { net.post(it)?.second }).entries.sortedByDescending { it.value }
        return answer(LeastInteractedFollowersResponseModel(owners.mapNotNull { net.user(it.key)?.short() }))
    }

    private fun friendship(net: NetworkData, userId: Long?) =
        FriendshipShowResponseModel(userId in (net.user(accountId())?.followings ?: emptyList()), false)

    override fun friendshipShowAsync(userId: Long?): LiveData<FriendshipShowResponseModel> = answer(friendship(network.read(), userId))

    override fun getFriendStatusMany(userIds: List<Long>): LiveData<List<FriendshipShowManyItemModel>> {
        val net = network.read()
        return answer(userIds.map { FriendshipShowManyItemModel(it, friendship(net, it)) })
    }

    override fun searchUsers(query: String?): LiveData<UserTopSearchResponseModel> {
        val text = query?.trim() ?: ""
        val found = network.read().users.filter {
            !it.closed && ((it.username ?: "").contains(text, true) || (it.fullName ?: "").contains(text, true))
        }
        return answer(UserTopSearchResponseModel(found.map { UserTopSearchUserModel(it.short()) }))
    }

    private fun setFollowing(userId: Long?, follow: Boolean): UnfollowResponseModel {
        val meId = accountId()
        return network.change { net ->
            val me = net.user(meId)
            val user = net.user(userId)
            if (me == null || user == null || me.id == user.id) return@change UnfollowResponseModel("fail", null)
            me.followings.remove(user.id)
            user.followers.remove(me.id)
            if (follow) {
                me.followings.add(user.id)
                user.followers.add(me.id)
            }
            UnfollowResponseModel("ok", FriendshipShowResponseModel(follow, false))
        }
    }

    override fun followUser(userId: Long?): LiveData<UnfollowResponseModel> = answer(followUserSync(userId))

    override fun followUserSync(userId: Long?): UnfollowResponseModel = setFollowing(userId, true)

    override fun unfollowUser(userId: Long?): LiveData<UnfollowResponseModel> = answer(unfollowUserSync(userId))

    override fun unfollowUserSync(userId: Long?): UnfollowResponseModel = setFollowing(userId, false)
}
