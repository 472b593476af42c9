/*
 * Shows the items of one highlight reel in a three-column grid and opens a tapped item in
 * PostViewActivity. The user metadata and the reel come from the "user" and "highlight"
 * serializable arguments. The reel's id drives the view model request, and each emitted list
 * replaces the grid's adapter. On a tap, the item's media fields and the user's profile fields are
 * copied into a FeedNodeModel, which is sent under the "postData" extra.
 */
package com.veltanex.profile.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.HighlightAdapter
import com.veltanex.profile.view.activities.PostViewActivity
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.HighlightReelModel
import com.yazilimekibi.instalib.models.HightlightItemModel

class HighlightFragment : BaseFragment() {
    /**
     * Readable from outside and set only from the "user" argument. It stays null when that
     * argument is absent, and the opened posts then carry null user fields.
     */
    var userMetadata: InstaUserMetadataModel? = null
        private set
    private var reelModel: HighlightReelModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_highlight, container, false)
        val layoutManager = GridLayoutManager(context, 3)

        val highlightRecyclerView = v.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)
        highlightRecyclerView.layoutManager = layoutManager
        // The cast is to a nullable type, so a missing argument gives null, while a value of
        // another type throws ClassCastException.
        userMetadata = arguments?.getSerializable("user") as InstaUserMetadataModel?
        reelModel = arguments?.getSerializable("highlight") as HighlightReelModel?
        loadHighlights(reelModel?.id)
        // The toolbar icon simply forwards to the activity's back handling.
        v.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener { view -> requireActivity().onBackPressed() }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onConnectionRestored() {}

    /**
     * A null id, from a missing reel argument, is still passed to the view model unchanged.
     */
    private fun loadHighlights(highlightId: String?) {
        // Registered against the activity lifecycle. The recycler is reached through the
        // fragment's current view, so an emission that arrives while no view exists is ignored by
        // the safe calls. Each emission builds a fresh adapter.
        viewModel.userHightlightedStories(highlightId).observe(requireActivity(), Observer<ArrayList<HightlightItemModel?>> { highlightItemModels -> view?.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)?.adapter = HighlightAdapter(highlightItemModels, object : Function1<HightlightItemModel?, Unit> {
            override fun invoke(item: HightlightItemModel?) {
                // Builds the post model from the tapped item. Any null item field, or a null item,
                // leaves the matching field null.
                val feedNodeModel = FeedNodeModel()
                feedNodeModel.sourceUrl = item?.sourceUrl
                feedNodeModel.__typename = item?.__typename
                feedNodeModel.id = item?.id
                feedNodeModel.isVideo = item?.isVideo
                feedNodeModel.thumbnailUrl = item?.thumbnailUrl
                feedNodeModel.timestamp = item?.timestamp
                feedNodeModel.userProfilePicture = userMetadata?.profilePictureUrl
                feedNodeModel.userId = userMetadata?.userId
                feedNodeModel.userName = userMetadata?.userName
                feedNodeModel.fullName = userMetadata?.fullName

                // The context is read when the tap happens, not when the observer is created.
                val intent = Intent(context, PostViewActivity::class.java)
                intent.putExtra("postData", feedNodeModel)
                startActivity(intent)
            }
        }) })
    }
}
