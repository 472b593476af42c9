/*
 * Shows a non-null list of stories as thumbnails only, with no click handling and no text. Each
 * holder caches its image view once at creation, and each bind loads that item's thumbnail with
 * DiskCacheStrategy.ALL.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.veltanex.profile.R
import com.veltanex.profile.utils.ImageLoader
import com.yazilimekibi.instalib.database.models.StoryModel

class StorySelectionAdapter(private val data: List<StoryModel>) : RecyclerView.Adapter<StorySelectionAdapter.SelectionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_story_selection_list, parent, false)
        return SelectionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int) {
        // The position comes from the RecyclerView and lies in the range 0 until data.size.
        val item = data[position]
        ImageLoader.loadImage(holder.imageView, item.thumbnailUrl, DiskCacheStrategy.ALL)
    }

    override fun getItemCount(): Int = data.size

    class SelectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The lookup runs once per holder, so each bind only starts an image load.
         */
        val imageView: ImageView = itemView.findViewById(R.id.img_post)
    }
}
