/*
 * Binds a possibly null list of story items into horizontal rows, each showing a rounded image and
 * a viewer count, and passes a tapped row's item to onClickItem. onCreateViewHolder inflates the
 * row without attaching it to the parent. onBindViewHolder looks up child views by id through the
 * holder's root view on every bind. getItemCount returns zero for a null list, so bind is then
 * never called.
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
import com.veltanex.profile.ViewIds
import com.veltanex.profile.utils.ImageLoader
import com.yazilimekibi.instalib.models.StoryItemModel

class HorizontalStoryAdapter(
    private val items: List<StoryItemModel>?,
    val onClickItem: (StoryItemModel?) -> Unit
) : RecyclerView.Adapter<HorizontalStoryAdapter.HorizontalStoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalStoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_horizontal_story_list, parent, false)
        return HorizontalStoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HorizontalStoryViewHolder, position: Int) {
        val item = items?.get(position)
        val candidateCount = item?.image_versions2?.candidates?.size ?: 0
        // With three candidates, candidateCount is 3 and index 2 is loaded; when the item, its
        // image_versions2 or its candidates is null, the count falls back to 0 and the ImageView
        // is not touched.
        if (candidateCount > 0) {
            val corner_radius =
                holder.rootView.context.resources.getDimensionPixelSize(R.dimen.corner_radius)
            // The last candidate is used as the image source
            ImageLoader.loadRounded(
                holder.rootView.findViewById<ImageView>(ViewIds.img_post),
                item?.image_versions2?.candidates?.get(
                    candidateCount.minus(
                        1
                    )
                )?.url, corner_radius,DiskCacheStrategy.ALL
            )
        }

        // Kotlin's toString on a null receiver gives the text "null", so a missing item or count
        // shows that word.
        holder.rootView.findViewById<TextView>(ViewIds.story_view_count).text =
            item?.total_viewer_count.toString()

        // The listener reads the list again at the position captured at bind time.
        holder.rootView.setOnClickListener {
            onClickItem.invoke(items?.get(position))
        }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    class HorizontalStoryViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
