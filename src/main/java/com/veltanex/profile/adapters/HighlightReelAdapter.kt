/*
 * Renders highlight reels as rows with a circular cropped thumbnail and a title, and passes the
 * tapped model to onClickItem. Rows are inflated in onCreateViewHolder and filled in
 * onBindViewHolder. A null list gives a count of zero.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.utils.ImageLoader
import com.yazilimekibi.instalib.models.HighlightReelModel
import de.hdodenhof.circleimageview.CircleImageView

class HighlightReelAdapter(
    private val items: List<HighlightReelModel>?,
    val onClickItem: ((HighlightReelModel?) -> Unit)
) :
    RecyclerView.Adapter<HighlightReelAdapter.HighlightViewHolder>() {


    override fun onBindViewHolder(holder: HighlightViewHolder, position: Int) {
        // Views are looked up by id on every bind rather than kept in the holder. The thumbnail
        // URL may be null and is passed unchanged to ImageLoader.
        ImageLoader.loadImage(
            holder.rootView.findViewById<CircleImageView>(R.id.img_item_highlight)!!,
            items?.get(position)?.croppedThumbnailUrl
        )

        holder.rootView.findViewById<AppCompatTextView>(R.id.txt_title).text = items?.get(position)?.title
        holder.rootView.setOnClickListener {
            onClickItem.invoke(items?.get(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HighlightViewHolder {
        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_highlight_reel, parent, false)

        return HighlightViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }


    class HighlightViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
