/*
 * Binds engaged users into a RecyclerView list with follow, unfollow, bookmark and multi-select
 * controls, and narrows the shown rows with a case-insensitive text filter. allUsers keeps the
 * full set while visibleUsers holds what is shown; UserFilter searches the first and replaces the
 * second. Row checkboxes fill currentSelectedItems, which batchFollow and batchUnfollow copy and
 * process in a background coroutine. Each batch then clears the selection on the main thread and
 * posts the changed ids through the event bus. friendshipStatus entries are changed in place by
 * the follow paths and read back on each bind to pick which button to show, while bookmarked ids
 * are kept in memory and saved to app storage under one key.
 */
package com.veltanex.profile.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import event.bus.core.UnfollowUsersEvent
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.veltanex.profile.App
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.ids.IdBatch
import com.veltanex.profile.ids.IdList
import com.veltanex.profile.utils.ImageLoader
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.EngagedUserBookmarkedModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.models.FriendshipShowManyItemModel
import com.yazilimekibi.instalib.models.UnfollowResponseModel
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * userList is copied twice at construction, so later changes to it do not reach the adapter;
 * friendshipStatus is not copied, and its items are changed in place by the follow actions.
 */
class UserListAdapter(private val userList: MutableList<EngagedUserWithMetadataModel>, val activity:BaseActivity, val showStats:Boolean, val friendshipStatus:List<FriendshipShowManyItemModel>, val onClickItem:(EngagedUserWithMetadataModel) -> Unit):RecyclerView.Adapter<UserListAdapter.UserItemHolder>(), Filterable {

    /**
     * Filled and emptied only by the row checkboxes, and cleared by clearSelection and both batch
     * methods; rows test membership with contains, so model equality decides which rows appear
     * checked.
     */
    val currentSelectedItems = arrayListOf<EngagedUserWithMetadataModel>()

    /**
     * Nullable: when it is null every contains check yields null, so rows show the empty bookmark
     * icon and a tap takes the delete branch.
     */
    var bookmarkedIds:MutableList<Long>? = mutableListOf()

    /**
     * Unfiltered source for UserFilter; it is never reassigned after construction.
     */
    val allUsers: MutableList<EngagedUserWithMetadataModel?> = userList.toMutableList()
    /**
     * Reassigned by UserFilter.publishResults; getItemCount and onBindViewHolder read positions
     * from this list only.
     */
    var visibleUsers: MutableList<EngagedUserWithMetadataModel?> = userList.toMutableList()

    init {
        // The stored id array defaults to empty when nothing is saved under this key. It is
        // persisted again when a bookmark is added or removed, so later adapters start from the saved set.
        bookmarkedIds = AppServices.appStorage.getObject("BookmarkedUsers", Array<Long>::class.java, arrayOf<Long>())?.toMutableList()
    }

    /**
     * Read on every bind to choose between the checkbox and the follow and bookmark controls, and
     * by the row click to toggle the checkbox instead of calling onClickItem.
     */
    private var selectionMode = false

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserItemHolder {
        return UserItemHolder(
            ImageLoader.inflate(parent, R.layout.item_user_list, false)
        )
    }

    /**
     * Null entries are skipped, and any exception thrown while binding is caught, so the recycled
     * holder keeps whatever it showed before.
     */
    override fun onBindViewHolder(holder: UserItemHolder, position: Int) {
        try {
            visibleUsers[position]?.let {
                holder.bindUser(it)
            }
        } catch(ex:Exception) {

        }
    }

    override fun getItemCount(): Int {

        return visibleUsers.size
    }

    /**
     * A new UserFilter is built on each call; it searches allUsers of the enclosing adapter.
     */
    override fun getFilter(): Filter {
        return UserFilter(this)
    }

    /**
     * Rebinding every row is what shows the checkboxes and hides the follow, unfollow and bookmark
     * controls; the current selection is kept.
     */
    fun enterSelectionMode() {
        selectionMode = true
        notifyDataSetChanged()
    }

    /**
     * Leaving selection mode also drops every checked user, so entering it again starts empty.
     */
    fun clearSelection() {
        selectionMode = false
        currentSelectedItems.clear()
        notifyDataSetChanged()
    }

