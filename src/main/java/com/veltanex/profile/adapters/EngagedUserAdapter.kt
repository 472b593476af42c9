/*
 * Shows engaged users in a horizontal list, each with a picture, a name and an engagement score,
 * and reports taps through onClickItem. Every row uses the same layout. Each bind reads the item
 * at that position again and recomputes the score from its liked and commented post counts.
 */
package com.veltanex.profile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.utils.ImageLoader
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import de.hdodenhof.circleimageview.CircleImageView

class EngagedUserAdapter(
    private val engagedUsers: List<EngagedUserWithMetadataModel>?,
    val onClickItem: (EngagedUserWithMetadataModel) -> Unit
) : RecyclerView.Adapter<EngagedUserAdapter.ViewHolder>() {


    class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_horizontal_people_view,
                parent, false
            )

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val picture = holder.rootView.findViewById<CircleImageView>(R.id.profile_photo)
        // The picture URL comes from the user's metadata, and a null item or null metadata passes
        // a null URL to ImageLoader.loadCircle.
        ImageLoader.loadCircle(picture, engagedUsers?.get(position)?.userMetadataModel?.profilePictureUrl)

        holder.rootView.findViewById<TextView>(R.id.txt_user_name).text =
            engagedUsers?.get(position)?.userMetadataModel?.userName

        // Engagement point is the sum of liked and commented posts.
        holder.rootView.findViewById<TextView>(R.id.txt_engagemeng_point).text =
            (engagedUsers?.get(position)?.engagedUserModel?.likedPostsCount!! +
                    engagedUsers[position]?.engagedUserModel?.commentedPostsCount!!).toString()

        holder.rootView.setOnClickListener {

            // Plain indexing works here because engagedUsers is smart-cast to non-null after the
            // !! expression above succeeds.
            onClickItem(engagedUsers[position])
        }
    }

    /**
     * A null list shows no rows.
     */
    override fun getItemCount(): Int = engagedUsers?.size ?: 0
}
