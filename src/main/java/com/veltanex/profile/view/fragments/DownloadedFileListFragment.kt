/*
 * Shows the posts saved in the local download database and lets the user open, delete, share or
 * repost each one. loadAllPosts reads every saved post on a background coroutine, then puts the
 * rows into the RecyclerView adapter on the main thread and switches between the list and the
 * empty layout. It runs when the view is created, on swipe-to-refresh, on each resume, and when
 * the fetch listener reports a finished download. The listener is added in onResume and removed in
 * onPause and onDestroy, so a finished download refreshes the list only while the fragment is
 * resumed.
 */
package com.veltanex.profile.view.fragments

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.DownloadedPostAdapter
import com.veltanex.profile.enums.PostAction
import com.veltanex.profile.view.activities.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadedFileListFragment : BaseFragment() {

    /**
     * Downloads section
     * Download request specific section
     *
     * */
    private val downloadListener = object : com.tonyodev.fetch2.AbstractFetchListener() {
        // Only logs the percentage; no view is updated while a download is in progress.
        override fun onProgress(download: com.tonyodev.fetch2.Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond)
            Log.d("TestActivity", "Progress: " + download.progress)

        }

        // Completion callbacks can arrive off the main thread, so the reload is posted with
        // runOnUiThread. It is skipped when the fragment has no activity, and it passes whatever
        // view the fragment holds at that moment.
        override fun onCompleted(download: com.tonyodev.fetch2.Download) {
            super.onCompleted(download)
            Log.d("TestActivity", "Completed ")
            activity?.runOnUiThread {
                loadAllPosts(view)
            }
        }
    }


    /**
     * Built in onCreateView and read by the action callbacks and by the loader through the
     * RecyclerView, so it stays nullable until the view exists.
     */
    private var adapter: DownloadedPostAdapter? = null

    /**
     * The detail screen receives the post uid under the key "downloadedPostId"; a null uid is
     * stored as null in the bundle.
     */
    private fun navigateToDownloadDetail(downloadedPostId: Int?) {
        val bundle: Bundle = bundleOf("downloadedPostId" to downloadedPostId)
        findNavController().navigate(
            R.id.action_downloadedFileListFragment_to_downloadFileDetailFragment, bundle
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_downloaded_list, container, false)

        // The navigation icon acts as a back press on the host activity.
        view.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener {
            activity?.onBackPressed()
        }

        // Starts empty; rows only appear once loadAllPosts copies the database result into it.
        adapter = DownloadedPostAdapter(arrayListOf(),
            onClickItem = {
                navigateToDownloadDetail(it?.uid)
            },
            onAction = { post, postAction ->
                when (postAction) {
                    PostAction.DELETE -> {
                        // Deletion runs in a fixed order off the main thread: first every fetch
                        // download, then the download rows, then the post row, and finally the
                        // item is removed from the adapter.
                        GlobalScope.launch {
                            // The fetch ids are read from the stored rows, so every
                            // getFetcher() call has to run before those rows are deleted
                            // below.
                            val downloads = AppServices.db.downloadDao()
                                .getPostWithDownloads(post!!.uid)!!

                            // Each stored download row carries its own fetch request id, so every
                            // file of a multi-file post is deleted from the fetcher separately.
                            for (item in downloads.downloads) {
                                val fetchRequestId = item.fetchRequestId
                                getFetcher()?.delete(fetchRequestId!!)
                            }

                            // The thumbnail is a separate fetch download, tracked on the post row
                            // rather than in the download list.
                            getFetcher()?.delete(downloads.post.thumbnailFetchId!!)

                            // The child download rows are deleted before the post row that owns
                            // them.
                            AppServices.db.downloadDao()
                                .deleteAllDownloads(downloads.downloads)

                            AppServices.db.downloadDao()
                                .deleteDownloadedPost(downloads.post)

                            // The adapter change has to run on the main thread because it triggers
                            // a redraw.
                            withContext(Dispatchers.Main) { adapter?.removeItem(post) }

                        }
                    }

                    // Shares only the first download row's file, with the repost flag set to
                    // false. Posts of type GraphVideo or GraphStoryVideo are shared as video. For
                    // GraphSidecar, a first row whose type contains "Video", for example
                    // "GraphVideo", is shared as video and any other type as an image.
                    PostAction.SHARE -> {
                        GlobalScope.launch {
                            val postWithDownloads = AppServices.db.downloadDao()
                                .getPostWithDownloads(post!!.uid)!!

                            withContext(Dispatchers.Main) {
                                (activity as? BaseActivity)?.let {
                                    val postModel = postWithDownloads.post
                                    // A null sourcePath gives a null Uri, which is passed on
                                    // unchanged to the share call.
                                    val sourceUri = postWithDownloads.downloads[0].sourcePath?.let { path -> Uri.parse(path) }
                                    if (postModel.type == "GraphVideo" || postModel.type == "GraphStoryVideo") {
                                        it.shareVideo(sourceUri, false, postModel.text)
                                    } else if (postModel.type == "GraphSidecar") {
                                        if (postWithDownloads.downloads[0].type!!.contains("Video")) {
                                            it.shareVideo(sourceUri, false, postModel.text)
                                        } else {
                                            it.shareImage(sourceUri, false, postModel.text)
                                        }
                                    } else {
                                        it.shareImage(sourceUri, false, postModel.text)
                                    }
                                }
                            }
                        }
                    }

                    // Uses the same lookup as SHARE but passes true for the repost flag. For
                    // GraphSidecar the first row counts as video only if its type equals
                    // "GraphVideo" exactly; a type such as "GraphStoryVideo" goes to shareImage
                    // here.
                    PostAction.REPOST -> {
                        GlobalScope.launch {
                            val postWithDownloads = AppServices.db.downloadDao()
                                .getPostWithDownloads(post!!.uid)!!

                            withContext(Dispatchers.Main) {
                                (activity as? BaseActivity)?.let {
                                    val postModel = postWithDownloads.post
                                    val sourceUri = postWithDownloads.downloads[0].sourcePath?.let { path -> Uri.parse(path) }
                                    if (postModel.type == "GraphVideo" || postModel.type == "GraphStoryVideo") {
                                        it.shareVideo(sourceUri, true, postModel.text)
                                    } else if (postModel.type == "GraphSidecar") {
                                        if (postWithDownloads.downloads[0].type == "GraphVideo") {
                                            it.shareVideo(sourceUri, true, postModel.text)
                                        } else {
                                            it.shareImage(sourceUri, true, postModel.text)
                                        }
                                    } else {
                                        it.shareImage(sourceUri, true, postModel.text)
                                    }
                                }
                            }
                        }
                    }
                }
            })
        val layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.layoutManager = layoutManager
        view.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.adapter = adapter

        // Initial fill. onResume calls the loader as well, so a newly shown screen queries the
        // database more than once.
        loadAllPosts(view)

        // The spinner is turned off inside loadAllPosts after the query finishes, whatever the
        // result.
        view.findViewById<SwipeRefreshLayout>(ViewIds.swiperefresh).setOnRefreshListener {
            loadAllPosts(view)
        }

        return view
    }

    override fun onConnectionRestored() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is also removed here, for the case where the fragment is destroyed without
        // a matching pause.
        getFetcher()?.removeListener(downloadListener)
    }

    override fun onPause() {
        super.onPause()
        // Removing the listener on pause stops completion callbacks from reloading a list that is
        // not on screen.
        getFetcher()?.removeListener(downloadListener)
    }

    override fun onResume() {
        super.onResume()
        // Each resume adds the listener again, which pairs it with the removal in onPause, and
        // refreshes the list in case downloads changed meanwhile.
        getFetcher()?.addListener(downloadListener)
        loadAllPosts(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Takes the view as a parameter so callers can pass the one they hold; every lookup goes
     * through safe calls on it.
     */
    private fun loadAllPosts(view: View?) {
        GlobalScope.launch {

            val downloads = AppServices.db.downloadDao()
                .getAllDownloadedPosts()

            withContext(Dispatchers.Main) {
                view?.findViewById<SwipeRefreshLayout>(ViewIds.swiperefresh)?.isRefreshing = false
                // With zero saved posts, the empty layout is shown and the adapter's list is
                // cleared, so rows left from an earlier load disappear before the RecyclerView is
                // hidden.
                if (downloads.isEmpty()) {
                    view?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.VISIBLE
                    val adapter = (view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.adapter
                        ?: throw TypeCastException(
                            "null cannot be cast to non-null type com.veltanex.profile.view.adapters.DownloadEntityListAdapter"
                        )) as DownloadedPostAdapter

                    adapter.items?.clear()

                    view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.let {
                        it.adapter?.notifyDataSetChanged()
                        it.visibility = View.GONE
                    }

                } else {
                    val adapter = (view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.adapter
                        ?: throw TypeCastException(
                            "null cannot be cast to non-null type com.veltanex.profile.view.adapters.DownloadEntityListAdapter"
                        )) as DownloadedPostAdapter

                    // Items are replaced wholesale, then redrawn with a full notify, and the list
                    // is shown again in place of the empty layout.
                    adapter.items?.clear()
                    // The adapter is reached through the RecyclerView, not the field, and is cast
                    // to DownloadedPostAdapter to reach its items list.
                    adapter.items?.addAll(downloads)
                    view?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.let {
                        it.adapter?.notifyDataSetChanged()
                        it.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

}
