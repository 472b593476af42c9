/*
 * Shows a list of users in a RecyclerView, with text filtering, a checkbox selection mode and a
 * bookmark toggle on each row. userList is the unfiltered source and filteredUsers is what is
 * displayed; SearchFilter reads the first and replaces the second. Each row's checkbox adds or
 * removes its user in selectedUsers. Bookmarks are written to the instalib repository in a
 * coroutine, then the id list is updated in memory, saved to app storage under "BookmarkedUsers"
 * and the rows are rebound on the main thread.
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
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.os.ConfigurationCompat
import androidx.recyclerview.widget.RecyclerView

import com.veltanex.profile.App
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.utils.ImageLoader
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.EngagedUserBookmarkedModel
import com.yazilimekibi.instalib.models.UserShort

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * userList is the source that filtering and updateUsers work from; onClickItem is called when a
 * row is tapped outside selection mode.
 */
class SearchUserListAdapter(
    var userList: MutableList<UserShort>,
    val onClickItem: (UserShort) -> Unit
) :
    RecyclerView.Adapter<SearchUserListAdapter.SearchUserListItemHolder>(), Filterable {
    /**
     * Read at bind time and again on each tap, so it chooses both the row layout and what a tap
     * does.
     */
    private var selectionMode: Boolean = false
    /**
     * contains and remove use UserShort equality, so a user counts as selected whenever an equal
     * object is in this list.
     */
    val selectedUsers: ArrayList<UserShort> = ArrayList()
    /**
     * Starts as a copy, so later changes to this list do not alter userList. Its elements are
     * nullable, and onBindViewHolder skips null entries.
     */
    var filteredUsers: MutableList<UserShort?> =  userList.toMutableList()
    /**
     * Loaded once, when the adapter is built, with an empty array as the default. If getObject
     * returns null the list stays null, and every row then shows the empty bookmark icon.
     */
    var bookmarkedUserIds = AppServices.appStorage.getObject("BookmarkedUsers",
        Array<Long>::class.java, emptyArray<Long>())?.toMutableList()

    inner class SearchUserListItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Holders are recycled, so every view state is set here in both branches and is never left
        // over from a previous user.
        fun bindUser(user: UserShort) {
            val imgProfilePhoto = itemView.findViewById(ViewIds.profile_photo) as CircleImageView
            ImageLoader.loadImage(imgProfilePhoto, user.profile_pic_url)
            if (user.full_name.isNullOrEmpty()) {
                // INVISIBLE rather than GONE keeps the name's space, so rows without a name keep
                // the same layout.
                itemView.findViewById<TextView>(ViewIds.txt_name).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<TextView>(ViewIds.txt_name).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.txt_name).text = user.full_name
            }
            itemView.findViewById<TextView>(ViewIds.txt_username).text = user.username
            // The listener is set again on each bind so that it captures this row's current user.
            itemView.setOnClickListener {
                if (selectionMode) {
                    // Flipping the checkbox triggers its change listener, which updates
                    // selectedUsers.
                    itemView.findViewById<CheckBox>(ViewIds.chk_selection).isChecked = !itemView.findViewById<CheckBox>(ViewIds.chk_selection).isChecked
                }
                else
                    onClickItem(user)
            }
            // The old listener is removed first. Setting isChecked while it is attached would add
            // or remove the user this holder showed before.
            itemView.findViewById<CheckBox>(ViewIds.chk_selection).setOnCheckedChangeListener(null)
            itemView.findViewById<CheckBox>(ViewIds.chk_selection).isChecked = selectedUsers.contains(user)
            itemView.findViewById<CheckBox>(ViewIds.chk_selection).setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked)
                    selectedUsers.add(user)
                else
                    selectedUsers.remove(user)
            }
            // The like and comment counts are always hidden in this list.
            itemView.findViewById<LinearLayout>(ViewIds.lyt_like_comment_count).visibility = View.GONE
            if (selectionMode) {
                itemView.findViewById<RelativeLayout>(ViewIds.lyt_chk_selection).visibility = View.VISIBLE
                itemView.findViewById<Button>(ViewIds.btn_unfollow).visibility = View.GONE
                itemView.findViewById<ImageView>(ViewIds.btn_bookmark).visibility = View.GONE
            }
            else {
                itemView.findViewById<RelativeLayout>(ViewIds.lyt_chk_selection).visibility = View.GONE
                itemView.findViewById<ImageView>(ViewIds.btn_bookmark).visibility = View.VISIBLE
            }
            if (bookmarkedUserIds != null && bookmarkedUserIds!!.contains(user.pk)) {
                itemView.findViewById<ImageView>(ViewIds.btn_bookmark).setImageResource(R.drawable.ic_bookmark)
            } else {
                itemView.findViewById<ImageView>(ViewIds.btn_bookmark).setImageResource(R.drawable.ic_bookmark_border)
            }
            itemView.findViewById<ImageView>(ViewIds.btn_bookmark).setOnClickListener {
                // A user whose id is not in the list gets bookmarked, and any other user has the
                // bookmark deleted.
                if (bookmarkedUserIds != null && !bookmarkedUserIds!!.contains(user.pk)) {
                    val activeAccount = BaseActivity.currentUser
                    val bookmark = EngagedUserBookmarkedModel()
                    bookmark.userId = user.pk
                    bookmark.ownerUserId = activeAccount?.userId
                    // Store the bookmark in the background, then update the ids and the rows on the
                    // main thread
                    GlobalScope.launch {
                        InstalibSDK.repository.insertBookmarkedUser(bookmark)
                        // The ids are read by binding on the main thread, and view changes must
                        // happen there, not in the background coroutine. The rows are rebound, so a
                        // holder recycled for another user meanwhile does not get this icon.
                        withContext(Dispatchers.Main) {
                            // A null userId is stored as 0.
                            bookmarkedUserIds?.add(bookmark.userId ?: 0)
                            // Saving the whole list lets the next adapter load the same bookmarks.
                            AppServices.appStorage.storeObject("BookmarkedUsers", bookmarkedUserIds)
                            notifyDataSetChanged()
                        }
                    }
                } else {
                    GlobalScope.launch {
                        InstalibSDK.repository.deleteBookmark(user.pk)
                        withContext(Dispatchers.Main) {
                            bookmarkedUserIds?.remove(user.pk ?: 0)
                            AppServices.appStorage.storeObject("BookmarkedUsers", bookmarkedUserIds)
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces both lists, so any active filter is cleared and every user is shown again.
     */
    fun updateUsers(users: ArrayList<UserShort>?) {
        userList = users?.toMutableList()!!
        filteredUsers = userList.toMutableList()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SearchUserListItemHolder, position: Int) {
        try {
            val user = filteredUsers[position]
            if (user != null) {
                holder.bindUser(user)
            }
        } catch (exception: Exception) {
            // Binding errors are ignored
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchUserListItemHolder {
        val v = ImageLoader.inflate(parent,
            R.layout.item_user_list, false)
        return SearchUserListItemHolder(v)
    }

    override fun getItemCount(): Int {
        return filteredUsers.size
    }

    /**
     * A new SearchFilter is returned on each call, bound to this adapter.
     */
    override fun getFilter(): Filter {
        return SearchFilter(this)
    }

    inner class SearchFilter(private val adapter: SearchUserListAdapter) : Filter() {
        /**
         * Matches the query case-insensitively as a substring of the username or full name, using
         * the device's first locale. For example, query "An" becomes "an" and matches username
         * "dan_k" or full name "Anna". An empty query matches every user, since any string
         * contains "".
         */
        override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
            val results = Filter.FilterResults()
            val locale: Locale = ConfigurationCompat.getLocales(App.INSTANCE.applicationContext.resources.configuration)[0]
            val lowercaseQuery = charSequence.toString().lowercase(locale)
            val filteredUsers = mutableListOf<UserShort>()

            // Always filters the full userList, so narrowing or widening the query works from all
            // users and not from the last result.
            for (item in userList) {
                val username = item?.username?.lowercase(locale)
                val fullName = item?.full_name?.lowercase(locale)

                if (
                    (username?.contains(lowercaseQuery) == true) ||
                    (fullName?.contains(lowercaseQuery) == true)
                ) {
                    filteredUsers.add(item)
                }
            }
            results.values = filteredUsers
            results.count = filteredUsers.size
            return results
        }

        /**
         * Runs on the main thread after performFiltering. It swaps the displayed list and rebinds
         * all rows.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
            adapter.filteredUsers = filterResults.values as MutableList<UserShort?>
            adapter.notifyDataSetChanged()
        }
    }

}
