/*
 * Shows a list of titled menu groups, and each row holds its own nested list built by
 * AnalysisMenuAdapter from that group's menus. A filter picked in any nested list is passed up
 * unchanged through onClickItem, so one callback serves every group.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.enums.UserFilter
import com.veltanex.profile.models.MenuParentItemModel
import kotlinx.android.synthetic.main.item_parent_menu_item.view.*

class ParentMenuAdapter(
    private val items: List<MenuParentItemModel>?,
    val onClickItem: (UserFilter) -> Unit
) : RecyclerView.Adapter<ParentMenuAdapter.ParentMenuViewHolder>() {

    class ParentMenuViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    override fun onBindViewHolder(holder: ParentMenuViewHolder, position: Int) {
        val title = items?.get(position)?.title
        /**
         * A null or empty title hides the header with GONE so it takes no space. VISIBLE is set
         * again explicitly because a recycled row may have been hidden for an earlier group.
         */
        if (title.isNullOrEmpty()) {
            holder.itemView.txt_title.visibility = View.GONE
        } else {
            holder.itemView.txt_title.visibility = View.VISIBLE
            holder.itemView.txt_title.text = title
        }

        val localItems = items?.get(position)?.menus
        /**
         * A new nested adapter is built on every bind, so a recycled row never keeps an earlier
         * group's menus. The menus passed in may be null.
         */
        val menuAdapter =
            AnalysisMenuAdapter(localItems, object : (UserFilter) -> Unit {
                override fun invoke(filter: UserFilter) {
                    onClickItem(filter)
                }
            })
        holder.itemView.recyclerview_menu.adapter = menuAdapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentMenuViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_parent_menu_item, parent, false)
        return ParentMenuViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows.
        return items?.size ?: 0
    }
}
