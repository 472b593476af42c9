/*
 * Lists IGTV entries as thumbnail tiles with an optional type badge and supports a multi-select
 * mode. When the last row is bound, a callback fires so the caller can load more. Selection state
 * is kept in two parallel lists that each row's checkbox listener fills and that exitSelectionMode
 * empties. In selection mode a tap toggles the checkbox; otherwise it reports the item through
 * onClickItem.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.utils.ImageLoader
import com.google.android.material.checkbox.MaterialCheckBox
import com.yazilimekibi.instalib.models.IGTVModel

class IgtvAdapter(
    private val items: List<IGTVModel>?,
    val onClickItem: ((IGTVModel?) -> Unit),
    private val onBottomReached: (() -> Unit)
) :
    RecyclerView.Adapter<IgtvAdapter.IgtvViewHolder>() {

    /**
     * Callers can read this, but it changes only through enterSelectionMode and exitSelectionMode,
     * which also rebind every row so checkbox visibility follows.
     */
    var selectionMode: Boolean = false
        private set
    val selectedPositions = arrayListOf<Int>()
    val selectedItems = arrayListOf<IGTVModel>()

    fun exitSelectionMode() {
        selectionMode = false
        notifyDataSetChanged()
        selectedItems.clear()
        selectedPositions.clear()
    }

    fun enterSelectionMode() {
        selectionMode = true
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: IgtvViewHolder, position: Int) {
        ImageLoader.loadImage(
            holder.rootView.findViewById<AppCompatImageView>(R.id.img_post),
            items?.get(position)?.thumbnailUrl
        )

        holder.rootView.setOnClickListener { _ ->
            if (selectionMode)
                holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked =
                    !holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked
            else
                onClickItem.invoke(items?.get(position))
        }

        //checkbox opearions
        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).setOnCheckedChangeListener(null)
        // The old listener is cleared first. Otherwise, restoring isChecked on a recycled view
        // would fire the previous row's listener and add or remove the wrong position.
        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked =
            selectedPositions.contains(position)
        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectedPositions.add(position)
                    items?.get(position)?.let { selectedItems.add(it) }
                } else {
                    // On a list of Int, Kotlin resolves this to removing the first element equal
                    // to position, not the element at that index.
                    selectedPositions.remove(position)
                    items?.get(position)?.let { selectedItems.remove(it) }
                }
            }
        holder.rootView.findViewById<CheckBox>(R.id.checkbox).visibility =
            if (selectionMode) View.VISIBLE else View.GONE


        val indicator = holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator)
        // The badge comes from __typename. "GraphVideo" shows a camera icon and "GraphSidecar" a
        // list icon. Any other value, including null, hides the badge, so a recycled view drops
        // its old icon.
        when (items?.get(position)?.__typename) {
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



        // Binding the last index, for example position 9 of 10 items, calls onBottomReached. This
        // repeats every time that row is bound again.
        if (position == items?.size!! - 1) {
            onBottomReached.invoke()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IgtvViewHolder {
        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_igtv_list, parent, false)

        return IgtvViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }


    class IgtvViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
