/*
 * Shows a user's stories one item at a time. onCreate reads the userId extra and observes the view
 * model's story list. It wraps each item in a MomentzView with an inflated image or video layout
 * and a duration, then hands the list to StoryPlayback. StoryPlayback drives the sequence and
 * calls back onItemShown for each view and onClose at the end. onItemShown loads images directly
 * but builds a fresh ExoPlayer for each video, pausing playback until the player is ready and the
 * real duration is known; lifecycle callbacks pause, resume and release.
 */
package com.veltanex.profile.view.activities

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.chrisbanes.photoview.PhotoView
import com.veltanex.profile.R
import com.veltanex.profile.story.callback.MomentzView
import com.veltanex.profile.story.callback.StoryItemListener
import com.veltanex.profile.story.callback.StoryPlayback
import com.veltanex.profile.utils.ImageLoader
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.yazilimekibi.instalib.models.StoryItemModel

class StoryViewActivity : BaseActivity(), StoryItemListener {

    /**
     * This holds the loaded stories. onItemShown looks items up by the position StoryPlayback
     * reports.
     */
    private var items: List<StoryItemModel>? = null
    /**
     * Set only once the story list yields at least one view; until then the lifecycle calls below
     * do nothing with it.
     */
    private var currentStory: StoryPlayback? = null
    /**
     * Holds the player for the video item on screen; it is released whenever another item is shown
     * and in onStop.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    override fun onClose() {
        finish()
    }

    /**
     * Builds a player for one video URL and binds it to the given PlayerView. Once the media is
     * ready, it reports the media's length to storyPlayback for the item at currentViewPosition.
     */
    private fun preparePlayer(
        simpleExoPlayerView: PlayerView,
        videoUrl: String?,
        storyPlayback: StoryPlayback,
        currentViewPosition: Int
    ) {
        // A new player is built on every video item. onItemShown releases the previous one before
        // calling here.
        player = SimpleExoPlayer.Builder(this).build();
        val userAgent = Util.getUserAgent(this, "mediaPlayerSample")
        mediaDataSourceFactory = DefaultDataSourceFactory(this, userAgent)
        // Of these overrides, only onPlayerStateChanged adds behaviour; the rest pass straight
        // through to the default implementations.
        player?.addListener(object : Player.EventListener {
            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                super.onTracksChanged(trackGroups, trackSelections)
            }

            @Deprecated("Deprecated in Java")
            override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
                super.onTimelineChanged(timeline, manifest, reason)
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
                super.onRepeatModeChanged(repeatMode)
            }

            override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
                super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                super.onTimelineChanged(timeline, reason)
            }

            override fun onPositionDiscontinuity(reason: Int) {
                super.onPositionDiscontinuity(reason)
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                if (playbackState == Player.STATE_READY) {
                    // The duration in milliseconds is divided as a Long before becoming a Double,
                    // so 12,345 ms gives 12 and then 12.0 seconds. The value 10.0 is used only if
                    // player is null by then.
                    storyPlayback.updateDuration(currentViewPosition, player?.let { it.duration / 1000 * 1.0 } ?: 10.0)
                    // Resuming here ends the pause that onItemShown set before the player was
                    // built, so the progress timer starts only once the media has loaded.
                    storyPlayback.resume()
                }

            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                super.onShuffleModeEnabledChanged(shuffleModeEnabled)
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
            }

            override fun onLoadingChanged(isLoading: Boolean) {
                super.onLoadingChanged(isLoading)
            }

            override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {
                super.onPlaybackParametersChanged(parameters)
            }

            override fun onSeekProcessed() {
                super.onSeekProcessed()
            }

        })

        val videoSource =
            ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(videoUrl))
        // Passing false for both flags keeps the player's position and state instead of resetting
        // them before this source loads.
        player?.prepare(videoSource, false, false)

        // Playback controls are hidden and the shutter is made transparent, so the video shows
        // with no player controls over the story layout.
        simpleExoPlayerView.setUseController(false)
        simpleExoPlayerView.setShutterBackgroundColor(Color.TRANSPARENT)
        simpleExoPlayerView.player = player

        simpleExoPlayerView.requestFocus()


    }

    /**
     * StoryPlayback calls this for each item it displays, and the view type inflated in onCreate
     * decides between video and image. Any running player is stopped and released first, so audio
     * from the previous item does not keep playing.
     */
    override fun onItemShown(view: View, storyPlayback: StoryPlayback, currentViewPosition: Int) {

        if (view is PlayerView) {
            player?.playWhenReady = false
            player?.release();
            // The story is held on this item until onPlayerStateChanged reports STATE_READY and
            // resumes it.
            storyPlayback.pause(true)
            // The last entry of video_versions is used; a null or empty list gives a null URL.
            preparePlayer(
                view,
                items?.get(currentViewPosition)?.video_versions?.lastOrNull()?.url,
                storyPlayback,
                currentViewPosition
            )
        } else {
            player?.playWhenReady = false
            player?.release();
            (view as PhotoView).apply {
                // Images use the first candidate of image_versions2; a missing list passes null to
                // ImageLoader.
                ImageLoader.loadImage(this,
                    items?.get(currentViewPosition)?.image_versions2?.candidates
                        ?.firstOrNull()?.url
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_story_view)

        // A missing extra yields 0, and only positive ids load stories, so without a valid id the
        // screen stays empty.
        val userId=intent.getLongExtra("userId",0L)
        if (userId>0) {
            // Each emission replaces items and, if the result is non-empty, builds and starts a
            // new StoryPlayback over the fresh views.
            getViewModel().userStories(userId).observe(this) {
                it?.let {
                    items = it.items

                    val views = ArrayList<MomentzView>()
                    it.items?.forEach { item ->
                        when (item.media_type) {
                            // Media type 1 is shown as an image for a fixed 8.0; every other type
                            // is treated as video.
                            1 -> {
                                views.add(
                                    MomentzView(
                                        LayoutInflater.from(this)
                                            .inflate(R.layout.custom_story_image_view, null),
                                        8.0,
                                        item
                                    )
                                )
                            }
                            else -> {
                                val view = LayoutInflater.from(this)
                                    .inflate(R.layout.custom_story_video_view, null)
                                // Videos start with video_duration, or 8.0 if it is missing, until
                                // the player reports the real length.
                                views.add(
                                    MomentzView(
                                        view,
                                        item.video_duration ?: 8.0,
                                        item
                                    )
                                )
                            }
                        }

                    }

                    if (views.size > 0) {
                        currentStory =
                            StoryPlayback(
                                this,
                                views.toList(),
                                findViewById<ConstraintLayout>(R.id.container),
                                this
                            )
                        currentStory?.start()
                    }

                }
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // Pausing here keeps the story timer from advancing while the activity is not in the
        // foreground.
        currentStory?.pause(false)

    }

    override fun onResume() {
        super.onResume()
        currentStory?.resume()
    }

    override fun onStop() {
        super.onStop()
        // Releasing here frees the player's resources once the screen is no longer visible.
        player?.release()
    }
}