    /**
     * The returned LiveData receives true once every selected user has been processed, and it
     * never receives false; a user that is skipped or fails is just left out of the posted id
     * list.
     */
    fun batchUnfollow(progressBar:ProgressBar?):LiveData<Boolean> {
        val response: MutableLiveData<Boolean> = MutableLiveData()
        // The loop works on a copy taken on the calling thread, so a row unchecked during the batch
        // changes nothing under it.
        val selection = currentSelectedItems.toList()

        GlobalScope.launch {
            val list = arrayListOf<Long>()

            // idx + 1 is the progress value: with 5 selected users the bar receives 1 through 5, so
            // its max should match the selection size.
            for (idx in 0 until selection.size) {
                val item = selection[idx]
                // A user missing from friendshipStatus counts as not followed and is skipped here
                // without a network call.
                val friendship = friendshipStatus.firstOrNull {a -> a.id == item.userMetadataModel.userId }
                val follows = friendship?.friendship?.following ?: false

                if(follows) {
                    val localUser = activity.getViewModel().getEngagedUser(item.userMetadataModel.userId)

                    // Because of the && short-circuit, the network unfollow runs only when a local
                    // record exists; it runs synchronously on this background coroutine.
                    if(localUser != null && activity.getViewModel().unfollowUserSync(item.userMetadataModel.userId).status == "ok") {
                        // friendship is non-null here since follows was true, so this flips the
                        // shared friendshipStatus entry that bindUser reads on the next bind.
                        friendship?.friendship?.following = false
                        item.engagedUserModel.isYouFollowing = false
                        activity.getViewModel().updateFollowingState(item.engagedUserModel)

                        // Only users who were followed, exist locally and were unfollowed on the
                        // network are added to the event list, and a null userId is sent as 0.
                        list.add(item.userMetadataModel.userId ?: 0L)
                    }
                }

                // Progress is posted for every selected user, including the skipped ones.
                activity.runOnUiThread {
                    progressBar?.progress = idx + 1
                }
            }

            // The selection is cleared and the rows rebound on the main thread only after every
            // item has been processed.
            withContext(Dispatchers.Main) {
                currentSelectedItems.clear()
                notifyDataSetChanged()

                // The id list is posted even when it is empty, with the event flag set to false.
                event.bus.core.EventBus.post("UnfollowUsersEvent", event.bus.core.Event(false, UnfollowUsersEvent(userIds = list)))

                response.postValue(true)
            }
        }

        return response
    }

    /**
     * Follows each selected user not known to be followed, then reports through LiveData like
     * batchUnfollow; a user missing from friendshipStatus counts as not followed, so a follow is
     * tried for it.
     */
    fun batchFollow(progressBar:ProgressBar?):LiveData<Boolean> {
        val response: MutableLiveData<Boolean> = MutableLiveData()
        // As in batchUnfollow, the loop works on a copy of the selection.
        val selection = currentSelectedItems.toList()

        GlobalScope.launch {
            val list = arrayListOf<Long>()

            for (idx in 0 until selection.size) {
                if (idx < selection.size) {
                    val item = selection[idx]
                    val friendship = friendshipStatus.firstOrNull {a -> a.id == item.userMetadataModel.userId }
                    val follows = friendship?.friendship?.following ?: false

                    if(!follows) {
                        val localUser = activity.getViewModel().getEngagedUser(item.userMetadataModel.userId)

                        if(localUser != null && activity.getViewModel().followUserSync(item.userMetadataModel.userId).status == "ok") {
                            // friendship can be null here, since missing entries pass the check
                            // above; the safe calls then skip it and only the local model and
                            // repository record change.
                            friendship?.friendship?.following = true
                            item.engagedUserModel.isYouFollowing = true
                            activity.getViewModel().updateFollowingState(item.engagedUserModel)

                            list.add(item.userMetadataModel.userId ?: 0L)
                        }
                    }

                    activity.runOnUiThread {
                        progressBar?.progress = idx + 1
                    }
                }
            }

            withContext(Dispatchers.Main) {
                currentSelectedItems.clear()
                notifyDataSetChanged()

                // Followed ids are posted under the same key and event type that batchUnfollow
                // uses.
                event.bus.core.EventBus.post("UnfollowUsersEvent", event.bus.core.Event(false, UnfollowUsersEvent(userIds = list)))

                response.postValue(true)
            }
        }

        return response
    }

