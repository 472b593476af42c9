/*
 * Shows menu entries in a RecyclerView, one inflated row per entry with its title, and reports the
 * tapped entry's filter through onClickItem. A null list counts as empty, and tapping an entry
 * whose action type is null reports UserFilter.NONE.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.enums.UserFilter
import com.veltanex.profile.models.MenuItemModel

class AnalysisMenuAdapter(
    private val items: List<MenuItemModel>?,
    val onClickItem: ((UserFilter) -> Unit)
) :
    RecyclerView.Adapter<AnalysisMenuAdapter.AnalysisMenuViewHolder>() {


    override fun onBindViewHolder(holder: AnalysisMenuViewHolder, position: Int) {
        holder.rootView.findViewById<TextView>(R.id.txt_title).text = items?.get(position)?.title
        holder.rootView.setOnClickListener {
            // The position is captured at bind time, so the entry is looked up again at tap time
            // using that index.
            onClickItem.invoke(items?.get(position)?.actionType ?: UserFilter.NONE)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnalysisMenuViewHolder {
        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_analysis_for_post, parent, false)

        return AnalysisMenuViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }


    class AnalysisMenuViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
