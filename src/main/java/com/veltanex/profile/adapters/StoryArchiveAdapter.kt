/*
 * Lists archived stories as thumbnails with a view count and reports a tap on the image to
 * onClickItem. Unlike the nullable adapters, it takes a non-null list, so the item count is simply
 * its size. Each holder finds its image and count views once, when it is created, and every bind
 * reuses them.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.veltanex.profile.R
import com.veltanex.profile.utils.ImageLoader
import com.yazilimekibi.instalib.database.models.StoryModel

class StoryArchiveAdapter(
    val data: List<StoryModel>,
    val onClickItem: (post: StoryModel) -> Unit,
) : RecyclerView.Adapter<StoryArchiveAdapter.ArchiveViewHolder>()
{

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArchiveViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_story_archive_list, parent, false)
        return ArchiveViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ArchiveViewHolder, position: Int) {
        // The thumbnail is loaded with DiskCacheStrategy.ALL, and the view count integer is turned
        // into text on the next line.
        ImageLoader.loadImage(holder.imageView, data[position].thumbnailUrl, DiskCacheStrategy.ALL)
        holder.viewCountView.text = data[position].viewCount.toString()
        // Only the image takes clicks; a tap elsewhere on the row does nothing.
        holder.imageView.setOnClickListener {
            onClickItem.invoke(data[position])
        }
    }

    /**
     * The findViewById calls run once per holder, so binds skip the lookup.
     */
    class ArchiveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.img_post)
        val viewCountView: TextView = itemView.findViewById(R.id.story_view_count)
    }
}
