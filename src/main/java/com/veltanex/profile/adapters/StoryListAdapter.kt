/*
 * Shows stories as thumbnails with a view count and a video icon whose visibility depends on the
 * item type. Row inflation is delegated to ImageLoader.inflate. onBindViewHolder reads the item
 * once and uses it for the click listener, the count text, the image load and the icon.
 * getItemCount needs a non-null list, even though the bind code handles a null one.
 */
package com.veltanex.profile.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.utils.ImageLoader
import com.yazilimekibi.instalib.database.models.StoryModel

class StoryListAdapter(
    private val stories: List<StoryModel>?,
    val onClickItem: (post: StoryModel?) -> Unit,
) : RecyclerView.Adapter<StoryListAdapter.StoryViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
        val view = ImageLoader.inflate(parent,R.layout.item_story_list,false)
        return StoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
        // The click listener closes over this item object itself, not the position.
        val item = stories?.get(position)
        holder.itemView.setOnClickListener { onClickItem.invoke(item) }
        // When the item or its count is null, the text is set to null, which a TextView shows as
        // empty.
        holder.itemView.findViewById<TextView>(ViewIds.story_view_count).text =
            item?.viewCount?.toString()
        ImageLoader.loadImage(
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.imgview),
            item?.thumbnailUrl,
            DiskCacheStrategy.ALL
        )

        // The video icon is hidden only for items of type 1
        if (item?.type == 1) {
            // Both branches set the visibility explicitly, so a recycled row never keeps the
            // previous item's icon state; a null item or any type other than 1 shows the icon.
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.icon_video).visibility =
                View.GONE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.icon_video).visibility =
                View.VISIBLE
        }
    }

    /**
     * The !! throws a NullPointerException when stories is null, so the list must be non-null
     * before the RecyclerView asks for the count.
     */
    override fun getItemCount(): Int {
        return stories!!.size
    }

    class StoryViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
