/*
 * Lists story viewers with their view counts for one of three follower-based rankings, chosen by
 * the menuType argument. The matching viewModel query is observed for the life of the view. Each
 * result goes to updateAnalysisList, which shows either the empty state or a new
 * StoryViewersAdapter. A tap on a row calls openViewerProfile, which looks up the viewer's
 * details. It then either navigates to the in-app profile screen or passes the username to
 * openInstagramProfile.
 */
package com.veltanex.profile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.enums.MenuActionType
import com.veltanex.profile.adapters.StoryViewersAdapter
import com.yazilimekibi.instalib.database.models.UserStoryViewCountModel

class StoryViewersAnalysisFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View =
            inflater.inflate(R.layout.fragment_story_viewers_analysis, container, false)

        // The same precondition applies here: without a MenuActionType under "menuType", the cast
        // throws.
        val menuType = arguments?.get("menuType") as MenuActionType

        when (menuType) {
            MenuActionType.MOST_WATCHED_FOLLOWERS -> {
                viewModel.followerMostViewedCount().observe(viewLifecycleOwner) { storyViewerList ->
                    updateAnalysisList(storyViewerList, rootView)
                }
            }

            MenuActionType.LEAST_WATCHED_FOLLOWERS -> {
                viewModel.followerLeastViewedCount().observe(viewLifecycleOwner) { storyViewerList ->
                    updateAnalysisList(storyViewerList, rootView)
                }
            }

            MenuActionType.WATCHED_NOT_FOLLOWERS -> {
                viewModel.notFollowerLeastViewedCount().observe(viewLifecycleOwner) { storyViewerList ->
                    updateAnalysisList(storyViewerList, rootView)
                }
            }

            else -> {}
        }

        return rootView
    }

    override fun onConnectionRestored() {

    }

    private fun updateAnalysisList(storyViewerList: List<UserStoryViewCountModel>?, rootView: View?) {
        // A null list is not treated as empty. It falls through to the else branch and is passed
        // to the adapter.
        if (storyViewerList != null && storyViewerList.isEmpty()) {
            rootView?.findViewById<RecyclerView>(ViewIds.storyViewersListRecyclerView)?.visibility = View.GONE
            rootView?.findViewById<RelativeLayout>(ViewIds.lyt_no_user)?.visibility =  View.VISIBLE


        } else {
            var storyViewersAdapter = StoryViewersAdapter(storyViewerList) { userMetadataModel ->
                openViewerProfile(userMetadataModel)
            }

            rootView?.findViewById<RecyclerView>(ViewIds.storyViewersListRecyclerView)?.adapter = storyViewersAdapter
        }
    }

    /**
     * The lookup is asynchronous, so navigation happens inside the observer once userDetails
     * emits. Every later emission of that LiveData runs the decision again.
     */
    fun openViewerProfile(storyViewerModel: UserStoryViewCountModel?){
        // Each tap registers an observer on the view's lifecycle, so it goes with the view.
        viewModel.userDetails(storyViewerModel?.userId).observe(viewLifecycleOwner) { userMetadata ->
            // Followed or public users open in the app, everyone else externally
            if (userMetadata?.engagedUserModel?.isYouFollowing == true || (userMetadata?.userMetadataModel != null && userMetadata?.userMetadataModel!!.isPrivate == false)) {
                // The profile is opened in-app when the user is followed, or when metadata exists
                // and isPrivate is exactly false. A null isPrivate or missing metadata goes to the
                // else branch. The metadata model is passed under the "user" key.
                var bundle = bundleOf("user" to userMetadata?.userMetadataModel)
                findNavController().navigate(R.id.action_storyViewersAnalysisFragment_to_userProfileFragment3, bundle)

            } else {
                // The username may be null here if the details lookup returned no metadata.
                openInstagramProfile(userMetadata?.userMetadataModel?.userName)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
