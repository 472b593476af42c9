/*
 * Shows one archived story in a horizontal picker and lists the users who viewed it. onCreateView
 * reads the story from the arguments and starts loadViewers, which observes the viewer list,
 * rebuilds user rows from each emission, then asks once for friendship status before attaching a
 * UserListAdapter. Clicking a row either opens the profile outside the app or navigates to the
 * in-app profile screen.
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

class StoryArchiveDetailFragment : BaseFragment() {
    /**
     * Holds the story from the arguments; both the picker adapter and loadViewers read it.
     */
    private val stories = arrayListOf<StoryModel>()
    private var storyPickerAdapter: StorySelectionAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // A kept rootView is returned as is, so the arguments are not reread and no new observers
        // are added.
        if (rootView != null) {
            return rootView
        }

        val root = inflater.inflate(R.layout.fragment_story_viewers, container, false)
        // The cast throws when the storyItem argument is missing, so callers must pass a
        // StoryModel under that key.
        val story = arguments?.getSerializable("storyItem") as StoryModel
        stories.add(story)
        storyPickerAdapter = StorySelectionAdapter(stories)
        root?.findViewById<DiscreteScrollView>(ViewIds.item_picker)?.setOrientation(DSVOrientation.HORIZONTAL)
        root?.findViewById<DiscreteScrollView>(ViewIds.item_picker)?.adapter = storyPickerAdapter
        root?.findViewById<DiscreteScrollView>(ViewIds.item_picker)?.setItemTransitionTimeMillis(TransitionUtils.getTransitionTime())
        // Items away from the centre scale down to no less than 0.8 of their size.
        root?.findViewById<DiscreteScrollView>(ViewIds.item_picker)?.setItemTransformer(
            ScaleTransformer.Builder().apply { setMinScale(0.8f) }.build()
        )
        // Viewers are loaded for the first entry, the story just added from the arguments.
        loadViewers(stories[0].storyId, root)
        return root
    }

    private fun loadViewers(storyId: String, root: View?) {
        viewModel.storyViewers(storyId).observe(this) {
            // A null result changes nothing here. An empty list switches to the no-user layout,
            // any other list back to the list.
            if (it?.isEmpty() == true) {
                root?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.visibility = View.GONE
                root?.findViewById<RelativeLayout>(ViewIds.lyt_no_user)?.visibility = View.VISIBLE
            } else if (it != null) {
                root?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.visibility = View.VISIBLE
                root?.findViewById<RelativeLayout>(ViewIds.lyt_no_user)?.visibility = View.GONE
            }
            val users = arrayListOf<EngagedUserWithMetadataModel>()

            val userIds = arrayListOf<Long>()
            it?.forEach { viewer ->
                val userMeta = viewer.userMetadataModel ?: InstaUserMetadataModel()
                val userModel = viewer.engagedUserModel ?: EngagedUserModel()


                users.add(
                    EngagedUserWithMetadataModel(
                        userMeta, userModel
                    )
                )
                // Only viewers with a known user id go into userIds, so it can be shorter than
                // users.
                viewer.userMetadataModel?.userId?.let { id ->
                    userIds.add(id)
                }
            }

            // Observed for its one answer only, so a new viewer list does not pile up observers.
            val friendStatus = viewModel.getFriendStatusMany(userIds)
            friendStatus.observe(this) { friendships ->
                friendStatus.removeObservers(this)
                // The adapter is built only after friendship status arrives, so until then the
                // list stays empty or keeps its previous adapter.
                val adapter =
                    UserListAdapter(users, activity as BaseActivity, showStats = false, friendships) { user ->
                        // Only followed or public users open inside the app
                        if (user?.engagedUserModel?.isYouFollowing != true && user?.userMetadataModel?.isPrivate != false) {
                            // A null isPrivate counts as private: a viewer who is not followed and
                            // whose privacy is unknown opens the external profile.
                            openInstagramProfile(user?.userMetadataModel?.userName)
                        } else {
                            // Passes the viewer's metadata model to the profile screen under the
                            // user key.
                            val bundle = bundleOf("user" to user?.userMetadataModel)
                            findNavController().navigate(
                                R.id.action_storyArchiveDetailFragment_to_userProfileFragment3, bundle
                            )
                        }
                    }
                root?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.adapter = adapter
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onConnectionRestored() {
    }
}
