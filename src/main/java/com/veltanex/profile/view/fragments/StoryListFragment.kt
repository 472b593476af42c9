/*
 * Shows stories ranked by view count, using the most-watched or least-watched query chosen by the
 * menuType argument. onCreateView subscribes to that query's LiveData. Each emission goes to
 * updateStoryList, which either shows the empty-state layout or installs a new StoryListAdapter. A
 * tap on a row calls openStoryPost, which turns the story into a FeedNodeModel and starts
 * PostViewActivity with it.
 */
package com.veltanex.profile.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.enums.MenuActionType
import com.veltanex.profile.adapters.StoryListAdapter
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.view.activities.PostViewActivity
import com.yazilimekibi.instalib.database.models.StoryModel
import com.yazilimekibi.instalib.models.FeedNodeModel

class StoryListFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_story_list, container, false)

        // The arguments must hold a MenuActionType under "menuType". If the bundle or the key is
        // missing, the value is null and the cast to a non-null type throws.
        val menuType = arguments?.get("menuType") as MenuActionType

        // Any menu type other than the two below subscribes to nothing, so the layout is returned
        // with no data.
        when (menuType) {
            MenuActionType.MOST_WATCHED -> {
                // The observer is bound to this view's lifecycle, so it stops with the view.
                viewModel.mostViewedStories().observe(viewLifecycleOwner) { storyViewerList ->
                    updateStoryList(storyViewerList, rootView)
                }
            }

            MenuActionType.LEAST_WATCHED -> {
                viewModel.leastViewedStories().observe(viewLifecycleOwner) { storyViewerList ->
                    updateStoryList(storyViewerList, rootView)
                }
            }

            else -> {}
        }

        return rootView
    }

    override fun onConnectionRestored() {

    }

    private fun updateStoryList(storyList: List<StoryModel>?, rootView: View?) {
        // Only a non-null, empty list shows the empty state. A null list goes to the else branch
        // and is passed to the adapter unchanged.
        if (storyList != null && storyList.isEmpty()) {
            rootView?.findViewById<RecyclerView>(ViewIds.mediaListRecyclerView)?.visibility = View.GONE
            rootView?.findViewById<RelativeLayout>(ViewIds.lyt_no_user)?.visibility =  View.VISIBLE


        } else {
            // Each emission builds a new adapter and replaces the previous one rather than
            // updating it.
            var storyListAdapter = StoryListAdapter(storyList) { storyModel ->
                openStoryPost(storyModel)
            }

            rootView?.findViewById<RecyclerView>(ViewIds.mediaListRecyclerView)?.adapter = storyListAdapter
        }
    }

    fun openStoryPost(storyModel: StoryModel?){
        val feedNodeModel = FeedNodeModel()

        // Story type 1 is an image, anything else is played as a video
        feedNodeModel.sourceUrl = storyModel?.sourceUrl
        // Example: type 1 gives "GraphImage" with isVideo false. Type 2, or a null story whose
        // type reads as null, gives "GraphVideo" with isVideo true.
        feedNodeModel.__typename = if(storyModel?.type == 1) "GraphImage" else "GraphVideo"
        feedNodeModel.id = storyModel?.storyId
        feedNodeModel.isVideo = storyModel?.type != 1
        feedNodeModel.thumbnailUrl = storyModel?.thumbnailUrl
        feedNodeModel.userId = storyModel?.userId
        // The owner fields come from the signed-in user in BaseActivity.currentUser, not from the
        // story model.
        feedNodeModel.userName = BaseActivity.currentUser?.userName
        feedNodeModel.userProfilePicture = BaseActivity.currentUser?.profilePictureUrl
        feedNodeModel.fullName = BaseActivity.currentUser?.fullName

        val intent = Intent(context, PostViewActivity::class.java)
        intent.putExtra("postData", feedNodeModel)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
