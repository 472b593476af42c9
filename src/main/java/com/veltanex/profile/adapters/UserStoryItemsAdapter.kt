/*
 * Shows a user's stories as thumbnails with a video icon. The caller can switch on a selection
 * mode, in which each row shows a checkbox and a tap toggles it. Checked rows are collected in
 * selectedPositions and selectedItems by the checkbox listener set in onBindViewHolder.
 * enterSelectionMode and exitSelectionMode flip the mode and rebind every row, so checkbox
 * visibility follows the mode.
 */
package com.veltanex.profile.adapters

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.utils.ImageLoader
import com.google.android.material.checkbox.MaterialCheckBox
import com.yazilimekibi.instalib.models.StoryItemModel

/**
 * Tracks checked stories while selection mode is on. Outside it, a tap goes to onClickItem
 * instead.
 */
class UserStoryItemsAdapter(
    private val items: List<StoryItemModel>?,
    val onClickItem: (StoryItemModel?) -> Unit
) :
    RecyclerView.Adapter<UserStoryItemsAdapter.StoryViewHolder>() {

    /**
     * The checkbox listener keeps this in step with selectedItems: a check adds to both, an
     * uncheck removes from both.
     */
    val selectedPositions = ArrayList<Int>()
    val selectedItems = ArrayList<StoryItemModel>()
    /**
     * Each bind and the row click listener read it. Only the two mode methods change it.
     */
    private var selectionMode = false

    fun enterSelectionMode() {
        selectionMode = true
        // Rebinds every row so that each shows its checkbox.
        notifyDataSetChanged()
    }

    /**
     * notifyDataSetChanged rebinds on a later layout pass, after both lists are cleared, so every
     * checkbox comes back unchecked.
     */
    fun exitSelectionMode() {
        selectionMode = false
        notifyDataSetChanged()
        selectedItems.clear()
        selectedPositions.clear()
    }

    class StoryViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
        val view = ImageLoader.inflate(parent, R.layout.item_user_story, false)
        return StoryViewHolder(view)
    }

    /**
     * items must not be null here, since the !! throws otherwise.
     */
    override fun getItemCount() = items?.size!!

    override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
        // item is null only when items is null.
        val item = items?.get(position)

        // In selection mode the tap flips the checkbox. That change reaches the checkbox listener
        // below, which updates the selection. Outside selection mode the tap reports the item.
        holder.itemView.setOnClickListener { view ->
            if (selectionMode) {
                view.findViewById<MaterialCheckBox>(ViewIds.checkbox).isChecked =
                    !view.findViewById<MaterialCheckBox>(ViewIds.checkbox).isChecked
            } else {
                onClickItem.invoke(item)
            }
        }

        // Loads the url of the first image candidate. A story with no candidates passes null.
        ImageLoader.loadImage(holder.itemView.findViewById<AppCompatImageView>(ViewIds.imgview),
            item?.image_versions2?.candidates?.firstOrNull()?.url)
        // media_type 1 hides the video icon. Any other value, null included, shows it.
        when (item?.media_type) {
            1 -> {
                holder.itemView.findViewById<AppCompatImageView>(ViewIds.icon_video).visibility = View.GONE
            }

            else -> {
                holder.itemView.findViewById<AppCompatImageView>(ViewIds.icon_video).visibility = View.VISIBLE
            }
        }


        // Detach the listener so restoring the checked state does not change the selection
        holder.itemView.findViewById<MaterialCheckBox>(ViewIds.checkbox).setOnCheckedChangeListener(null)

        // Views are recycled, so every bind sets the checked state from selectedPositions.
        if (selectedPositions.contains(position)) {
            holder.itemView.findViewById<MaterialCheckBox>(ViewIds.checkbox).isChecked = true
        } else {
            holder.itemView.findViewById<MaterialCheckBox>(ViewIds.checkbox).isChecked = false
        }

        // Captures this bind's position and item. A later rebind replaces the listener.
        holder.itemView.findViewById<MaterialCheckBox>(ViewIds.checkbox).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // This listener is attached after the restore above, so rebinding a checked row
                // does not add it a second time.
                selectedPositions.add(position)
                // A row exists only when items is non-null, so item is not null here.
                selectedItems.add(item!!)
            } else {
                // On an Int list this removes the value position, not the element at that index.
                selectedPositions.remove(position)
                // Removes the first element equal to item.
                selectedItems.remove(item)
            }
        }
        // The checkbox is hidden outside selection mode, and there a tap reports the item instead
        // of toggling.
        holder.itemView.findViewById<MaterialCheckBox>(ViewIds.checkbox).visibility =
            if (selectionMode) View.VISIBLE else View.GONE
    }
}
