package com.veltanex.profile.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.PostSelectionAdapter
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.view.activities.PostViewActivity
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.models.FeedModel
import com.yazilimekibi.instalib.models.FeedNodeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TimelineFragment : BaseFragment() {

    var userMetadata: InstaUserMetadataModel? = null
    var feedItems: ArrayList<FeedNodeModel>? = null
    private var endCursor: String? = null
    private var hasNextPage: Boolean? = true
    private var endReached = false
    var adapter: PostSelectionAdapter? = null
    private var requestedCursor: String? = null
    private var inSelectionMode = false

    companion object {
        fun newInstance(model: InstaUserMetadataModel?) = TimelineFragment().apply {userMetadata = model}
    }

    //loads new posts from the given cursor
    private fun loadPosts(cursor: String? = "") {
        view?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility = View.VISIBLE
        // Repeated scroll-end callbacks for the same cursor are dropped here, so each page is
        // requested once per view; the first load passes "" rather than null, so it is never
        // dropped.
        if (requestedCursor == cursor) {
            return
        }
        requestedCursor = cursor
        // Bound to this fragment's view; a page still pending when the view goes is requested
        // again (onDestroyView forgets the requested cursor).
        viewModel.userPosts(userMetadata?.userId, cursor).observe(viewLifecycleOwner, Observer<FeedModel> { feed ->
            if (endCursor != null) { //pagination
                hasNextPage = feed.hasNextPage
                endCursor = feed.endCursor
                if (feed.hasNextPage == false) {
                    endReached = true
                }
                // The size is read before appending so the inserted range starts at the old end:
                // 12 items plus a page of 12 gives notifyItemRangeInserted(12, 12).
                val lastSize = feedItems?.size ?: 0
                feed.feedItems?.let { feedItems?.addAll(it) }
                feed.feedItems?.size?.let { adapter?.notifyItemRangeInserted(lastSize, it) }
            } else if (feed.feedItems == null || feed.feedItems?.size == 0) { //no post is available
                view?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.VISIBLE
            } else { //initial load
                hasNextPage = feed.hasNextPage
                endCursor = feed.endCursor
                feedItems = feed.feedItems
                adapter = PostSelectionAdapter(feedItems,
                        { postModel, checkbox -> //onItemClick
                            if (inSelectionMode) { //checks if user is in selection mode
                                checkbox.isChecked = true
                            } else { //opens post on view
                                openPost(postModel)
                            }
                        }, {
                    // Loads the next page only when the last response reported one, a cursor
                    // exists and the end was not reached.
                    if (hasNextPage != null && hasNextPage!! && endCursor != null && !endReached) { //pagination call
                        loadPosts(endCursor)
                    }
                })
                view?.findViewById<RecyclerView>(ViewIds.user_posts_recyclerview)?.adapter = adapter
            }
            view?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility = View.GONE //hides progress bar
        })
    }

    private fun openPost(model: FeedNodeModel?) {
        if (isAdded) {
            (requireActivity() as BaseActivity).showInterstitialAd {
                val intent = Intent(context, PostViewActivity::class.java)
                intent.putExtra("postType", "post")
                intent.putExtra("postShortcode", model?.shortcode)
                startActivity(intent)
            }

        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_pager_post, container, false)
        // The fragment instance and its adapter outlive the view, so a recreated view reuses the
        // loaded posts instead of fetching again.
        if (adapter != null) { //reusing the existing adapter
            view.findViewById<ProgressBar>(ViewIds.loadmore_progress).visibility = View.GONE //hides progress bar
            view.findViewById<RecyclerView>(ViewIds.user_posts_recyclerview)?.adapter = adapter
            if (adapter?.itemCount == 0)
                view.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.VISIBLE
        } else loadPosts() //regular first load
        view.findViewById<LinearLayout>(ViewIds.btn_download).setOnClickListener(DownloadClickListener())
        return view
    }

    /**
     * Follows the selection-mode flag.
     */
    override fun isInSelectionMode() = inSelectionMode

    override fun enterSelectionMode() { //enters selection mode
        super.enterSelectionMode()
        adapter?.enterSelectionMode()
        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.VISIBLE //download button's visibility
        inSelectionMode = true
    }

    override fun exitSelectionMode() { //leaves selection mode
        super.exitSelectionMode()
        adapter?.exitSelectionMode()
        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.GONE //download button's visibility
        if (parentFragment is UserProfileFragment)
            (parentFragment as UserProfileFragment).showBackArrow()
        inSelectionMode = false // returned to normal mode
    }

    override fun onConnectionRestored() {
    }

    inner class DownloadClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            if (requestStoragePermission()) {
                // Disabled so the download cannot start twice; it is re-enabled on the main thread
                // when the job ends.
                view?.isClickable = false
                (requireActivity() as BaseActivity).showRewardedAd {
                    val dialog = showProgressDialog()
                    GlobalScope.launch {
                        val posts = ArrayList<FeedNodeModel>()
                        adapter?.selectedPosts?.let {
                            for (i in it.indices)
                                // Detail is fetched one post at a time off the main thread; posts
                                // whose detail comes back null or fails are skipped.
                                runCatching { viewModel.postDetailSync(it[i].shortcode) }.getOrNull()?.let { it2 -> posts.add(it2) }
                        }
                        for (i in posts.indices){
                            (activity as? BaseActivity ?: return@launch).checkDownloadExists(posts[i].sourceUrl) { isExists ->
                                if (!isExists) (activity as? BaseActivity)?.downloadFile(posts[i]) }
                        }
                        // View changes must run on the main thread; exitSelectionMode then leaves
                        // selection mode.
                        withContext(Dispatchers.Main) {
                            view?.isClickable = true
                            exitSelectionMode()
                            dialog.dismiss()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requestedCursor = null
    }
}
