/*
 * Lists a user's stories in a recycler view and lets the user download a chosen set. Stories come
 * from the view model for userMetadata's userId. Each story item is turned into a FeedNodeModel,
 * either to open PostViewActivity on tap or to hand to BaseActivity for download. The adapter
 * field survives view recreation, so a rebuilt view reuses it instead of loading again.
 * enterSelectionMode and exitSelectionMode show or hide the download button and keep
 * inSelectionMode in step with the adapter.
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
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.view.activities.PostViewActivity
import com.veltanex.profile.adapters.UserStoryItemsAdapter
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.UserStoryResponseModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PostPagerFragment : BaseFragment() {

    companion object PostFragmentFactory {
        fun newInstance(
            userMetadata: InstaUserMetadataModel?
        ): PostPagerFragment {
            return PostPagerFragment().also {
                // userMetadata is stored in a plain field, not in the arguments bundle.
                it.userMetadata = userMetadata
            }
        }
    }

    var userMetadata: InstaUserMetadataModel? = null
    /**
     * The adapter is set only when loaded stories are non-empty. onCreateView checks it to choose
     * between reuse and a fresh load.
     */
    var adapter: UserStoryItemsAdapter? = null
    private var inSelectionMode = false

    private fun loadStories() {
        // The observer follows the fragment view's lifecycle. userId may be null when no metadata
        // was set.
        viewModel.userStories(userMetadata?.userId).observe(viewLifecycleOwner, Observer<UserStoryResponseModel> {
            // The progress bar is hidden whatever the response holds.
            view?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility = View.GONE
            val items = it?.items
            if (items != null && items.isNotEmpty()) {
                adapter = UserStoryItemsAdapter(items) { item ->
                    val postModel = FeedNodeModel()
                    // media_type 1 marks an image, anything else is treated as a video
                    postModel.sourceUrl =
                        if (item?.media_type == 1) item?.image_versions2?.candidates?.firstOrNull()?.url else item?.video_versions?.lastOrNull()?.url
                    postModel.__typename = if (item?.media_type == 1) "GraphImage" else "GraphVideo"
                    // If item or pk is null, the id becomes the text "null".
                    postModel.id = item?.pk.toString()
                    // Any media_type other than 1 counts as video, including a null item.
                    postModel.isVideo = item?.media_type != 1
                    // Images take their source from the first candidate but their thumbnail from
                    // the last. For candidates [A, B, C], sourceUrl is A and thumbnailUrl is C.
                    postModel.thumbnailUrl =
                        item?.image_versions2?.candidates?.lastOrNull()?.url
                    postModel.userId = item?.user?.pk
                    // The name, picture and full name come from this fragment's metadata, not from
                    // the story item.
                    postModel.userName = userMetadata?.userName
                    postModel.userProfilePicture = userMetadata?.profilePictureUrl
                    postModel.fullName = userMetadata?.fullName

                    val intent = Intent(context, PostViewActivity::class.java)
                    intent.putExtra("postData", postModel)

                    startActivity(intent)
                }
                view?.findViewById<RecyclerView>(ViewIds.user_posts_recyclerview)?.adapter =
                    adapter
            } else {
                // This covers a null response as well as an empty list. The adapter stays null, so
                // the next onCreateView loads again.
                view?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.VISIBLE
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_pager_post, container, false)

        // A kept adapter is reattached without a new request.
        if (adapter != null) {
            view.findViewById<ProgressBar>(ViewIds.loadmore_progress).visibility = View.GONE
            view.findViewById<RecyclerView>(ViewIds.user_posts_recyclerview)?.adapter = adapter

            if (adapter?.itemCount == 0) {
                view.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.VISIBLE
            }
        } else loadStories()

        view.findViewById<LinearLayout>(ViewIds.btn_download).setOnClickListener {

            // The download proceeds only when requestStoragePermission returns true.
            if (requestStoragePermission()) {

                // The progress dialog is dismissed by the main-thread step at the end of the
                // coroutine.
                val dialog = showProgressDialog()

                GlobalScope.launch {
                    val selectedItems =
                        (view.findViewById<RecyclerView>(ViewIds.user_posts_recyclerview)?.adapter as UserStoryItemsAdapter).selectedItems
                    val posts: MutableList<FeedNodeModel> = mutableListOf()
                    selectedItems.forEach {
                        val postModel = FeedNodeModel()

                        // This mapping repeats the tap handler's, so both must change together.
                        postModel.sourceUrl =
                            if (it.media_type == 1) it.image_versions2?.candidates?.firstOrNull()?.url else it.video_versions?.lastOrNull()?.url
                        postModel.__typename = if (it.media_type == 1) "GraphImage" else "GraphVideo"
                        postModel.id = it.pk.toString()
                        postModel.isVideo = it.media_type != 1
                        postModel.thumbnailUrl = it.image_versions2?.candidates?.lastOrNull()?.url
                        postModel.userId = it.user?.pk
                        postModel.userName = userMetadata?.userName
                        postModel.userProfilePicture = userMetadata?.profilePictureUrl
                        postModel.fullName = userMetadata?.fullName
                        posts.add(postModel)
                    }
                    // Each post is downloaded only if checkDownloadExists reports it absent. With
                    // no BaseActivity host, return@launch ends the coroutine and skips the
                    // main-thread step below.
                    posts.indices.forEach { i ->
                        (activity as? BaseActivity ?: return@launch).checkDownloadExists(posts[i].sourceUrl) { exists ->
                            if (!exists) (activity as? BaseActivity)?.downloadFile(
                                posts[i]
                            )
                        }
                    }
                    // exitSelectionMode and dismiss touch views, so they run on the main thread, and only
                    // while the fragment is still added.
                    withContext(Dispatchers.Main) {
                        // isAdded is checked because the fragment may have been removed while the
                        // downloads were queued.
                        if (!isAdded) return@withContext
                        exitSelectionMode()
                        dialog.dismiss()
                    }
                }
            }
        }

        return view
    }

    /**
     * True only while selection mode, entered in enterSelectionMode, is active.
     */
    override fun isInSelectionMode(): Boolean {
        return inSelectionMode
    }

    override fun enterSelectionMode() {
        // The base class runs its own handling before the adapter is switched.
        super.enterSelectionMode()

        // With no adapter attached yet, selection mode is not entered and inSelectionMode stays false.
        if (view?.findViewById<RecyclerView>(ViewIds.user_posts_recyclerview)?.adapter != null) {
            (view?.findViewById<RecyclerView>(ViewIds.user_posts_recyclerview)?.adapter as UserStoryItemsAdapter).enterSelectionMode()

            // The download button is visible only in selection mode.
            view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.VISIBLE
            inSelectionMode = true
        }
    }

    /**
     * Undoes enterSelectionMode: leaves selection mode, hides the download button and restores the
     * parent's back arrow.
     */
    override fun exitSelectionMode() {
        // The base class runs first, then the adapter, button and back arrow are reset.
        super.exitSelectionMode()

        (view?.findViewById<RecyclerView>(ViewIds.user_posts_recyclerview)?.adapter as UserStoryItemsAdapter).exitSelectionMode()

        view?.findViewById<LinearLayout>(ViewIds.btn_download)?.visibility = View.GONE

        (parentFragment as? UserProfileFragment)?.showBackArrow()

        // This is cleared even when enterSelectionMode never set it.
        inSelectionMode = false
    }

    /**
     * The adapter field is not cleared here, so the next onCreateView reuses it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Nothing is reloaded here when the connection comes back.
     */
    override fun onConnectionRestored() {

    }
}
