/*
 * Shows one feed post full screen. onCreate gets a FeedNodeModel from a view-model query keyed by
 * shortcode, or from the intent, and populatePost then picks one of three views by the post's
 * __typename: a zoomable image, an ExoPlayer view started once the thumbnail has loaded, or a
 * pager of FeedMediaFragment pages for sidecar posts. populatePost also wires the buttons for
 * download, share, repost, copying the caption or its hashtags, and showing the caption. Below API
 * 29, storage actions first run a runtime permission check, and onRequestPermissionsResult resumes
 * the waiting action by its request code. The lifecycle callbacks toggle playback and release the
 * player on destroy.
 */
package com.veltanex.profile.view.activities

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.veltanex.profile.R
import com.veltanex.profile.utils.ImageLoader
import com.veltanex.profile.view.fragments.CaptionBottomSheet
import com.veltanex.profile.view.fragments.FeedMediaFragment
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.yazilimekibi.instalib.models.FeedNodeModel
import java.util.regex.Pattern

class PostViewActivity : BaseActivity() {

    /**
     * Null until it is assigned in onCreate; in the post and igtv cases that happens only when the
     * view-model observer fires.
     */
    private var postModel: FeedNodeModel? = null
    /**
     * "post" and "igtv" load the model by shortcode; any other value, null included, reads a
     * serialized model from the "postData" extra.
     */
    private var postType: String? = null
    private var postShortcode: String? = null

