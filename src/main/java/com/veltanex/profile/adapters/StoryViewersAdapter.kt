/*
 * Lists the viewers of a story, each row showing a profile photo, a username and a view count, and
 * passes the tapped viewer to onClickItem. The list may be null, and getItemCount then returns
 * zero. Child views are found by id on every bind, and each field re-reads the viewer from the
 * list at that position.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.utils.ImageLoader
import com.yazilimekibi.instalib.database.models.UserStoryViewCountModel
import de.hdodenhof.circleimageview.CircleImageView

class StoryViewersAdapter(
    private val viewers: List<UserStoryViewCountModel>?,
    val onClickItem: (UserStoryViewCountModel?) -> Unit
) : RecyclerView.Adapter<StoryViewersAdapter.ViewersViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewersViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_story_viewers_analysis_list, parent, false)
        return ViewersViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewersViewHolder, position: Int) {
        // The circular view is filled by the general loadImage with DiskCacheStrategy.ALL, not by
        // loadProfileImage.
        ImageLoader.loadImage(
            holder.rootView.findViewById<CircleImageView>(ViewIds.profile_photo),
            viewers?.get(position)?.profilePictureUrl,DiskCacheStrategy.ALL
        )
        holder.rootView.findViewById<TextView>(ViewIds.txt_user_name).text =
            viewers?.get(position)?.userName
        // For a missing viewer, the null views value turns into the text "null" through Kotlin's
        // null-safe toString.
        holder.rootView.findViewById<TextView>(ViewIds.txt_engagemeng_point).text =
            viewers?.get(position)?.views.toString()

        // The listener resolves the viewer again from the list at the position captured when the
        // row was bound.
        holder.rootView.setOnClickListener {
            onClickItem.invoke(viewers?.get(position))
        }
    }

    override fun getItemCount(): Int = viewers?.size ?: 0

    class ViewersViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
