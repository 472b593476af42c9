/*
 * Lets the user swipe through their active stories in a horizontal picker and lists who viewed the
 * centered story. The active-stories observer fills storyList and the picker, then loads viewers
 * for the first story. After that, onCurrentItemChanged maps each picker position back into
 * storyList and calls loadViewers. loadViewers keeps only one viewers LiveData observed, through
 * the storyViewers field. It turns each result into EngagedUserWithMetadataModel rows and waits
 * for a friendship-status query before building the UserListAdapter. The observers here are tied
 * to the fragment's own lifecycle, not the view's.
 */
package com.veltanex.profile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.StorySelectionAdapter
import com.veltanex.profile.adapters.UserListAdapter
import com.veltanex.profile.utils.TransitionUtils
import com.veltanex.profile.view.activities.BaseActivity
import com.yarolegovich.discretescrollview.DSVOrientation
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.StoryModel
import com.yazilimekibi.instalib.database.models.StoryViewerWithMetadataModel

class StoryViewersFragment : BaseFragment(), DiscreteScrollView.OnItemChangedListener<StorySelectionAdapter.SelectionViewHolder>  {

    /**
     * The picker's adapter, rebuilt each time the active-stories list emits.
     */
    private var storyPickerAdapter: StorySelectionAdapter? = null
    /**
     * Shared between the stories observer and onCurrentItemChanged. Picker positions index
     * straight into this list.
     */
    private var storyList: List<StoryModel>? = null
    /**
     * The viewers query being observed now. It is kept so loadViewers can detach it before
     * subscribing to the next story.
     */
    private var storyViewers: LiveData<List<StoryViewerWithMetadataModel>>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse the view that was already built for this fragment
        if(rootView != null){
            return rootView
        }

        val rootView = inflater.inflate(R.layout.fragment_story_viewers, container, false)

        // Called before the observer below reads TransitionUtils.getTransitionTime for the picker.
        TransitionUtils.initialize()
        // Each emission rebuilds the picker adapter and reloads viewers for the first story, so
        // the viewer list resets to position zero.
        viewModel.userActiveStories().observe(this) { stories ->
            storyList = stories

            if (storyList != null) {
                // The null check on the line above is what makes this !! hold.
                storyPickerAdapter = StorySelectionAdapter(storyList!!)
                rootView.findViewById<DiscreteScrollView>(ViewIds.item_picker)
                    ?.setOrientation(DSVOrientation.HORIZONTAL)
                rootView.findViewById<DiscreteScrollView>(ViewIds.item_picker)
                    ?.addOnItemChangedListener(this)
                rootView.findViewById<DiscreteScrollView>(ViewIds.item_picker)?.adapter = storyPickerAdapter
                rootView.findViewById<DiscreteScrollView>(ViewIds.item_picker)
                    ?.setItemTransitionTimeMillis(TransitionUtils.getTransitionTime())
                // ScaleTransformer shrinks items that are away from the center, here down to 80%
                // of full size.
                rootView.findViewById<DiscreteScrollView>(ViewIds.item_picker)?.setItemTransformer(
                    ScaleTransformer.Builder()
                        .setMinScale(0.8f)
                        .build()
                )
                // Viewers of the first story load before any swipe; an empty list loads none.
                var storyId = storyList?.firstOrNull()?.storyId
                loadViewers(storyId, rootView)
            }
        }

        return rootView
    }

    override fun onConnectionRestored() {

    }

    override fun onCurrentItemChanged(
        viewHolder: StorySelectionAdapter.SelectionViewHolder?,
        adapterPosition: Int
    ) {
        // adapterPosition must lie within storyList, because get throws for an index outside it. A
        // null storyList gives a null story id.
        var story: StoryModel? = storyList?.get(adapterPosition)
        var storyId = story?.storyId
        // view is the fragment's current view and may be null. In that case, the visibility and
        // adapter updates in loadViewers are skipped.
        loadViewers(storyId, view)
    }

    private fun loadViewers(storyId: String?, rootView: View?) {
        // Only the current story's viewers stay observed, so observers don't pile up per story.
        storyViewers?.removeObservers(this)
        storyViewers = viewModel.storyViewers(storyId)
        storyViewers
            ?.observe(this) { viewerList ->
                if (viewerList != null && viewerList.isEmpty()) {
                    // Only a non-null, empty result shows the empty state. A null result takes the
                    // else branch and produces no rows.
                    rootView?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.visibility =
                        View.GONE
                    rootView?.findViewById<RelativeLayout>(ViewIds.lyt_no_user)?.visibility =
                        View.VISIBLE
                } else {
                    rootView?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.visibility =
                        View.VISIBLE
                    rootView?.findViewById<RelativeLayout>(ViewIds.lyt_no_user)?.visibility =
                        View.GONE
                    val engagedUserList = arrayListOf<EngagedUserWithMetadataModel>()
                    val userIdList = arrayListOf<Long>()
                    // Missing metadata or engagement parts are replaced by empty models, so every
                    // viewer still gets a row.
                    viewerList?.forEach { viewerWithMetadata ->
                        val metadata =
                            viewerWithMetadata.userMetadataModel ?: InstaUserMetadataModel()
                        val engagedUser = viewerWithMetadata.engagedUserModel ?: EngagedUserModel()
                        engagedUserList.add(
                            EngagedUserWithMetadataModel(
                                metadata,
                                engagedUser
                            )
                        )
                        // Ids are collected only where the metadata and its userId both exist, so
                        // userIdList can be shorter than engagedUserList. For example, three
                        // viewers with one lacking metadata give three rows but only two ids.
                        viewerWithMetadata.userMetadataModel?.userId?.let {
                            userIdList.add(
                                it
                            )
                        }
                    }

                    // The adapter is built only after friendship data arrives; the observer goes
                    // with its one answer and returns early once the fragment is detached.
                    val friendStatus = viewModel.getFriendStatusMany(userIdList)
                    // The observer removes itself on its first result, so later friendship updates
                    // never rebuild the adapter.
                    friendStatus.observe(this) { friendDataMany ->
                        friendStatus.removeObservers(this)
                        // This guards the activity cast below. If the fragment was detached while
                        // waiting, no adapter is set.
                        if (!isAdded || activity == null) return@observe
                        var viewerAdapter =
                            UserListAdapter(engagedUserList, activity as BaseActivity,
                                false,
                                friendDataMany
                            ) { userMetadataModel ->
                                // Followed or public users open in the app, everyone else externally
                                if (userMetadataModel?.engagedUserModel?.isYouFollowing == true ||
                                    (userMetadataModel?.userMetadataModel != null
                                            && userMetadataModel?.userMetadataModel!!.isPrivate == false)
                                ) {
                                    // A viewer with a null isPrivate or missing metadata does not
                                    // count as public and takes the external branch. In-app
                                    // profiles receive the metadata under the "user" key.
                                    var bundle =
                                        bundleOf("user" to userMetadataModel?.userMetadataModel)
                                    findNavController().navigate(R.id.action_storyViewersFragment_to_userProfileFragment3, bundle)

                                } else {
                                    openInstagramProfile(userMetadataModel?.userMetadataModel?.userName)
                                }
                            }
                        rootView?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.adapter =
                            viewerAdapter
                    }
                }
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