    /**
     * Created only by initPlayer for video posts and null otherwise, so the lifecycle calls made
     * through ?. do nothing for images and sidecars.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    /**
     * Builds a new player, wraps sourceUrl in a progressive media source loaded through the
     * default data source factory, prepares it without resetting position or state, and binds it
     * to playerView.
     */
    private fun initPlayer(playerView: PlayerView, sourceUrl: String?) {
        player = SimpleExoPlayer.Builder(this).build()

        // Produces DataSource instances through which media data is loaded.
        mediaDataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, "mediaPlayerSample")
        )

        // This is the MediaSource representing the media to be played.
        val videoSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory)
            .createMediaSource(Uri.parse(sourceUrl))

        // Prepare the player with the source.
        player?.prepare(videoSource, false, false)
        // Playback starts once enough is buffered; onPause and onStop clear this flag and onResume
        // sets it again.
        player?.playWhenReady = true

        // A transparent shutter keeps the view from covering what lies behind it before the first
        // frame renders.
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.player = player
        playerView.requestFocus()
    }

    /**
     * Called only from onDestroy; it has no effect when no video was shown.
     */
    private fun releasePlayer() {
        player?.release()
    }

    /**
     * Index of the selected sidecar page. It starts at 0 and is updated in onPageSelected, and
     * sharePost receives it so that share and repost act on the visible item.
     */
    var currentPosition = 0
    /**
     * Fragments keyed by page position as the adapter creates them, so onPageSelected can pause
     * the page being left and play the one arriving; recreating a position overwrites its entry.
     */
    var pageFragments = SparseArray<FeedMediaFragment>()

    /**
     * Stays true only until the adapter builds its first fragment, so only that page autoplays;
     * later pages start through playFeed in onPageSelected.
     */
    var shouldAutoPlay = true

    /**
     * Runs once per model delivery and shows exactly one of img_post, playerView and viewpager per
     * known type; a typename not listed leaves the layout's visibility unchanged, but the buttons
     * are still wired.
     */
    private fun populatePost() {

        when(postModel?.__typename){
            "GraphStoryImage","GraphImage" ->{
                val imgPost = findViewById<PhotoView>(R.id.img_post)
                ImageLoader.loadImage(imgPost,postModel?.sourceUrl)

                imgPost.visibility = View.VISIBLE
                val playerView = findViewById<PlayerView>(R.id.playerView)
                playerView.visibility = View.GONE
                val viewpager = findViewById<ViewPager>(R.id.viewpager)
                viewpager.visibility = View.GONE
            }
            "GraphVideo", "GraphStoryVideo"->{
                // The thumbnail load serves only as a trigger: the drawable is never displayed,
                // and the player is built in onResourceReady, so a failed thumbnail load means no
                // playback.
                Glide.with(this)
                    .load(postModel?.thumbnailUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onLoadCleared(placeholder: Drawable?) {

                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable>?
                        ) {
                            val playerView = findViewById<PlayerView>(R.id.playerView)
                            initPlayer(playerView, postModel?.sourceUrl)
                        }

                    })

                val imgPost = findViewById<ImageView>(R.id.img_post)
                imgPost.visibility = View.GONE
                val playerView = findViewById<PlayerView>(R.id.playerView)
                playerView.visibility = View.VISIBLE
                val viewpager = findViewById<ViewPager>(R.id.viewpager)
                viewpager.visibility = View.GONE
            }

            "GraphSidecar"->{
                // The counter starts at the first item, e.g. a sidecar with 3 children shows
                // "1/3".
                findViewById<AppCompatTextView>(R.id.txt_pager_count).text = StringBuilder().append("1/").append(postModel?.feedNodeModel?.size).toString()
                val viewpager = findViewById<ViewPager>(R.id.viewpager)
                viewpager.adapter = object :FragmentStatePagerAdapter(supportFragmentManager , -2){
                    override fun getCount(): Int {
                        // A sidecar needs a non-null child list; without one the pager's count
                        // lookup throws.
                        return postModel?.feedNodeModel?.size?:throw NullPointerException()
                    }

                    override fun getItem(position: Int): Fragment {
                        val feedNodeModel = postModel?.feedNodeModel?.get(position)

                        val fragment = FeedMediaFragment.newInstance(feedNodeModel)
                        // Recorded so that page changes can reach this fragment later.
                        pageFragments.put(position,fragment)
                        if(shouldAutoPlay){
                            fragment.setAutoPlay(true)
                            shouldAutoPlay = false
                        }

                        return fragment


                    }

                }
                viewpager.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
                    override fun onPageScrollStateChanged(state: Int) {

                    }

                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {

                    }

                    override fun onPageSelected(position: Int) {
                        // currentPosition still holds the previous page here, so this pauses the
                        // page being left; only children typed "GraphVideo" are paused.
                        val currentType = postModel?.feedNodeModel?.get(currentPosition)?.__typename
                        if(currentType=="GraphVideo"){
                            pageFragments.get(currentPosition)?.onPause()
                        }

                        currentPosition = position
                        // Shown 1-based, e.g. selecting position 1 of 3 children shows "2/3".
                        findViewById<AppCompatTextView>(R.id.txt_pager_count).text = StringBuilder().append(currentPosition+1).append('/').append(postModel?.feedNodeModel?.size).toString()
                        // The adapter may not have built this page yet; in that case it is not
                        // started here and can autoplay only through shouldAutoPlay.
                        if(pageFragments.indexOfKey(position)>=0) {
                            pageFragments.get(position)?.playFeed()
                        }
                    }

                })

                viewpager.visibility = View.VISIBLE
                findViewById<PhotoView>(R.id.img_post).visibility = View.GONE
                findViewById<PlayerView>(R.id.playerView).visibility = View.GONE

            }


        }

        // The download runs only when checkDownloadExists reports that no file exists for the
        // source URL; otherwise a warning toast is shown.
        findViewById<ImageView>(R.id.img_tool_download).setOnClickListener {
            checkDownloadExists(postModel?.sourceUrl){caseFileExists->
                if(!caseFileExists){
                    downloadPost()
                }else{
                    Toast.makeText(this,getString(R.string.file_already_downloaded_warning),Toast.LENGTH_SHORT).show()

                }

            }
        }


        // Repost is sharePost with the flag set to true, applied to the current pager position.
        findViewById<ImageView>(R.id.nav_repost).setOnClickListener {
            // If permission has to be requested, this click does nothing. A grant then reposts.
            val hasStoragePermission = checkStoragePermission(repostRequestCode)
            if(hasStoragePermission){
                sharePost(postModel,true,currentPosition,findViewById(R.id.container))

            }

        }

        findViewById<ImageView>(R.id.nav_share).setOnClickListener {

                // Uses its own request code so that a grant resumes a share rather than a repost
                // or a download.
                val hasStoragePermission = checkStoragePermission(shareRequestCode)
                if(hasStoragePermission){
                    sharePost(postModel,false,currentPosition,findViewById(R.id.container))

                }

        }

        findViewById<ImageView>(R.id.nav_menu).setOnClickListener {

            // nav_menu closes this screen rather than opening a menu.
            finish()
        }

        findViewById<ImageView>(R.id.btn_copy_text).setOnClickListener {

            // Any failure is swallowed with no message.
            try {
                val content = postModel?.text

                val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText("insta-downloader", content)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this,getString(R.string.copy_clipboard_message),Toast.LENGTH_LONG).show()

            }catch (e :Exception){

            }

        }


        findViewById<ImageView>(R.id.btn_copy_hastag).setOnClickListener {

            try {
                // With no caption this throws straight into the catch below, so nothing is copied
                // and no toast appears.
                val content = postModel?.text?:throw NullPointerException()
                val arrayList = ArrayList<String>()
                // Matches "#" followed by letters, combining marks, digits or underscores, e.g.
                // "Nice day #sun #café_2!" yields "#sun" and "#café_2".
                val patter = Pattern.compile("(#[\\p{L}\\p{M}\\p{N}_]+)")
                val matcher = patter.matcher(content)
                while (matcher.find()){
                    matcher.group(1)?.let { it1 -> arrayList.add(it1) }
                }

                // Tags are joined by single spaces; a caption without tags copies an empty string
                // and still shows the toast.
                val data = arrayList.joinToString(" ")

                val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText("insta-downloader", data)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this,getString(R.string.copy_clipboard_message),Toast.LENGTH_LONG).show()

            }catch (e :Exception){

            }

        }


        findViewById<ImageView>(R.id.btn_info).setOnClickListener {
            // A missing caption opens the sheet with empty text.
            val postText = postModel?.text ?: ""
            CaptionBottomSheet.CaptionSheetFactory.create(postText).show(supportFragmentManager,"caption")
        }


    }

    /**
     * Above P the download runs directly. From M through P, a missing storage permission is
     * requested under permissionRequestCode and the download resumes in
     * onRequestPermissionsResult. Below M the permission is granted at install time.
     */
    private fun downloadPost() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            downloadFile(postModel,findViewById(R.id.container))
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        permissionRequestCode
                    )
                } else {
                    downloadFile(postModel,findViewById(R.id.container))
                }
            } else {
                downloadFile(postModel,findViewById(R.id.container))
            }

        }
    }



    /**
     * Uses the same API thresholds as downloadPost. Returns false right after starting a
     * permission request under requestCode, before the user answers.
     */
    private fun checkStoragePermission(requestCode: Int): Boolean {
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            return true
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    requestCode
                )

                // The caller must not proceed; the action resumes in onRequestPermissionsResult
                // under requestCode if the user grants.
                return false
            } else {
                return true
            }
        } else {
            // Below M the storage permission is granted at install time.
            return true
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_view)
        postType = intent.getStringExtra("postType")

        when(postType){
            "post"->{
                postShortcode = intent.getStringExtra("postShortcode")
                // Every emission replaces postModel and runs populatePost again.
                getViewModel().postDetail(postShortcode).observe(this, Observer {
                    postModel = it
                    populatePost()
                })


            }
            "igtv"->{
                postShortcode = intent.getStringExtra("postShortcode")
                // The igtv result is copied field by field into a FeedNodeModel so populatePost
                // can treat it like any post; only the listed fields are copied and the child list
                // is left unset.
                getViewModel().igtvDetail(postShortcode).observe(this, Observer {
                    val model = FeedNodeModel()
                    model.sourceUrl = it?.sourceUrl
                    model.shortcode = it?.shortcode
                    model.__typename = it?.__typename
                    model.commentCount = it?.commentCount
                    model.id = it?.id
                    model.isVideo = it?.isVideo
                    model.text = it?.text
                    model.thumbnailUrl = it?.thumbnailUrl
                    model.timestamp = it?.timestamp
                    model.userId = it?.userId
                    model.userName = it?.userName
                    model.userProfilePicture = it?.userProfilePicture
                    model.fullName = it?.fullName

                    postModel = model


                    populatePost()

                })
            }
            else->{
                // Any other postType requires a serialized FeedNodeModel under "postData"; without
                // one this cast throws.
                postModel = intent.getSerializableExtra("postData") as FeedNodeModel

                populatePost()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player's decoders and buffers once the screen is gone.
        releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        // Pauses without releasing, so onResume can continue from the same position.
        player?.playWhenReady = false
    }

    /**
     * Link the storage requests sent by downloadPost and by the share and repost buttons to the
     * result handler below.
     */
    private val permissionRequestCode = 100
    private val shareRequestCode = 101
    private val repostRequestCode = 102
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first result is read because each request asks for the single storage
        // permission.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadFile(postModel,findViewById(R.id.container))
        } else if ((requestCode == shareRequestCode || requestCode == repostRequestCode) && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The request code alone decides the share mode: repostRequestCode passes true and
            // shareRequestCode passes false.
            sharePost(postModel,requestCode == repostRequestCode,currentPosition,findViewById(R.id.container))
        } else {
            // Reached on denial, on an empty result array from an interrupted request, and for any
            // other request code.
            Toast.makeText(
                this,
                getString(R.string.permission_denied_warning),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes the video paused in onPause; without a player this does nothing.
        player?.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        // Also pauses here, so playback stays stopped while the screen is hidden.
        player?.playWhenReady = false
    }
}
