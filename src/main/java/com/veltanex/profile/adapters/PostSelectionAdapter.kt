/*
 * Shows post thumbnails with a badge for the post type and supports a multi-select mode. Outside
 * selection mode a tap goes to onClickItem. After enterSelectionMode a tap toggles the row's
 * checkbox, and the checkbox listener records the position and the post in selectedPositions and
 * selectedPosts. exitSelectionMode hides the checkboxes and clears both lists. Binding the last
 * row calls onBottomReached, so the caller can load more.
 */
package com.veltanex.profile.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.utils.ImageLoader
import com.google.android.material.checkbox.MaterialCheckBox
import com.yazilimekibi.instalib.models.FeedNodeModel
import kotlinx.android.synthetic.main.item_post_image.view.*

class PostSelectionAdapter(
    private val posts: List<FeedNodeModel>?,
    val onClickItem: (FeedNodeModel?, MaterialCheckBox) -> Unit,
    private val onBottomReached: () -> Unit
) : RecyclerView.Adapter<PostSelectionAdapter.PostSelectionViewHolder>() {

    class PostSelectionViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    private var isSelectionMode = false
    // The checkbox listener keeps this list in step with selectedPosts. When a row is rebound, its
    // checkbox state is restored from these positions.
    val selectedPositions = ArrayList<Int>()
    val selectedPosts = ArrayList<FeedNodeModel>()

    @SuppressLint("NotifyDataSetChanged")
    fun exitSelectionMode() {
        isSelectionMode = false
        // Rebinding hides every checkbox, and both selection lists are then emptied so the next
        // selection starts blank.
        notifyDataSetChanged()
        selectedPositions.clear()
        selectedPosts.clear()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun enterSelectionMode() {
        isSelectionMode = true
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: PostSelectionViewHolder, position: Int) {
        val img_post_url = posts?.get(position)?.thumbnailUrl
        ImageLoader.loadImage(holder.itemView.img_post, img_post_url)

        holder.itemView.setOnClickListener {
            if (isSelectionMode) {
                // Toggling the checkbox fires the checked-change listener set below, which updates
                // the selection lists.
                it.checkbox.isChecked = !it.checkbox.isChecked
            } else {
                onClickItem(posts?.get(position), holder.itemView.checkbox)
            }
        }

        // The listener is removed first so that restoring the checked state does not fire the
        // previous binding's listener, which would alter the lists for the wrong position.
        holder.itemView.checkbox.setOnCheckedChangeListener(null)
        holder.itemView.checkbox.isChecked = selectedPositions.contains(position)

        holder.itemView.checkbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedPositions.add(position)
                posts?.get(position)?.let { selectedPosts.add(it) }
            } else {
                // On an ArrayList<Int>, remove(position) removes the value equal to position, not
                // the element at that index.
                selectedPositions.remove(position)
                posts?.get(position)?.let {
                    selectedPosts.remove(it)
                }
            }
        }
        holder.itemView.checkbox.visibility = if (isSelectionMode) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // GraphVideo shows a video camera icon and GraphSidecar shows a list icon. Any other type,
        // or a null post, hides the badge.
        when (posts?.get(position)?.__typename) {
            "GraphVideo" -> {
                holder.itemView.img_type_indicator.visibility = View.VISIBLE
                holder.itemView.img_type_indicator.setImageResource(R.drawable.ic_videocam_black_24dp)
            }
            "GraphSidecar" -> {
                holder.itemView.img_type_indicator.visibility = View.VISIBLE
                holder.itemView.img_type_indicator.setImageResource(R.drawable.ic_post_list_white_24dp)
            }
            else -> {
                holder.itemView.img_type_indicator.visibility = View.GONE
            }
        }

        // Trigger onBottomReached when the user scrolls to the end
        if (position == posts!!.size - 1) {
            // With 20 posts, binding position 19 triggers this. It fires again each time that row
            // is rebound.
            onBottomReached()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostSelectionViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_post_image, parent, false)
        return PostSelectionViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows.
        return posts?.size ?: 0
    }
}
