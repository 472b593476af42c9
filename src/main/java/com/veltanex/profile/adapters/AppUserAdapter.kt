/*
 * Lists the app's stored users and adds two fixed action rows after them: one to add a user and
 * one to log out. getItemViewType picks each row's kind from its position. onCreateViewHolder uses
 * that kind to choose the layout, and onBindViewHolder uses it to choose what to bind. Taps go
 * only to the three callbacks the owner passes in, and the adapter keeps no state besides that
 * list.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.veltanex.profile.R
import com.veltanex.profile.utils.ImageLoader
import com.yazilimekibi.instalib.database.models.AppUserModel
import de.hdodenhof.circleimageview.CircleImageView

/**
 * users may be null, and then the list shows only the add and logout rows.
 */
class AppUserAdapter(
    val users: List<AppUserModel>?,
    val userSelect: ((user: AppUserModel?) -> Unit),
    val addNewUser: (() -> Unit),
    val logoutUser: (() -> Unit)
) : RecyclerView.Adapter<AppUserAdapter.ViewHolder>() {

    class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        /**
         * User rows get view type 0 from the base class default, so they never match the values 2
         * or 3.
         */
        val layout = when (viewType) {
            VIEW_TYPE_ADD -> R.layout.item_app_user_add
            VIEW_TYPE_LOGOUT -> R.layout.item_app_user_logout
            else -> R.layout.item_app_user
        }

        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        when (getItemViewType(position)) {

            VIEW_TYPE_ADD -> {

                holder.rootView.setOnClickListener { addNewUser() }
            }

            VIEW_TYPE_LOGOUT -> {

                holder.rootView.setOnClickListener { logoutUser() }
            }

            else -> {

                val picture = holder.rootView.findViewById<CircleImageView>(R.id.img_user)
                ImageLoader.loadImage(picture, users?.get(position)?.profilePictureUrl, DiskCacheStrategy.ALL)

                holder.rootView.findViewById<TextView>(R.id.txt_username).text = users?.get(position)?.userName

                // The lambda keeps the position bound here, so a tap reports the user at that
                // index.
                holder.rootView.setOnClickListener { userSelect(users?.get(position)) }

                // A null user or a null isDefault leaves the radio button unchecked.
                holder.rootView.findViewById<RadioButton>(R.id.radio_user_select).isChecked =
                    users?.get(position)?.isDefault == true
            }
        }
    }

    // The two rows after the users are the "add user" and "logout" entries.
    override fun getItemViewType(position: Int): Int {

        // Example with three users: positions 0 to 2 are users, 3 is add and 4 is logout. With a
        // null list, 0 is add and 1 is logout.
        if ((users?.size ?: 0) == position) {

            return VIEW_TYPE_ADD
        }

        if ((users?.size ?: 0) + 1 == position) {

            return VIEW_TYPE_LOGOUT
        }

        return super.getItemViewType(position)
    }

    /**
     * The +2 counts the add and logout rows, so even an empty or null list shows two rows.
     */
    override fun getItemCount(): Int = (users?.size ?: 0) + 2

    companion object {

        private const val VIEW_TYPE_ADD = 2
        private const val VIEW_TYPE_LOGOUT = 3
    }
}
