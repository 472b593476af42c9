/*
 * Shows one downloaded item either as an image in a PhotoView or as a video in an ExoPlayer
 * PlayerView, chosen by comparing the entity's type string. The entity and the autoPlay flag live
 * in the fragment arguments. onCreateView only switches which view is visible and loads images;
 * video playback starts later, when the host calls playDownload or in onResume when autoPlay is
 * set. Each start builds a fresh player through preparePlayer, and onPause, onStop and onDestroy
 * release it, so a paused fragment holds no player.
 */
package com.veltanex.profile.view.fragments

import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf

import com.github.chrisbanes.photoview.PhotoView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.models.DownloadEntity
import com.veltanex.profile.utils.ImageLoader
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.SimpleExoPlayer

import java.io.File

class DownloadPreviewFragment : BaseFragment() {

    /**
     * Null whenever nothing is playing; releasePlayer resets it, so the repeated release calls
     * from several lifecycle callbacks do nothing after the first.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    /**
     * Read from the arguments on every access rather than cached, so it follows whatever Bundle
     * setDownloadEntity last stored; a missing key gives null.
     */
    private val downloadEntity get() = arguments?.getSerializable("downloadEntity") as DownloadEntity?
    private val autoPlay get() = arguments?.getBoolean("autoPlay") == true

    companion object {
        /**
         * A null entity still yields a fragment, and its layout then stays exactly as inflated
         * because neither type branch in onCreateView matches.
         */
        fun newInstance(selectedDownloadEntity: DownloadEntity?): DownloadPreviewFragment {

            val fragment = DownloadPreviewFragment()
            fragment.setDownloadEntity(selectedDownloadEntity)

            return fragment
        }
    }

    /**
     * Above API level P the path is a content uri and is not checked, as in
     * DownloadFileDetailFragment.
     */
    private fun fileExists(path: String): Boolean {
        // For example, on API 28 a path to a deleted file returns false, while on API 29 and up
        // any path returns true.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P || File(path).exists()
    }

    /**
     * Every call releases the player built before and builds a new one.
     */
    private fun preparePlayer(videoView: PlayerView?, path: String?) {

        // Releasing first means a second playDownload or onResume call does not leave the earlier
        // player running with no reference to release it later.
        releasePlayer()
        player = SimpleExoPlayer.Builder(requireContext()).build()
        mediaDataSourceFactory = DefaultDataSourceFactory(requireContext(), Util.getUserAgent(requireContext(), "mediaPlayerSample"))
        val videoSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(path))

        player?.apply {
            // The two false flags keep the player's position and state rather than resetting them;
            // with playWhenReady set, playback begins as soon as the source is ready.
            prepare(videoSource, false, false)
            playWhenReady = true
        }

        videoView?.apply {
            setShutterBackgroundColor(Color.TRANSPARENT)
            // The qualified this is needed because inside apply a bare player would refer to
            // PlayerView's own player property.
            setPlayer(this@DownloadPreviewFragment.player)

            requestFocus()
        }
    }

    private fun releasePlayer() {

        player?.release()
        player = null
    }

    fun playDownload() {
        // If the fragment has no view yet, playerView is null and the player is still built and
        // started, just not attached to any view.
        val playerView = view?.findViewById<PlayerView>(ViewIds.playerView)
        preparePlayer(playerView, downloadEntity?.sourcePath)
    }

    fun setDownloadEntity(downloadEntity: DownloadEntity?) {
        // Replaces the whole Bundle, which drops any autoPlay flag stored earlier, so setAutoPlay
        // has to be called after this.
        arguments = bundleOf("downloadEntity" to downloadEntity)
    }

    fun setAutoPlay(autoPlay: Boolean) {
        // requireArguments throws IllegalStateException when no Bundle exists yet, so
        // setDownloadEntity must have run first.
        requireArguments().putBoolean("autoPlay", autoPlay)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_sidecar_pager, container, false)

        when (downloadEntity?.type) {

            "GraphVideo" -> {

                // For a video only the visibility changes here; the player is built later in
                // onResume or playDownload. A missing file shows a short toast and leaves the
                // layout unchanged.
                if (downloadEntity?.sourcePath?.let { fileExists(it) } == true) {
                    view?.findViewById<PhotoView>(ViewIds.img_post)?.visibility = View.GONE
                    view?.findViewById<PlayerView>(ViewIds.playerView)?.visibility = View.VISIBLE
                } else
                    Toast.makeText(context, this@DownloadPreviewFragment.getString(R.string.download_item_deleted), Toast.LENGTH_SHORT).show()
            }
            "GraphImage" -> {

                if (downloadEntity?.sourcePath?.let { fileExists(it) } == true) {

                    view?.findViewById<PhotoView>(ViewIds.img_post)?.let { ImageLoader.loadImage(it, downloadEntity?.sourcePath) }

                    view?.findViewById<PhotoView>(ViewIds.img_post)?.visibility = View.VISIBLE
                    view?.findViewById<PlayerView>(ViewIds.playerView)?.visibility = View.GONE
                } else
                    Toast.makeText(context, this@DownloadPreviewFragment.getString(R.string.download_item_deleted), Toast.LENGTH_SHORT).show()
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
        releasePlayer();
    }

    override fun onResume() {
        super.onResume()

        // Only videos auto-play; because onPause already released the previous player, every
        // resume builds a new one that starts from the beginning of the source.
        if (autoPlay) {
            when (downloadEntity?.type) {
                "GraphVideo" -> {
                    val playerView = view?.findViewById<PlayerView>(ViewIds.playerView)
                    preparePlayer(playerView, downloadEntity?.sourcePath)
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
