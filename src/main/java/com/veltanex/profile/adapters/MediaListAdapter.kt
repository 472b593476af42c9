/*
 * Shows media posts as rows with a thumbnail, like and comment counts and a type icon. Taps and
 * reaching the end of the list go back to the caller through the two lambdas. RecyclerView calls
 * onCreateViewHolder to inflate item_media_list, then calls onBindViewHolder to fill each row from
 * items by position. Binding the last row is the caller's cue to fetch more. A null items list
 * shows no rows.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.veltanex.profile.R
import com.veltanex.profile.utils.ImageLoader
import com.yazilimekibi.instalib.database.models.MediaModel

/**
 * The adapter keeps the caller's list as given. getItemCount reads a null list as zero rows.
 */
class MediaListAdapter(
    private val items: List<MediaModel>?,
    val onClickItem: ((MediaModel?) -> Unit),
    private val onBottomReached: (() -> Unit)
) :
    RecyclerView.Adapter<MediaListAdapter.MediaViewHolder>() {


    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        // Glide's DiskCacheStrategy.ALL is passed to ImageLoader so thumbnails are cached on disk.
        ImageLoader.loadImage(
            holder.rootView.findViewById<AppCompatImageView>(R.id.img_post),
            items?.get(position)?.thumbnailUrl,
            DiskCacheStrategy.ALL
        )

        // A new listener is set on every bind and replaces the one from the row's previous item.
        // It passes the item at the position this row was bound with.
        holder.rootView.setOnClickListener {
            onClickItem.invoke(items?.get(position))
        }

        // A missing count sets null text, which blanks the view instead of leaving a recycled
        // row's old number.
        holder.rootView.findViewById<TextView>(R.id.txt_like_count).text =
            items?.get(position)?.likeCount?.toString()
        holder.rootView.findViewById<TextView>(R.id.txt_comment_count).text =
            items?.get(position)?.commentCount?.toString()

        val indicator = holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator)
        // The stored type name picks the corner icon: video or sidecar. Any other value, including
        // null, hides it.
        when (items?.get(position)?.type) {
            "GraphVideo" -> {
                indicator.visibility = View.VISIBLE
                indicator.setImageResource(R.drawable.ic_videocam_black_24dp)
            }
            "GraphSidecar" -> {
                indicator.visibility = View.VISIBLE
                indicator.setImageResource(R.drawable.ic_post_list_white_24dp)
            }
            else -> {
                indicator.visibility = View.GONE
            }
        }



        // Binding the last row asks the caller to load the next page. This fires again whenever
        // that row is rebound, for example after scrolling back.
        if (position == items?.size!! - 1) {
            onBottomReached.invoke()
        }

    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_media_list, parent, false)

        return MediaViewHolder(rootView)
    }

    /**
     * A null items list counts as empty.
     */
    override fun getItemCount(): Int {
        return items?.size ?: 0
    }


    /**
     * Holds only the root view, so each bind looks up the children with findViewById.
     */
    class MediaViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