    inner class UserItemHolder(v:View):RecyclerView.ViewHolder(v) {
        fun bindUser(user:EngagedUserWithMetadataModel)
        {
            // The photo is loaded with full disk caching on every bind.
            ImageLoader.loadImage(itemView.findViewById<CircleImageView>(ViewIds.profile_photo), user.userMetadataModel.profilePictureUrl, DiskCacheStrategy.ALL)
            // A null or empty name hides the view with INVISIBLE rather than GONE, so it keeps its
            // space in the row layout.
            if(user.userMetadataModel.fullName.isNullOrEmpty()) {
                itemView.findViewById<TextView>(ViewIds.txt_name).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<TextView>(ViewIds.txt_name).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.txt_name).text = user.userMetadataModel.fullName
            }

            itemView.findViewById<TextView>(ViewIds.txt_username).text = user.userMetadataModel.userName

            // Click listeners are replaced on every bind so they capture the user now bound. On
            // status "ok" the repository record is updated off the main thread, and the friendship
            // flag, rebind and IdList event follow only if that record exists.
            itemView.findViewById<Button>(ViewIds.btn_follow).setOnClickListener {
                activity.getViewModel().followUser(user.userMetadataModel.userId).observe(activity, Observer<UnfollowResponseModel> {
                    if(it?.status == "ok") {
                        GlobalScope.launch {
                            val localUser = InstalibSDK.repository.getEngagedUser(user.userMetadataModel.userId)

                            if(localUser != null) {
                                localUser.isYouFollowing = true
                                InstalibSDK.repository.updateEngagedUser(localUser)

                                withContext(Dispatchers.Main) {
                                    friendshipStatus.firstOrNull { a -> a.id == user.userMetadataModel.userId }?.friendship?.following = true
                                    notifyDataSetChanged()

                                    // A null userId is sent as 0.
                                    EventBus.getDefault().post(IdList(arrayListOf(user.userMetadataModel.userId ?: 0L)))
                                }
                            }
                        }
                    }
                })
            }

            // Same flow as the follow button, with following set to false and an IdBatch event
            // posted instead of IdList.
            itemView.findViewById<Button>(ViewIds.btn_unfollow).setOnClickListener {
                activity.getViewModel().unfollowUser(user.userMetadataModel.userId).observe(activity, Observer<UnfollowResponseModel> {
                    if(it?.status == "ok") {
                        GlobalScope.launch {
                            val localUser = InstalibSDK.repository.getEngagedUser(user.userMetadataModel.userId)

                            if(localUser != null) {
                                localUser.isYouFollowing = false
                                InstalibSDK.repository.updateEngagedUser(localUser)

                                withContext(Dispatchers.Main) {
                                    friendshipStatus.firstOrNull { a -> a.id == user.userMetadataModel.userId }?.friendship?.following = false
                                    notifyDataSetChanged()

                                    EventBus.getDefault().post(IdBatch(arrayListOf(user.userMetadataModel.userId ?: 0L)))
                                }
                            }
                        }
                    }
                })
            }

            val targetFriendship = friendshipStatus.firstOrNull { a -> a.id == user.userMetadataModel.userId }

            // A pending outgoing request shows the unfollow button just as an accepted follow
            // does; anything else, including a missing entry, shows follow.
            if(targetFriendship?.friendship?.following == true) {
                itemView.findViewById<Button>(ViewIds.btn_unfollow).visibility = View.VISIBLE
                itemView.findViewById<Button>(ViewIds.btn_follow).visibility = View.GONE
            } else if(targetFriendship?.friendship?.outgoing_request == true) {
                itemView.findViewById<Button>(ViewIds.btn_unfollow).visibility = View.VISIBLE
                itemView.findViewById<Button>(ViewIds.btn_follow).visibility = View.GONE
            } else {
                itemView.findViewById<Button>(ViewIds.btn_unfollow).visibility = View.GONE
                itemView.findViewById<Button>(ViewIds.btn_follow).visibility = View.VISIBLE
            }

            // In selection mode a row tap flips the checkbox, which fires the listener set below
            // and so updates currentSelectedItems.
            itemView.setOnClickListener {
                if(selectionMode) {
                    itemView.findViewById<CheckBox>(ViewIds.chk_selection).isChecked = !itemView.findViewById<CheckBox>(ViewIds.chk_selection).isChecked
                } else {
                    onClickItem(user)
                }
            }

            // The old listener is removed before the checked state is restored, so on a recycled
            // holder setting isChecked cannot add or remove the user it was previously bound to.
            itemView.findViewById<CheckBox>(ViewIds.chk_selection).setOnCheckedChangeListener(null)

            if(currentSelectedItems.contains(user)) {
                itemView.findViewById<CheckBox>(ViewIds.chk_selection).isChecked = true
            } else {
                itemView.findViewById<CheckBox>(ViewIds.chk_selection).isChecked = false
            }

            itemView.findViewById<CheckBox>(ViewIds.chk_selection).setOnCheckedChangeListener { buttonView, isChecked ->
                if(isChecked) {
                    currentSelectedItems.add(user)
                } else {
                    currentSelectedItems.remove(user)
                }
            }

            // The like and comment counts are shown only when the adapter was built with
            // showStats.
            if(showStats) {
                itemView.findViewById<LinearLayout>(ViewIds.lyt_like_comment_count).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.txt_like_count).text = user.engagedUserModel.likedPostsCount.toString()
                itemView.findViewById<TextView>(ViewIds.txt_comment_count).text = user.engagedUserModel.commentedPostsCount.toString()
            } else {
                itemView.findViewById<LinearLayout>(ViewIds.lyt_like_comment_count).visibility = View.GONE
            }

