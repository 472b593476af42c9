package com.veltanex.profile.view.fragments

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.github.chrisbanes.photoview.PhotoView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.utils.load
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.SimpleExoPlayer
import com.yazilimekibi.instalib.models.FeedNodeModel

/**
 * Shows one feed node's media from its sourceUrl. Unlike DownloadPreviewFragment, it does not
 * check that a file exists first.
 */
class FeedMediaFragment : BaseFragment() {

    private var player: SimpleExoPlayer? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    private var feedNode: FeedNodeModel? = null
    private var autoPlay = false

    companion object {
        fun newInstance(selectedFeedModel: FeedNodeModel?): FeedMediaFragment {

            val fragment = FeedMediaFragment()
            fragment.setFeedNode(selectedFeedModel)

            return fragment
        }
    }

    private fun preparePlayer(videoView: PlayerView?, path: String?) {

        player = SimpleExoPlayer.Builder(requireContext()).build()
        mediaDataSourceFactory = DefaultDataSourceFactory(
            requireContext(),
            Util.getUserAgent(requireContext(), "mediaPlayerSample")
        )
        val videoSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(path))

        player?.prepare(videoSource, false, false)
        player?.playWhenReady = true
        videoView?.setShutterBackgroundColor(Color.TRANSPARENT)
        videoView?.player = player
        videoView?.requestFocus()
    }

    private fun releasePlayer() {

        player?.release()
        player = null
    }

    /**
     * Starts playback manually when autoPlay is false. It returns a null playerView if the view is
     * not created yet.
     */
    fun playFeed() {
        val playerView = view?.findViewById<PlayerView>(ViewIds.playerView)
        preparePlayer(playerView, feedNode?.sourceUrl)
    }

    fun setFeedNode(feedNode: FeedNodeModel?) {
        this.feedNode = feedNode
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_sidecar_pager, container, false)

        // Only GraphVideo and GraphImage are handled. Any other typename keeps the layout's
        // default visibilities.
        when (feedNode?.__typename) {

            "GraphVideo" -> {

                view?.findViewById<PhotoView>(ViewIds.img_post)?.visibility = View.GONE
                // Only the views are switched here. Video playback waits for onResume with
                // autoPlay, or for playFeed.
                view?.findViewById<PlayerView>(ViewIds.playerView)?.visibility = View.VISIBLE
            }
            "GraphImage" -> {

                view?.findViewById<PhotoView>(ViewIds.img_post)?.load(feedNode?.sourceUrl)
                view?.findViewById<PhotoView>(ViewIds.img_post)?.visibility = View.VISIBLE
                view?.findViewById<PlayerView>(ViewIds.playerView)?.visibility = View.GONE
            }
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, which rebuilds the player, so a paused page holds no player.
        releasePlayer();
    }

    override fun onResume() {
        super.onResume()

        // Autoplay applies only to videos. Images need no player.
        if (autoPlay) {
            when (feedNode?.__typename) {
                "GraphVideo" -> {

                    val playerView = view?.findViewById<PlayerView>(ViewIds.playerView)
                    preparePlayer(playerView, feedNode?.sourceUrl)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        releasePlayer();
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onConnectionRestored() {

    }
}
