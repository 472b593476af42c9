/*
 * Shows a friend's profile picture full screen in a dialog, with download, repost and share
 * buttons for it. onCreateView picks the image URL, displays it and wraps it in a FeedNodeModel of
 * type GraphImage, so the host activity can download or share it the same way it handles a feed
 * image. Every button casts activity to BaseActivity, so the dialog must be shown from such an
 * activity. A download first asks the activity whether the URL is already saved, then goes through
 * downloadImage, which may request storage permission and continue in onRequestPermissionsResult.
 */
package com.veltanex.profile.view.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.github.chrisbanes.photoview.PhotoView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.utils.ImageLoader
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.FriendModel

class ProfilePhotoDialogFragment: DialogFragment() {

    /**
     * Read from the arguments on each access, so it follows the Bundle setFriend stored and is
     * still there after the fragment is recreated.
     */
    private val friend get() = arguments?.getSerializable("friend") as FriendModel?
    private var feedNode: FeedNodeModel? = null
    /**
     * Compared in onRequestPermissionsResult to match the answer to this dialog's storage request.
     */
    private val PERMISSION_REQUEST_CODE = 100

    companion object {
        /**
         * The friend is passed through a setter, which keeps it in the fragment arguments.
         */
        fun newInstance(friend: FriendModel?): DialogFragment {

            return ProfilePhotoDialogFragment().apply {
                setFriend(friend)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate because the style must be set before the dialog itself is created.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        isCancelable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_show_profile_photo_dialog, container, false)
        var imgUrl: String? = null

        // The HD URL is used when present; otherwise the first listed version. An empty or null
        // list leaves imgUrl null.
        if (friend?.hd_profile_pic_url_info != null)
            imgUrl = friend?.hd_profile_pic_url_info?.url
        else
            imgUrl = friend?.hd_profile_pic_versions?.firstOrNull()?.url

        ImageLoader.loadImage(view.findViewById<PhotoView>(ViewIds.imgview), imgUrl)

        // Rebuilt on every onCreateView from the current friend, with a fixed id of "0"; sourceUrl
        // holds the URL chosen above, so a null imgUrl also gives a null sourceUrl.
        feedNode = FeedNodeModel()
        feedNode?.apply {
            this.__typename = "GraphImage"
            this.fullName = friend?.full_name
            this.id = "0"
            this.sourceUrl = imgUrl
            this.thumbnailUrl = friend?.profile_pic_url
            this.userId = friend?.pk
            this.userName = friend?.username
            this.userProfilePicture = friend?.profile_pic_url
        }

        // checkDownloadExists answers through a callback; only a false answer starts the download,
        // and a true one shows a short warning.
        view.findViewById<ImageView>(ViewIds.btn_download).setOnClickListener {
            (activity as BaseActivity).checkDownloadExists(feedNode?.sourceUrl) { exists: Boolean ->
                if (!exists) {
                    downloadImage()
                } else {
                    Toast.makeText(context, getString(R.string.file_already_downloaded_warning), Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The repost and share buttons pass the same node and position 0 and differ only in the
        // boolean: true from repost, false from share.
        view.findViewById<ImageView>(ViewIds.btn_repost).setOnClickListener { (activity as BaseActivity).sharePost(feedNode, true, 0, view) }
        view.findViewById<ImageView>(ViewIds.btn_share).setOnClickListener { (activity as BaseActivity).sharePost(feedNode, false, 0, view) }

        return view
    }

    fun setFriend(friend: FriendModel?) {
        // Replaces the whole arguments Bundle with one that holds only the friend.
        arguments = bundleOf("friend" to friend)
    }

    private fun downloadImage() {

        // On API 29 and up the download goes straight to the activity with no permission step. On
        // API 23 to 28 write permission is checked at runtime, and below 23 it was granted at
        // install time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            (activity as BaseActivity).downloadFile(feedNode, view)
        } else {
            //check storage permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //permission not granted; request it.
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
                } else {
                    (activity as BaseActivity).downloadFile(feedNode, view)
                }
            } else {
                (activity as BaseActivity).downloadFile(feedNode, view)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The download runs only for this request code with a first result of granted. A denial,
        // another request code, or an empty result, which Android returns when the request is
        // interrupted, shows the long warning instead.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            (activity as BaseActivity).downloadFile(feedNode, view)
        } else {
            Toast.makeText(context, getString(R.string.permission_denied_warning), Toast.LENGTH_LONG).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs every time the dialog starts, once its window exists, and sizes that window to fill
        // the screen in both directions.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