            // This runs after the follow button choice above, so in selection mode it hides both
            // buttons; outside selection mode the earlier choice stands.
            if(selectionMode) {
                itemView.findViewById<RelativeLayout>(ViewIds.lyt_chk_selection).visibility = View.VISIBLE
                itemView.findViewById<Button>(ViewIds.btn_unfollow).visibility = View.GONE
                itemView.findViewById<Button>(ViewIds.btn_follow).visibility = View.GONE
                itemView.findViewById<ImageView>(ViewIds.btn_bookmark).visibility = View.GONE
            } else {
                itemView.findViewById<RelativeLayout>(ViewIds.lyt_chk_selection).visibility = View.GONE
                itemView.findViewById<ImageView>(ViewIds.btn_bookmark).visibility = View.VISIBLE
            }

            // contains gets a nullable userId, so a user without an id never shows as bookmarked.
            if(bookmarkedIds?.contains(user.userMetadataModel.userId) == true) {
                itemView.findViewById<ImageView>(ViewIds.btn_bookmark).setImageResource(R.drawable.ic_bookmark)
            } else {
                itemView.findViewById<ImageView>(ViewIds.btn_bookmark).setImageResource(R.drawable.ic_bookmark_border)
            }

            itemView.findViewById<ImageView>(ViewIds.btn_bookmark).setOnClickListener {
                // Only an explicit false counts as not bookmarked; when bookmarkedIds is null the
                // tap falls through to the delete branch.
                if(bookmarkedIds?.contains(user.userMetadataModel.userId) == false) {
                    val currentUser = BaseActivity.currentUser

                    // The bookmark is recorded against BaseActivity.currentUser, so ownerUserId is
                    // null when no current user is set.
                    val entity = EngagedUserBookmarkedModel()
                    entity.userId = user.userMetadataModel.userId
                    entity.ownerUserId = currentUser?.userId

                    GlobalScope.launch {
                        InstalibSDK.repository.insertBookmarkedUser(entity)

                        // The id is added to the in-memory set on the main thread, where rows read
                        // it, only after the repository insert returns, and it is then saved under
                        // the same key that init reads.
                        withContext(Dispatchers.Main) {
                            bookmarkedIds?.add(entity.userId ?: 0L)
                            AppServices.appStorage.storeObject("BookmarkedUsers", bookmarkedIds)
                            // The rows are rebound from bookmarkedIds, so a holder recycled for
                            // another user meanwhile does not get this user's icon.
                            notifyDataSetChanged()
                        }
                    }
                } else {
                    // The repository delete finishes before the id is dropped from memory and the
                    // set is saved again.
                    GlobalScope.launch {
                        InstalibSDK.repository.deleteBookmark(user.userMetadataModel.userId)

                        withContext(Dispatchers.Main) {
                            bookmarkedIds?.remove(user.userMetadataModel.userId ?: 0L)
                            AppServices.appStorage.storeObject("BookmarkedUsers", bookmarkedIds)
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * mAdapter is the adapter whose visibleUsers gets replaced, while allUsers is read from the
     * enclosing instance; getFilter passes the same adapter for both.
     */
    inner class UserFilter(private val mAdapter: UserListAdapter) : Filter() {

        /**
         * Runs on the Filter worker thread. Both the query and the names are lower-cased with the
         * first configured locale and compared as substrings, so the query "ALI" becomes "ali" and
         * matches the userName "mali42". An empty query matches every user with a non-null
         * userName or fullName.
         */
        override fun performFiltering(charSequence: CharSequence): FilterResults? {
            val filterResults = FilterResults()
            val appContext = App.INSTANCE.applicationContext
            val locale = ConfigurationCompat.getLocales(appContext.resources.configuration).get(0)

            val filteredList = arrayListOf<EngagedUserWithMetadataModel?>()
            val filterText = charSequence.toString().toLowerCase(locale)
            for (user in allUsers) { //loop through the original list which is not filtered
                // Null users never match, since both safe-call chains then yield null rather than
                // true.
                if ((user?.userMetadataModel?.userName?.toLowerCase(locale)?.contains(filterText) == true) || (user?.userMetadataModel?.fullName?.toLowerCase(locale)?.contains(filterText) == true)) {
                    filteredList.add(user)
                }
            }
            filterResults.values = filteredList
            filterResults.count = filteredList.size
            return filterResults
        }

        /**
         * Runs on the main thread; the filtered list replaces visibleUsers as a whole, and
         * allUsers stays as it was, so the next query searches the full set again.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            mAdapter.apply {
                this.visibleUsers = filterResults.values as MutableList<EngagedUserWithMetadataModel?>
                notifyDataSetChanged() //specify that the dataset has been changed
            }
        }
    }
}
