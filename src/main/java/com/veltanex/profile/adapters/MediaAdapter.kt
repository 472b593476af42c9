/*
 * Shows posts as horizontal thumbnails, each with its like and comment counts, and passes the
 * tapped item to onClickItem. Each bind reads the item at that position from mediaList and fills
 * the same layout.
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
import com.yazilimekibi.instalib.database.models.MediaModel

class MediaAdapter(
    private val mediaList: List<MediaModel>?,
    val onClickItem: (MediaModel?) -> Unit
) : RecyclerView.Adapter<MediaAdapter.ViewHolder>() {


    class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_horizontal_post_view,
            parent, false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val picture = holder.rootView.findViewById<ImageView>(R.id.img_post)
        // The corner radius is read from the dimension resources in pixels and truncated to an
        // Int, so 12.75 becomes 12.
        ImageLoader.loadRounded(
            picture,
            mediaList?.get(position)?.thumbnailUrl,
            holder.rootView.resources.getDimension(R.dimen.corner_radius).toInt(),
            DiskCacheStrategy.ALL
        )

        holder.rootView.findViewById<TextView>(R.id.txt_like_count).text =
            mediaList?.get(position)?.likeCount.toString()
        holder.rootView.findViewById<TextView>(R.id.txt_comment_count).text =
            mediaList?.get(position)?.commentCount.toString()

        holder.rootView.setOnClickListener {

            onClickItem(mediaList?.get(position))
        }
    }

    /**
     * A null list shows no rows.
     */
    override fun getItemCount(): Int = mediaList?.size ?: 0
}
