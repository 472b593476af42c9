/*
 * Shows a user's IGTV items as a paged list and downloads the ones the user selects. loadPage asks
 * the view model for one page by cursor and observes the reply. The first page with items builds
 * an IgtvAdapter, whose load-more callback calls loadPage again with the stored endCursor; each
 * later reply is appended to the same list. Selection mode switches the adapter's selection and
 * the download button together. The download button copies the details of each selected item into
 * a FeedNodeModel and passes it to the activity to download.
 */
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
import com.veltanex.profile.adapters.IgtvAdapter
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.view.activities.PostViewActivity
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.IGTVModel
import com.yazilimekibi.instalib.models.IGTVResposeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerIgtvFragment : BaseFragment() {

    companion object Factory {
        /**
         * The metadata is set straight on the new instance; loadPage reads its userId for every
         * page request.
         */
        fun newInstance(userMetadata: InstaUserMetadataModel?): PagerIgtvFragment {
            val fragment = PagerIgtvFragment()
            fragment.userMetadata = userMetadata
            return fragment
        }
    }

    var userMetadata: InstaUserMetadataModel? = null
    /**
     * The adapter receives this same list, so later pages are added with addAll and then announced
     * to the adapter by position.
     */
    var igtvItems: ArrayList<IGTVModel>? = null

    var adapter: IgtvAdapter? = null

    /**
     * Stays null until a reply sets it; once it is non-null, loadPage appends replies instead of
     * building a new adapter.
     */
    private var endCursor: String? = null

    //paging
    private var requestedCursor: String? = null
    /**
     * Nullable, and load-more fires only when it is exactly true.
     */
    private var hasNextPage: Boolean? = true

    /**
     * Set when an appended page reports no next page, and never cleared afterwards, so paging
     * stops for good.
     */
    private var endReached: Boolean = false

    private var inSelectionMode: Boolean = false

    /**
     * Does nothing while detached; otherwise the activity opens PostViewActivity for the item's
     * shortcode once its interstitial callback runs.
     */
    private fun openPostView(model: IGTVModel?) {
        if (isAdded) {
            val act = requireActivity() as com.veltanex.profile.view.activities.BaseActivity
            act.showInterstitialAd {
                val intent = Intent(context, PostViewActivity::class.java)
                intent.putExtra("postType", "post")
                intent.putExtra("postShortcode", model?.shortcode)
                startActivity(intent)
            }
        }
    }

    /**
     * The first page uses the default "" as its cursor; requestedCursor starts as null, so that
     * first call is never taken as a duplicate.
     */
    private fun loadPage(cursor: String? = "") {

        view?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility = View.VISIBLE

        // avoid duplicate requests for same cursor
        if (requestedCursor == cursor) return
        requestedCursor = cursor

        // The observer is bound to this fragment's view; a page still pending when the view goes
        // is requested again (onDestroyView forgets the requested cursor).
        viewModel.userIgtvs(userMetadata?.userId, cursor).observe(viewLifecycleOwner, Observer<IGTVResposeModel> {
            view?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility = View.GONE


            // First reply: endCursor is null, so a reply with items takes the second branch and
            // builds the adapter. After that, endCursor holds the reply's cursor and later replies
            // take the first branch. An empty first reply falls to the else branch.
            when {
                endCursor != null -> {
                    hasNextPage = it.hasNextPage
                    endCursor = it.endCursor
                    if (it.hasNextPage == false) endReached = true
                    // Read before addAll, so it is the index of the first new item. With 12 items
                    // already listed and 12 arriving, the range inserted is positions 12 to 23.
                    val positionStart = igtvItems?.size
                    it?.igtvItems?.let { it1 -> igtvItems?.addAll(it1) }
                    it?.igtvItems?.size?.let { it1 ->
                        adapter?.notifyItemRangeInserted(positionStart!!, it1)
                    }
                }
                !it?.igtvItems.isNullOrEmpty() -> {
                    hasNextPage = it.hasNextPage
                    endCursor = it.endCursor
                    igtvItems = it.igtvItems
                    adapter = IgtvAdapter(igtvItems, { model -> openPostView(model) }, {
                        // The adapter calls this when more items are wanted; it loads the next
                        // page only while a next page is reported and the end has not been
                        // reached.
                        if (hasNextPage != null && hasNextPage == true && !endReached) loadPage(endCursor)
                    })
                    view?.findViewById<RecyclerView>(ViewIds.user_posts_recyclerview)?.adapter =
                        adapter
                }
                else -> {
                    // Only a first page with no items gets here and shows the empty layout.
                    view?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility =
                        View.VISIBLE
                }
            }

            view?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility?.let {
            }
        })

    }




    /**
     * Undoes enterSelectionMode: it clears the adapter's selection mode, hides the download button
     * and restores the back arrow when the parent is UserProfileFragment.
     */
    override fun exitSelectionMode() {
        super.exitSelectionMode()
        adapter?.exitSelectionMode()
        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.GONE
        if (parentFragment is UserProfileFragment) {
            (parentFragment as UserProfileFragment).showBackArrow()
        }
        inSelectionMode = false

    }

    /**
     * True only while selection mode is active.
     */
    override fun isInSelectionMode(): Boolean {
        return inSelectionMode;
    }

    override fun onConnectionRestored() {
    }

    /**
     * Turns on item selection and the download button; exitSelectionMode undoes both.
     */
    override fun enterSelectionMode() {
        super.enterSelectionMode()
        adapter?.enterSelectionMode()
        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.VISIBLE
        inSelectionMode = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requestedCursor = null
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_pager_post, container, false)

        // The adapter field outlives the view, so a recreated view reattaches the loaded items
        // instead of fetching them again; an adapter with no items shows the empty layout.
        if (adapter != null) {
            view.findViewById<ProgressBar>(ViewIds.loadmore_progress).visibility = View.GONE
            view.findViewById<RecyclerView>(ViewIds.user_posts_recyclerview)?.adapter = adapter
            if (adapter?.itemCount == 0)
                view.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.VISIBLE
        } else {
            loadPage()
        }

        // The download only starts when requestStoragePermission returns true; the progress dialog
        // stays up until the coroutine finishes.
        view.findViewById<LinearLayout>(ViewIds.btn_download).setOnClickListener {
            if (requestStoragePermission()) {
                val progressDialog = showProgressDialog()
                // Details are fetched one by one off the main thread; items whose lookup returns
                // null or fails are left out of the download, and a fragment left meanwhile stops
                // the job.
                GlobalScope.launch {
                    // Read inside the coroutine, so it holds the selection at the time the job
                    // runs.
                    val selectedItems = adapter?.selectedItems
                    val feedNodeModels = arrayListOf<FeedNodeModel>()
                    if (selectedItems != null) {
                        for (i in selectedItems.indices) {
                            val igtvResult = runCatching { viewModel.igtvDetailSync(selectedItems[i].shortcode) }.getOrNull()
                            igtvResult?.let {
                                // Copies the detail's fields into the model that
                                // checkDownloadExists and downloadFile take.
                                val feedNodeModel = FeedNodeModel()

                                feedNodeModel.sourceUrl = igtvResult.sourceUrl
                                feedNodeModel.shortcode = igtvResult.shortcode
                                feedNodeModel.__typename = igtvResult.__typename
                                feedNodeModel.commentCount = igtvResult.commentCount
                                feedNodeModel.id = igtvResult.id
                                feedNodeModel.isVideo = igtvResult.isVideo
                                feedNodeModel.text = igtvResult.text
                                feedNodeModel.thumbnailUrl = igtvResult.thumbnailUrl
                                feedNodeModel.timestamp = igtvResult.timestamp
                                feedNodeModel.userId = igtvResult.userId
                                feedNodeModel.userName = igtvResult.userName
                                feedNodeModel.userProfilePicture = igtvResult.userProfilePicture
                                feedNodeModel.fullName = igtvResult.fullName
                                feedNodeModels.add(feedNodeModel)
                            }
                        }
                    }

                    // Each node is downloaded only when checkDownloadExists reports false for its
                    // sourceUrl.
                    for (i in feedNodeModels.indices) {
                        (getActivity() as? BaseActivity ?: return@launch).checkDownloadExists(feedNodeModels[i].sourceUrl) { flag ->
                            if (!flag) (getActivity() as? BaseActivity)?.downloadFile(
                                feedNodeModels[i]
                            )
                        }
                    }

                    // exitSelectionMode and dismiss touch views, so they run back on the main thread.
                    withContext(Dispatchers.Main) {
                        exitSelectionMode()
                        progressDialog.dismiss()
                    }
                }
            }
        }
        return view
    }
}
