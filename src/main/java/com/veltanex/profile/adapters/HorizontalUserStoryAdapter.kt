/*
 * Shows a possibly null list of users as horizontal rows, each with a circular profile picture and
 * a username, and passes the tapped user to onClickItem. Rows are inflated without being attached,
 * and child views are found by id on each bind. A null list yields zero rows.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.utils.ImageLoader
import com.yazilimekibi.instalib.models.UserShort
import de.hdodenhof.circleimageview.CircleImageView

class HorizontalUserStoryAdapter(
    private val users: List<UserShort>?,
    val onClickItem: (UserShort?) -> Unit
) : RecyclerView.Adapter<HorizontalUserStoryAdapter.UserStoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserStoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user_story_horizontal, parent, false)
        return UserStoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserStoryViewHolder, position: Int) {
        // The image goes through loadProfileImage; the URL argument is null when the user entry is
        // null.
        ImageLoader.loadProfileImage(
            holder.rootView.findViewById<CircleImageView>(ViewIds.img_item_story),
            users?.get(position)?.profile_pic_url
        )
        holder.rootView.findViewById<AppCompatTextView>(ViewIds.txt_username).text =
            users?.get(position)?.username
        // The click resolves the user again from the list at the bound position rather than
        // holding a reference to it.
        holder.rootView.setOnClickListener {
            onClickItem.invoke(users?.get(position))
        }
    }

    override fun getItemCount(): Int = users?.size ?: 0

    class UserStoryViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
