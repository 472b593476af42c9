/*
 * Shows one saved post from the database and lets the user act on it. onCreateView reads the
 * downloadedPostId argument and observes the view model's row for it. Each emission stores the
 * post in postModel and reruns loadPost, which picks a video player, a single image or a pager of
 * previews by post type and wires the action buttons. For paged posts, the page listener keeps
 * currentPosition and pagerFragments up to date, and the repost and share buttons read
 * currentPosition to pick the item. The ExoPlayer instance is built in preparePlayer, switched by
 * the lifecycle callbacks and released on destroy.
 */
package com.veltanex.profile.view.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.models.PostWithDownloadsEntityModel
import com.veltanex.profile.utils.ImageLoader
import com.veltanex.profile.view.activities.BaseActivity
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.SimpleExoPlayer

import java.io.File
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadFileDetailFragment : BaseFragment() {

    /**
     * Post with its download rows, replaced on each database emission; it is null until the first
     * one, so every read goes through safe calls.
     */
    private var postModel: PostWithDownloadsEntityModel? = null
    /**
     * Player for single-video posts; preparePlayer releases the previous one before assigning a
     * new one.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var mediaDataSourceFactory: com.google.android.exoplayer2.upstream.DataSource.Factory
    /**
     * Index of the selected page in a paged post, starting at 0. Repost and share use it to choose
     * which download to send, and the page listener reads its old value to pause the page being
     * left.
     */
    var currentPosition = 0

    /**
     * Preview fragments keyed by page index, filled as the adapter builds them so the page
     * listener can pause or play them later.
     */
    val pagerFragments = SparseArray<DownloadPreviewFragment>()

    /**
     * Returns true without checking on API levels above 28 (Android 9); only older versions test
     * the path on disk. A false result makes loadPost show the deleted-item toast instead of the
     * media.
     */
    private fun fileExists(filename: String): Boolean {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            true
        } else {
            File(filename).exists()
        }
    }

    /**
     * Gives autoplay to the first preview fragment the adapter builds and is then cleared, so
     * later pages wait for the page listener to start them.
     */
    var shouldAutoPlay = true

    /**
     * Plays the file at url through a progressive source on a default data source factory. The
     * string is parsed as a Uri, and a path with no scheme is read as a local file by the default
     * data source.
     */
    private fun preparePlayer(mPlayerView: PlayerView?, url: String?) {
        // Frees any earlier player so only one is held when the observer reruns loadPost.
        releasePlayer()
        player = SimpleExoPlayer.Builder(requireContext()).build()
        mediaDataSourceFactory = com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(
            requireContext(),
            Util.getUserAgent(requireContext(), "mediaPlayerSample")
        )
        val mediaSource = ProgressiveMediaSource
            .Factory(mediaDataSourceFactory)
            .createMediaSource(Uri.parse(url))
        // The two false flags keep position and state instead of resetting them; playWhenReady
        // then starts playback once enough is buffered.
        player!!.prepare(mediaSource, false, false)
        player?.playWhenReady = true
        // Colour 0 makes the shutter shown before the first frame transparent.
        mPlayerView?.setShutterBackgroundColor(0)
        mPlayerView?.player = player
        mPlayerView?.requestFocus()
    }

    /**
     * Builds the screen for the current postModel and wires every button, and runs again with the
     * same view on each database emission. Video types use only the first download, "GraphSidecar"
     * gets a pager, and any other type is shown as one image.
     */
    private fun loadPost(view: View) {
        when (postModel?.post?.type) {
            "GraphVideo", "GraphStoryVideo" -> {
                // exists is null when the path is null; only true shows the player, so both null
                // and false lead to the toast.
                val exists = postModel?.downloads?.get(0)?.sourcePath?.let(::fileExists)
                if (exists == true) {
                    val playerView = view.findViewById<PlayerView>(R.id.playerView)
                    preparePlayer(playerView, postModel?.downloads?.get(0)?.sourcePath)
                    playerView?.visibility = View.VISIBLE
                } else {
                    Toast.makeText(context, getString(R.string.download_item_deleted), Toast.LENGTH_SHORT).show()
                }
            }
            "GraphSidecar" -> {
                // Starts the counter on the first page, e.g. "1/4" for four downloads.
                view.findViewById<AppCompatTextView>(ViewIds.txt_pager_count)?.text = "1/${postModel?.downloads?.size}"
                view.findViewById<ViewPager>(ViewIds.viewpager)?.adapter =
                    object : androidx.fragment.app.FragmentStatePagerAdapter(childFragmentManager, -2) {
                        // With no post or no downloads the pager has zero pages.
                        override fun getCount() = postModel?.downloads?.size ?: 0
                        override fun getItem(position: Int): Fragment {
                            // The adapter calls this lazily as pages come near the screen; each
                            // built fragment is recorded under its index so onPageSelected can
                            // reach it.
                            val downloadPreviewFragment = DownloadPreviewFragment.newInstance(postModel?.downloads?.get(position))
                            pagerFragments.put(position, downloadPreviewFragment)
                            if (shouldAutoPlay) {
                                downloadPreviewFragment.setAutoPlay(true)
                                shouldAutoPlay = false
                            }
                            return downloadPreviewFragment
                        }
                    }

                view.findViewById<ViewPager>(ViewIds.viewpager)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    override fun onPageSelected(position: Int) {
                        // Pauses the page being left, read from currentPosition before it is
                        // overwritten; only items typed exactly "GraphVideo" are paused.
                        if (postModel?.downloads?.get(currentPosition)?.type == "GraphVideo") {
                            val previewFragment = pagerFragments[currentPosition]
                            previewFragment?.onPause()
                        }
                        currentPosition = position
                        // The counter is one-based: selecting index 2 of 5 downloads shows "3/5".
                        view.findViewById<AppCompatTextView>(ViewIds.txt_pager_count)?.text = "${currentPosition+1}/${postModel?.downloads?.size}"

                        // Plays the selected page only if the adapter has already built its
                        // fragment.
                        if (pagerFragments.indexOfKey(position) >= 0) {
                            val previewFragment = pagerFragments[position]
                            previewFragment?.playDownload()
                        }
                    }
                    override fun onPageScrollStateChanged(position: Int) {}
                })
                view.findViewById<ViewPager>(ViewIds.viewpager)?.visibility = View.VISIBLE
            }
            else -> {
                // Every other type loads the first download's file into the image view.
                val exists = postModel?.downloads?.get(0)?.sourcePath?.let(::fileExists)
                if (exists == true) {
                    val detailImageView = view.findViewById<ImageView>(R.id.imgview)
                    detailImageView?.let { ImageLoader.loadImage(it, postModel?.downloads?.get(0)?.sourcePath) }
                    detailImageView?.visibility = View.VISIBLE
                } else {
                    Toast.makeText(context, getString(R.string.download_item_deleted), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The copy buttons belong to posts with a caption; a saved profile photo (postId "0") has
        // none, as in the list's menu.
        if (postModel?.post?.postId != "0") {
            view.findViewById<ImageView>(ViewIds.btn_copy_text)?.visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.btn_copy_hastag)?.visibility = View.VISIBLE
        }

        // Each download's fetch request goes through getFetcher(), then the thumbnail's, then
        // the database rows are deleted. Going back waits on the main thread until all of these
        // finish.
        view.findViewById<ImageView>(ViewIds.btn_delete)?.setOnClickListener {
            GlobalScope.launch {
                for (i in 0 until postModel?.downloads?.size!!) {
                    val fetchRequestId = postModel?.downloads?.get(i)?.fetchRequestId
                    getFetcher()?.delete(fetchRequestId!!)
                }
                val fetchRequestId = postModel?.post?.thumbnailFetchId
                getFetcher()?.delete(fetchRequestId!!)

                // The database rows are removed only after the fetch deletions above have been
                // issued, all on the coroutine's background thread, with the download rows before
                // their post row.
                AppServices.db.downloadDao().deleteAllDownloads(postModel!!.downloads)
                AppServices.db.downloadDao().deleteDownloadedPost(postModel!!.post)

                // The back press must run on the main thread, hence the switch from the background
                // dispatcher.
                withContext(Dispatchers.Main) {
                    activity?.onBackPressed()
                }
            }
        }

        // Picks the first download, or for a paged post the one at currentPosition, and passes
        // true as the second argument to shareVideo or shareImage.
        view.findViewById<ImageView>(ViewIds.btn_repost)?.setOnClickListener {
            when (postModel?.post?.type) {
                "GraphVideo", "GraphStoryVideo" -> {
                    val sourcePath = postModel?.downloads?.get(0)?.sourcePath?.let { Uri.parse(it) }
                    (activity as BaseActivity).shareVideo(sourcePath, true, postModel?.post?.text)
                }
                "GraphSidecar" -> {
                    // In a paged post only an item typed exactly "GraphVideo" goes out as video;
                    // any other type is sent as an image.
                    when (postModel?.downloads?.get(currentPosition)?.type) {
                        "GraphVideo" -> {
                            val sourcePath = postModel?.downloads?.get(currentPosition)?.sourcePath?.let { Uri.parse(it) }
                            (activity as BaseActivity).shareVideo(sourcePath, true, postModel?.post?.text)
                        }
                        else -> {
                            val sourcePath = postModel?.downloads?.get(currentPosition)?.sourcePath?.let { Uri.parse(it) }
                            (activity as BaseActivity).shareImage(sourcePath, true,  postModel?.post?.text)
                        }
                    }
                }
                else -> {
                    val sourcePath = postModel?.downloads?.get(0)?.sourcePath?.let { Uri.parse(it) }
                    (activity as BaseActivity).shareImage(sourcePath, true, postModel?.post?.text)
                }
            }
        }

        // Chooses the file as repost does and passes false as the second argument.
        view.findViewById<ImageView>(ViewIds.btn_share)?.setOnClickListener {
            when (postModel?.post?.type) {
                "GraphVideo", "GraphStoryVideo" -> {
                    val sourcePath = postModel?.downloads?.get(0)?.sourcePath?.let { Uri.parse(it) }
                    (activity as BaseActivity).shareVideo(sourcePath, false, postModel?.post?.text)
                }
                "GraphSidecar" -> {
                    when {
                        // Unlike repost, any item type containing "Video" is sent as video here.
                        postModel?.downloads?.get(currentPosition)?.type?.contains("Video")!! -> {
                            val sourcePath = postModel?.downloads?.get(currentPosition)?.sourcePath?.let { Uri.parse(it) }
                            (activity as BaseActivity).shareVideo(sourcePath, false, postModel?.post?.text)
                        }
                        else -> {
                            val sourcePath = postModel?.downloads?.get(currentPosition)?.sourcePath?.let { Uri.parse(it) }
                            (activity as BaseActivity).shareImage(sourcePath, false,  postModel?.post?.text)
                        }
                    }
                }
                else -> {
                    val sourcePath = postModel?.downloads?.get(0)?.sourcePath?.let { Uri.parse(it) }
                    (activity as BaseActivity).shareImage(sourcePath, false, postModel?.post?.text)
                }
            }
        }

        view.findViewById<ImageView>(ViewIds.btn_open_insta)?.setOnClickListener {
            val userName = postModel?.post?.username
            if (userName != "") {
                openInstagramProfile(userName)
            }
        }

        // Copies the whole caption as plain text; any exception, such as the cast of a null
        // context, is swallowed and no toast is shown.
        view.findViewById<ImageView>(ViewIds.btn_copy_text)?.setOnClickListener {
            try {
                val postText = postModel?.post?.text
                val clipBoard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("insta-downloader", postText)
                clipBoard.setPrimaryClip(clip)
                Toast.makeText(context,  getString(R.string.copy_clipboard_message), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {

            }
        }

        view.findViewById<ImageView>(ViewIds.btn_copy_hastag)?.setOnClickListener {
            try {
                // A null caption throws here and the catch ends the handler with no toast.
                val postText = postModel?.post?.text!!
                val matchList = ArrayList<String>()
                // Collects each '#' followed by letters, marks, digits or '_' of any script, so
                // "Nice #sun #café!" yields "#sun #café".
                val regex = Pattern.compile("(#[\\p{L}\\p{M}\\p{N}_]+)")
                val regexMatcher = regex.matcher(postText)
                while (regexMatcher.find()) {
                    regexMatcher.group(1)?.let { it1 -> matchList.add(it1) }
                }
                // Matches keep their order and duplicates and are joined by single spaces.
                val hastagStr = matchList.joinToString(" ")

                val clipBoard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("insta-downloader", hastagStr)
                clipBoard.setPrimaryClip(clip)
                Toast.makeText(context,  getString(R.string.copy_clipboard_message), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Does nothing when no video was ever prepared.
     */
    private fun releasePlayer() {
        player?.release()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_download_file_detail, container, false)
        // getInt falls back to 0 when the key is absent; with no arguments bundle at all, nothing
        // is observed and the views stay hidden.
        val downloadedPostId = arguments?.getInt("downloadedPostId",0)
        downloadedPostId?.let {
            // The observer is bound to this fragment's view and is removed with it.
            viewModel.getDownloadedPost(it).observe(viewLifecycleOwner, Observer { postWithDownloadModel ->
                postModel = postWithDownloadModel
                // Each emission rebuilds the screen from the fresh row, using the view inflated
                // above.
                loadPost(view)
            })
        }
        return view
    }

    /**
     * The player is released here and before a new one is built. Pause, stop and resume only
     * switch it, through the same call with false or true.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        player?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback on every resume, even for a video the user had paused.
        player?.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        player?.playWhenReady = false
    }

    /**
     * Nothing on this screen is redone when the connection returns.
     */
    override fun onConnectionRestored() {

    }
}
