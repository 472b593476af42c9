/*
 * Shows highlight thumbnails, marks video items with an indicator, and lets several items be
 * picked through per-row checkboxes. Selection state lives in selectedPositions and selectedItems,
 * which the checkbox listener keeps in step. When selection mode is off, a row tap goes to
 * onClickItem instead.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.utils.ImageLoader
import com.google.android.material.checkbox.MaterialCheckBox
import com.yazilimekibi.instalib.models.HightlightItemModel

/**
 * Adapter that shows highlight items
 *
 * @property items List of highlights
 */
class HighlightAdapter(
    private val items: List<HightlightItemModel?>?,
    val onClickItem: (HightlightItemModel?) -> Unit
) : RecyclerView.Adapter<HighlightAdapter.HighlightViewHolder>() {

    /**
     * Decides whether checkboxes are shown and whether row taps toggle them; it starts false.
     */
    private var selectionMode = false;
    /**
     * Holds the positions of checked rows and is read on bind to restore each checkbox after
     * recycling.
     */
    val selectedPositions = ArrayList<Int>()
    /**
     * Holds the checked models; unchecking removes one by equality.
     */
    val selectedItems = ArrayList<HightlightItemModel>()

    override fun onBindViewHolder(holder: HighlightViewHolder, position: Int) {
        // Bind the image view with the thumbnail of stories
        ImageLoader.loadImage(holder.rootView.findViewById<AppCompatImageView>(ViewIds.img_post),items?.get(position)?.thumbnailUrl)

        // Clearing the old listener first means that setting isChecked below on a recycled row
        // does not fire it and change the selection lists.
        holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox)
            .setOnCheckedChangeListener(null)

        if(selectedPositions.contains(position)){
            holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox).isChecked = true
        }else{
            holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox).isChecked = false
        }
        holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox)
            .setOnCheckedChangeListener { buttonView, isChecked ->
          if(isChecked){
              selectedPositions.add(position)
              items?.get(position)?.let { selectedItems.add(it) }
          }else{
              selectedPositions.remove(position)
              items?.get(position)?.let { selectedItems.remove(it) }
          }
        }
        if(selectionMode){
            holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox).visibility = View.VISIBLE
        }else{
            holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox).visibility = View.GONE
        }
        // If it is a video the icon indicator will be visible
        if (items?.get(position)?.__typename == "GraphStoryVideo") {
            holder.rootView.findViewById<AppCompatImageView>(ViewIds.img_type_indicator).visibility =
                View.VISIBLE
        }else if (items?.get(position)?.__typename == "GraphStoryImage") {
            holder.rootView.findViewById<AppCompatImageView>(ViewIds.img_type_indicator).visibility =
                View.GONE
        }
        holder.rootView.setOnClickListener{
            if(selectionMode){
                // In selection mode a tap flips the checkbox, which runs the listener above and so
                // updates both selection lists.
                it.findViewById<MaterialCheckBox>(ViewIds.checkbox).isChecked = !it.findViewById<MaterialCheckBox>(ViewIds.checkbox).isChecked
            }else{
                onClickItem(items?.get(position))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HighlightViewHolder {
        // Inflate the item_post_image layout
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_post_image, parent, false)
        return HighlightViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Return the size of your dataset
        return items?.size ?: 0
    }

    /**
     * Provide a reference to the views for each data item
     */
    class HighlightViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
