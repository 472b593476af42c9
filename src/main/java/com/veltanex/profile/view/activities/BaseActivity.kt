/*
 * Open activity class that gathers shared screen behavior: queuing media downloads, sharing saved
 * files, switching or clearing the signed-in account, pacing ads and applying the chosen app
 * language. A download starts in downloadFile, which builds a thumbnail request in group 1 and
 * media requests in group 0, creates MediaStore entries on API 29 and up, hands every request to
 * downloadQueue and records the post and its files in the database. sharePost searches group 0
 * downloads by URL and either shares the saved file or queues the post and downloads it. The
 * callback attached in onCreate finishes that share from the pending list. The companion holds
 * state shared by all instances: the current user, premium and sync flags and the Firestore handle
 * set in onCreate.
 */
package com.veltanex.profile.view.activities

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.URLUtil
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.work.WorkManager

import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.adsmanager.InterstitialAdManager
import com.veltanex.profile.adsmanager.RewardedAdManager
import com.veltanex.profile.models.DownloadEntity
import com.veltanex.profile.models.DownloadedPostEntityModel
import com.veltanex.profile.utils.DownloadQueue
import com.veltanex.profile.utils.LocaleHelper
import com.veltanex.profile.viewmodel.MainViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.UserResponseModel

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.MutableExtras

import java.io.File
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fields outside the companion are per instance, so each activity gets its own view model
 * reference, download queue, ad counter and ad-in-progress flag.
 */
@Suppress("unused")
open class BaseActivity : AppCompatActivity(), RewardedAdManager.AdListener {

    /**
     * Filled in onCreate and read through getViewModel, which creates it lazily if onCreate has
     * not run yet.
     */
    private var viewModel: MainViewModel? = null
    /**
     * Created and attached in onCreate. Until then every download lookup and enqueue is skipped
     * through the safe calls.
     */
    var downloadQueue: DownloadQueue? = null
    /**
     * Counts calls to showAdThenRun since the last interstitial: 0 means none shown yet, and
     * values above 3 trigger the next one.
     */
    private var adShownCount = 0


    /**
     * Holds the view last passed to downloadFile, or null when none was given.
     */
    var downloadRequestView: View? = null

    private var preferences // preferences for selected language
            : SharedPreferences? = null
    /**
     * Language code read in attachBaseContext. "default" or null means the device language is
     * used, with a fall back to English.
     */
    private var appLanguage: String? = null

    /**
     * Reports through exist whether any download returned by the fetcher has the same URL as url, up
     * to the first "?". If downloadQueue or its fetcher is null, exist is never called.
     */
    fun checkDownloadExists(url: String?, exist: (Boolean) -> Unit) {
        // Only group 0 is searched, and downloadFile puts media there and thumbnails in group 1,
        // so a thumbnail URL never counts as downloaded.
        downloadQueue?.fetcher?.getDownloadsInGroup(
            0,
            object : Func<List<Download>> {
                override fun call(downloads: List<Download>) {
                    var exists = false
                    for (download in downloads) {
                        val downloadedUrl = download.url.split("?")[0]
                        // When url is null, requestedUrl is null and never equals downloadedUrl, so the result is
                        // false.
                        val requestedUrl = url?.split("?")?.get(0)
                        if (downloadedUrl == requestedUrl) {
                            exists = true
                        }
                    }
                    exist(exists)
                }
            }
        )
    }

    /**
     * Looks up a finished or queued media download by URL, ignoring the query string, and passes
     * whether one matched and which one. If several match, the last in the list wins, because each
     * match overwrites matchingDownload. If downloadQueue or its fetcher is null, callback never
     * runs.
     */
    private fun checkDownloaded(
        url: String?,
        callback: (Boolean, Download?) -> Unit
    ) {
        downloadQueue?.fetcher?.getDownloadsInGroup(
            0,
            object : Func<List<Download>> {
                override fun call(downloads: List<Download>) {
                    var exists = false
                    var matchingDownload: Download? = null
                    for (download in downloads) {
                        val downloadedUrl = download.url.split("?")[0]
                        val requestedUrl = url?.split("?")?.get(0)
                        if (downloadedUrl == requestedUrl) {
                            exists = true
                            matchingDownload = download
                        }
                    }
                    callback(exists, matchingDownload)
                }
            }
        )
    }

    /**
     * Packs the post's metadata into the request's extras under fixed keys. Null fields are left
     * out, so a null model yields only isMainFile. Both callers pass true for withCaption.
     */
    private fun buildExtras(
        model: FeedNodeModel?,
        withCaption: Boolean
    ): Extras {
        val extrasBuilder = MutableExtras()
        model?.thumbnailUrl?.let { extrasBuilder.putString("thumbnailPath", it) }
        model?.__typename?.let { extrasBuilder.putString("storyType", it) }
        model?.userId?.let { extrasBuilder.putLong("userPk", it) }
        model?.userName?.let { extrasBuilder.putString("username", it) }
        model?.fullName?.let { extrasBuilder.putString("full_name", it) }
        model?.id?.let { extrasBuilder.putString("pk", it) }
        extrasBuilder.putBoolean("isMainFile", withCaption)
        return extrasBuilder
    }

    /**
     * Picks a file name from the model's sourceUrl and falls back to a random UUID name with .mp4
     * for videos and .jpg otherwise. A sourceUrl whose path ends in abc.mp4 keeps the name
     * abc.mp4. Returns an empty string only if something outside the inner try throws, and the
     * caller then skips the file.
     */
    private fun fileNameFor(model: FeedNodeModel?): String {

        return try {
            val candidate =
                try {
                    URLUtil.guessFileName(model?.sourceUrl, null, null)
                } catch (_: Exception) {
                    ""
                }

            // URLUtil.guessFileName falls back to a name built on downloadfile when the URL gives
            // none, so such a result is treated like an empty one.
            if (!candidate.isNullOrEmpty() && !candidate.contains("downloadfile")) {
                candidate
            } else if (model?.isVideo == true) {
                UUID.randomUUID().toString() + ".mp4"
            } else {
                UUID.randomUUID().toString() + ".jpg"
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Same naming rule as fileNameFor, but takes a URL and video flag directly, which suits the
     * children of a GraphSidecar post.
     */
    private fun generateFileName(
        url: String,
        isVideo: Boolean
    ): String {

        return try {
            val candidate =
                try {
                    URLUtil.guessFileName(url, null, null)
                } catch (_: Exception) {
                    ""
                }

            if (candidate.isNullOrEmpty() || candidate.contains("downloadfile")) {
                if (isVideo) {
                    UUID.randomUUID().toString() + ".mp4"
                } else {
                    UUID.randomUUID().toString() + ".jpg"
                }
            } else {
                candidate
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Picks where an image will be written. On API 29 and up it inserts a MediaStore row marked
     * IS_PENDING and returns its content URI, or null if the insert fails. Below that it wraps the
     * app-private file path as a Uri, which shareImage later turns into a FileProvider URI.
     */
    private fun insertImageUri(filename: String, pathForBelow29: String): Uri? {
        val context: Context = applicationContext
        val resolver: ContentResolver = context.contentResolver
        // VOLUME_EXTERNAL_PRIMARY exists only from API 29, so older versions use VOLUME_EXTERNAL.
        val mediaContentUri = MediaStore.Images.Media.getContentUri(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.VOLUME_EXTERNAL_PRIMARY else MediaStore.VOLUME_EXTERNAL
        )

        val imageDetail = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
        }

        // Greater than P is the same test as at least Q, matching the volume choice above.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            imageDetail.put(MediaStore.Images.Media.IS_PENDING, 1)
            resolver.insert(mediaContentUri, imageDetail)
        } else {
            Uri.parse(pathForBelow29)
        }
    }

    /**
     * Video twin of insertImageUri: a pending MediaStore video row on API 29 and up, a parsed file
     * path below.
     */
    private fun insertVideoUri(filename: String, pathForBelow29: String): Uri? {
        val volume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.VOLUME_EXTERNAL_PRIMARY
        else MediaStore.VOLUME_EXTERNAL
        val context: Context = applicationContext
        val resolver: ContentResolver = context.contentResolver
        val mediaContentUri = MediaStore.Video.Media.getContentUri(volume)

        val videoDetail = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, filename)
        }

        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            videoDetail.put(MediaStore.Video.Media.IS_PENDING, 1)
            resolver.insert(mediaContentUri, videoDetail)
        } else {
            Uri.parse(pathForBelow29)
        }
    }

    /**
     * Queues one post for download. It makes a high-priority thumbnail request, then one
     * normal-priority media request per child for GraphSidecar posts, or one for other types.
     * Fetch enqueues them together, and the database gets one post row plus one row per media
     * file. It returns early, with nothing queued or stored, if model, thumbnailUrl or sourceUrl
     * is null or empty.
     */
    fun downloadFile(
        model: FeedNodeModel?,
        view: View? = null
    ) {
        this.downloadRequestView = view
        val fetchRequests: MutableList<Request> = ArrayList()
        val downloadDbList: MutableList<DownloadEntity> = ArrayList()

        // One guid covers every request made by this call and is given to enqueue with them.
        val guid = UUID.randomUUID()
        if (model == null) return
        val thumbnail = model.thumbnailUrl
        if (thumbnail.isNullOrEmpty()) return
        if (model.sourceUrl.isNullOrEmpty()) return

        // If guessing the thumbnail name throws, a random .jpg name is used, so the thumbnail
        // request is always built.
        val thumbFilename = try {
            URLUtil.guessFileName(model.thumbnailUrl, null, null)
        } catch (_: Exception) {
            UUID.randomUUID().toString() + ".jpg"
        }

        val publicDir = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Thumbnails go to the app-specific Downloads directory under instasaver_thumb, with a
        // thumb_ prefix.
        val thumbPath = publicDir?.path + "/instasaver_thumb/thumb_" + thumbFilename

        val thumbFetchRequest = Request(model.thumbnailUrl!!, thumbPath)
        thumbFetchRequest.priority = Priority.HIGH
        thumbFetchRequest.networkType = NetworkType.ALL
        // Group 1 keeps thumbnails out of the group 0 lookups used by checkDownloaded and
        // checkDownloadExists.
        thumbFetchRequest.groupId = 1
        fetchRequests.add(thumbFetchRequest)

        // The post row stores the thumbnail request id so it can be tied to the thumbnail
        // download.
        val postDBItem = DownloadedPostEntityModel(
            model.userId,
            model.userName,
            model.fullName,
            model.userProfilePicture,
            model.id,
            model.thumbnailUrl,
            thumbPath,
            thumbFetchRequest.id,
            model.text,
            model.__typename,
            model.shortcodeUrl
        )

        // GraphSidecar posts carry their items in feedNodeModel. Each child with a sourceUrl
        // becomes its own request. Children without one, or whose name comes back empty, are
        // skipped.
        if (model.__typename == "GraphSidecar") {
            for (i in 0 until (model.feedNodeModel?.size ?: 0)) {
                model.feedNodeModel?.get(i)?.sourceUrl?.let { dlLink ->
                    val isVideo = model.feedNodeModel?.get(i)?.isVideo ?: false
                    val filename = generateFileName(dlLink, isVideo)
                    if (filename.isNotEmpty()) {

                        val fileUri: Uri? = if (isVideo) {
                            val location =
                                this.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                            insertVideoUri(
                                filename,
                                location?.path + "/instasaver/" + filename
                            )
                        } else {
                            val location =
                                this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                            insertImageUri(
                                filename,
                                location?.path + "/instasaver/" + filename
                            )
                        }

                        val fetchRequest = Request(dlLink, fileUri!!)
                        fetchRequest.priority = Priority.NORMAL
                        fetchRequest.networkType = NetworkType.ALL
                        fetchRequest.extras = (
                            buildExtras(model.feedNodeModel?.get(i), true)
                        )
                        fetchRequest.groupId = 0
                        // Tagging each media request with the post id groups a post's files within
                        // the fetcher.
                        fetchRequest.tag = model.id
                        fetchRequests.add(fetchRequest)

                        // The id is 0 and postId is filled in later, once the post row has been
                        // inserted and its id is known.
                        downloadDbList.add(
                            DownloadEntity(
                                0,
                                dlLink,
                                fileUri.toString(),
                                model.feedNodeModel?.get(i)?.__typename,
                                fetchRequest.id
                            )
                        )
                    }
                }
            }
        } else {

            val dlLink = model.sourceUrl
            if (dlLink != null) {
                // Unlike the sidecar branch, the name comes from the model itself through
                // fileNameFor.
                val filename = fileNameFor(model)
                if (filename.isNotEmpty()) {
                    val fileUri: Uri? = if (model.isVideo == true) {
                        val location =
                            this.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                        insertVideoUri(
                            filename,
                            location?.path + "/instasaver/" + filename
                        )
                    } else {
                        val location =
                            this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        insertImageUri(filename, location?.path + "/instasaver/" + filename)
                    }

                    val fetchRequest = Request(dlLink, fileUri!!)
                    fetchRequest.priority = Priority.NORMAL
                    fetchRequest.networkType = NetworkType.ALL
                    fetchRequest.extras = (
                        buildExtras(model, true)
                    )
                    fetchRequest.groupId = 0
                    fetchRequest.tag = model.id
                    fetchRequests.add(fetchRequest)

                    downloadDbList.add(
                        DownloadEntity(
                            0,
                            model.sourceUrl,
                            fileUri.toString(),
                            model.__typename,
                            fetchRequest.id
                        )
                    )
                }
            }
        }

        fetchRequests.forEachIndexed { index, _ ->
            fetchRequests[index].extras.toMutableExtras().putString("guid", guid.toString())
        }
        // The thumbnail request is queued even if no media request was added, for example when
        // every name came back empty.
        downloadQueue?.enqueue(fetchRequests, guid.toString())

        // Any exception from building or showing the Snackbar, such as a missing host view, falls
        // back to a Toast.
        try {
            if (view != null) {
                Snackbar.make(view, "Download started", Snackbar.LENGTH_LONG)
                    .show()
            } else {
                Snackbar.make(
                    findViewById(R.id.nav_host_fragment),
                    "Download started",
                    Snackbar.LENGTH_LONG
                )
                    .show()
            }
        } catch (_: Exception) {
            Toast.makeText(this, "Download started", Toast.LENGTH_SHORT)
                .show()
        }

        // The post must be inserted first, because its returned id is copied into each download
        // row before those rows are written. This runs in GlobalScope, so it outlives the
        // activity.
        GlobalScope.launch {
            val postId =
                AppServices.db.downloadDao().insertDownloadedPostEntity(postDBItem)
            for (i in downloadDbList.indices) {
                downloadDbList[i].postId = postId
            }
            AppServices.db.downloadDao().insertAllDownloads(downloadDbList)
        }
    }

    /**
     * ViewModelProvider returns the instance already stored for this activity if one exists, so
     * the factory runs only when none has been created. It captures currentUser as it stands at
     * that moment.
     */
    fun getViewModel(): MainViewModel {
        if (viewModel == null) {
            val factory = object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    MainViewModel(currentUser) as T
            }
            viewModel =
                ViewModelProvider(this, factory).get(
                    MainViewModel::class.java
                )
        }
        return viewModel!!
    }

    /**
     * Removes the stored current user. If other users remain, the first becomes the default and
     * its cookie, ids and name are stored and it becomes current, then MainActivity starts. Otherwise the session keys are
     * cleared and SplashActivity starts.
     */
    fun logout() {
        GlobalScope.launch {
            // The stored current user id decides which account is deleted before the remaining
            // ones are read.
            val currentUserId = AppServices.appStorage.getLong("CurrentUserId", 0)
            InstalibSDK.repository.deleteByUserId(currentUserId)
            val users = InstalibSDK.repository.getAllUsers()
            if (users.isNotEmpty()) {
                // The first remaining user becomes the default. Its cookie, ids and name replace
                // the stored session values before the repository is updated.
                users[0].setDefault(true)
                users[0].cookie?.let {
                    AppServices.appStorage.storeString("InstaCookies", it)
                }
                AppServices.appStorage.storeInt("CurrentUserId", users[0].uid)
                users[0].userId?.let { AppServices.appStorage.storeString("CurrentUserInstaId", it.toString()) }
                users[0].userName?.let { AppServices.appStorage.storeString("CurrentUserName", it) }
                currentUser = users[0]

                InstalibSDK.repository.updateUsers(users)
                InstalibSDK.repository.refreshCurrentUser()
                AppServices.appStorage.remove("CurrentUserList")
                withContext(Dispatchers.Main) {
                    val intent = Intent(
                        this@BaseActivity,
                        MainActivity::class.java
                    )
                    // Clearing the task means the new screen starts with no earlier activities
                    // behind it.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            } else {
                AppServices.appStorage.remove("CurrentUserList")
                AppServices.appStorage.remove("InstaCookies")

                // With no accounts left, the three unique background jobs named in MainActivity
                // are cancelled so they stop running for the removed session.
                WorkManager.getInstance(this@BaseActivity)
                    .cancelUniqueWork(MainActivity.friendshipSyncTag)
                WorkManager.getInstance(this@BaseActivity)
                    .cancelUniqueWork(MainActivity.mediaSyncTag)
                WorkManager.getInstance(this@BaseActivity)
                    .cancelUniqueWork(MainActivity.notifCheckTag)

                withContext(Dispatchers.Main) {
                    val intent = Intent(
                        this@BaseActivity,
                        SplashActivity::class.java
                    )
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    // Only this branch finishes the activity explicitly. The other relies on
                    // FLAG_ACTIVITY_CLEAR_TASK alone.
                    finish()
                }
            }
        }

    }

    /**
     * Makes the signed-in account the current one, before MainActivity starts.
     */
    fun saveUser(user: AppUserModel) {
        currentUser = user
    }

    /**
     * Stores the account fetched with cookie as the only default and makes it the current one.
     * Runs off the main thread; answers the stored account.
     */
    fun storeSignedInUser(cookie: String, userResponse: UserResponseModel?): AppUserModel {
        // The fields come from userResponse.user. A null response leaves them null, and userId is
        // then stored as the text "null".
        val appUserModel = AppUserModel()
        appUserModel.cookie = cookie
        appUserModel.fullName = userResponse?.user?.full_name
        appUserModel.profilePictureUrl = userResponse?.user?.profile_pic_url
        appUserModel.userName = userResponse?.user?.username
        appUserModel.userId = userResponse?.user?.pk
        appUserModel.isDefault = true

        // Clearing every default flag first means the inserted account is the only default.
        InstalibSDK.repository.updateAllDefaultToFalse()
        val response = InstalibSDK.repository.insertAppUser(appUserModel)
        AppServices.appStorage.storeString("CurrentUserInstaId", appUserModel.userId.toString())
        // The value returned by insertAppUser is stored as CurrentUserId, the key logout reads to
        // choose which account to delete.
        AppServices.appStorage.storeObject("CurrentUserId", response)
        appUserModel.userName?.let {
            AppServices.appStorage.storeString("CurrentUserName", it)
        }
        saveUser(appUserModel)

        // Runs after saveUser so the repository's current-user state is refreshed once the new
        // account is stored.
        InstalibSDK.repository.refreshCurrentUser()
        return appUserModel
    }

    /**
     * Tries the market: scheme first. If no app handles it, ActivityNotFoundException is caught
     * and the store's web page is opened instead.
     */
    fun openPlayStore() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }


    companion object {
        /**
         * Set on every onCreate. Reading it before any instance has been created throws, because
         * it is lateinit.
         */
        lateinit var firestoreDB: FirebaseFirestore
        /**
         * Shared by all instances. It is read by the view model factories and written by logout
         * and saveUser.
         */
        var currentUser: AppUserModel? = null
        val premiumState = MutableLiveData(false)
        // True while the main data sync runs; null until the first sync starts.
        val taskStatus = MutableLiveData<Boolean>()

        /**
         * Passed to both ad managers' show calls.
         */
        private const val MAX_RETRY = 1
    }

    /**
     * These empty overrides satisfy RewardedAdManager.AdListener. Rewarded-ad events that matter
     * are handled by the listener built in showRewardedAd.
     */
    override fun onRewardEarned(adUnit: Int, isForReward: Boolean, isSkipped: Boolean) {
    }

    override fun onAdDismissed(adUnit: Int) {
    }

    /**
     * True while an interstitial started by showAdThenRun is on screen. Meanwhile showAdThenRun
     * runs its callback at once and leaves the counter alone.
     */
    private var adInProgress = false
    fun setAdInProgress(inProgress: Boolean) {
        adInProgress = inProgress
    }

    /**
     * On API 28 and below the Uri was parsed from a file path, so it is rewrapped as a
     * FileProvider content URI with authority packageName.provider. On newer versions it is
     * already a MediaStore content URI.
     */
    fun shareImage(uri: Uri?, inInstagram: Boolean, text: String?) {
        var shareUri = uri
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            shareUri?.path?.let { path ->
                shareUri = FileProvider.getUriForFile(
                    this,
                    "$packageName.provider",
                    File(path)
                )
            }
        }

        val shareIntent =
            Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        text?.let { shareIntent.putExtra(Intent.EXTRA_TEXT, it) }
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri)
        // The read grant lets the receiving app open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // When inInstagram is set, the intent is limited to the single package named below.
        if (inInstagram) {
            shareIntent.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(shareIntent, "Share to"))
    }

    /**
     * Shares the saved file for a post, downloading it first if needed. For GraphSidecar posts,
     * index chooses the child whose URL is looked up. A match is shared as video for GraphVideo,
     * GraphStoryVideo or a video child, and as an image otherwise.
     */
    fun sharePost(
        model: FeedNodeModel?,
        inInstagram: Boolean = false,
        index: Int = 0,
        view: View? = null
    ) {
        var dlLink: String? = null
        dlLink = model?.sourceUrl
        if (model?.__typename == "GraphSidecar") {
            dlLink = model?.feedNodeModel?.get(index)?.sourceUrl
        }
        checkDownloaded(dlLink) { exists, down ->
            if (exists) {
                if (model?.__typename == "GraphVideo" || model?.__typename == "GraphStoryVideo") {
                    shareVideo(down?.fileUri, inInstagram, model?.text)
                } else {
                    if (model?.__typename == "GraphSidecar") {
                        if (model?.feedNodeModel?.get(index)?.isVideo!!)
                            shareVideo(down?.fileUri, inInstagram, model?.text)
                        else
                            shareImage(down?.fileUri, inInstagram, model?.text)
                    } else {
                        shareImage(down?.fileUri, inInstagram, model?.text)
                    }
                }
            } else {
                if (model?.__typename == "GraphSidecar") {
                    DownloadQueue.pendingList().add(model?.feedNodeModel?.get(index))
                } else {
                    DownloadQueue.pendingList().add(model)
                }
                downloadFile(model, view)
            }
        }
    }

    /**
     * Video twin of shareImage, with the same FileProvider conversion on API 28 and below.
     */
    fun shareVideo(uri: Uri?, inInstagram: Boolean, text: String?) {
        var shareUri = uri
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            shareUri?.path?.let {
                shareUri = FileProvider.getUriForFile(
                    this,
                    "$packageName.provider", File(uri?.path)
                )
            }
        }
        val shareIntent =
            Intent(Intent.ACTION_SEND)
        shareIntent.type = "video/*"
        text?.let { shareIntent.putExtra(Intent.EXTRA_TEXT, it) }
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (inInstagram) {
            shareIntent.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(shareIntent, "Share to"))
    }

    /**
     * Shows a dialog that can't be dismissed by back or by tapping outside. The neutral button is
     * added only when neutralText is non-empty, and null listeners make a button just close the
     * dialog.
     */
    fun showAlertWithNeutral(
        message: String,
        title: String,
        okButton: String,
        okListener: ((DialogInterface) -> Unit)?,
        neutralText: String?,
        neutralListener: ((DialogInterface) -> Unit)?
    ) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(message)
        dialogBuilder.setTitle(title)
        dialogBuilder.setCancelable(false)
            .setPositiveButton(okButton) { dialog, _ -> okListener?.invoke(dialog) }
        if (!neutralText.isNullOrEmpty()) {
            dialogBuilder.setNeutralButton(neutralText) { dialog, _ ->
                neutralListener?.invoke(dialog)
            }
        }
        dialogBuilder.show()
    }

    /**
     * Same as showAlertWithNeutral but with no title.
     */
    fun showAlert(
        message: String,
        okButton: String,
        okListener: ((DialogInterface) -> Unit)?,
        neutralText: String?,
        neutralListener: ((DialogInterface) -> Unit)?
    ) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(message)
        dialogBuilder.setCancelable(false)
            .setPositiveButton(okButton) { dialog, _ -> okListener?.invoke(dialog) }
        if (!neutralText.isNullOrEmpty()) {
            dialogBuilder.setNeutralButton(neutralText) { dialog, _ ->
                neutralListener?.invoke(dialog)
            }
        }
        dialogBuilder.show()
    }

    /**
     * Premium users skip the ad and callback runs at once. Otherwise callback runs after the
     * interstitial closes or fails, and each outcome clears adInProgress.
     */
    fun showInterstitialAd(callback: () -> Unit) {
        if (AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false)) {
            callback()
        } else {
            InterstitialAdManager
                .show(
                    this,
                    MAX_RETRY,
                    getString(R.string.admob_interstitial),
                    null,
                    true,
                    object : InterstitialAdManager.Listener {
                        override fun onAdClosed(adUnit: Int) {
                            setAdInProgress(false)
                            callback()
                        }

                        override fun onAdFailed(adUnit: Int) {
                            setAdInProgress(false)
                            callback()
                        }

                        override fun onAdNotShown(adUnit: Int) {
                            setAdInProgress(false)
                        }
                    })
        }

    }

    /**
     * Premium users skip the ad. Otherwise callback runs when the rewarded ad is dismissed and
     * again on a reward event whose isForReward is true.
     */
    fun showRewardedAd(callback: () -> Unit) {
        if (AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false)) {
            callback()
        } else {
            RewardedAdManager.show(
                this,
                MAX_RETRY,
                getString(R.string.admob_reward_addunit_id),
                null,
                object : RewardedAdManager.AdListener {
                    override fun onAdDismissed(adUnit: Int) {
                        callback()
                    }

                    override fun onRewardEarned(adUnit: Int, isForReward: Boolean, isSkipped: Boolean) {
                        if (isForReward) {
                            callback()
                        }
                    }
                })
        }

    }

    /**
     * Paces interstitials: the first call shows one, the next three run callback directly, and the
     * fifth shows another. With the counter at 1, calls move it to 2, 3 and 4, and at 4 the next
     * call passes the check above 3, shows the ad and resets to 1.
     */
    fun showAdThenRun(callback: () -> Unit) {
        if (AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false)) {
            callback()
        } else if (!adInProgress) {
            if (adShownCount == 0) {
                adInProgress = true
                showInterstitialAd(callback)
                adShownCount = 1
            } else if (adShownCount > 3) {
                adInProgress = true
                showInterstitialAd(callback)
                adShownCount = 1
            } else {
                adShownCount++
                callback()
            }
        } else {
            callback()
        }
    }

    /**
     * Runs before onCreate, so the chosen locale applies to every resource this activity loads. A
     * stored language other than "default" is applied as is. Otherwise the device language is kept
     * if it appears in R.array.language_values, and English is used if it doesn't; a device
     * language outside that list gets English.
     */
    override fun attachBaseContext(context: Context?) {

        // get selected language from shared preference
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        appLanguage = preferences?.getString("applanguage", "default")
        val locale = Locale.getDefault()
        val lang = locale.language
        if (appLanguage != null && appLanguage != "default") {
            val localeUpdatedContext =
                LocaleHelper.wrapContext(context!!, appLanguage)
            super.attachBaseContext(localeUpdatedContext)
        } else {
            val values = context?.resources?.getStringArray(R.array.language_values)

            if (values != null && !values.contains(lang)) {
                val localeUpdatedContext = LocaleHelper.wrapContext(context!!, "en")
                super.attachBaseContext(localeUpdatedContext)
            } else
                super.attachBaseContext(context)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the slide transition for entering this activity.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        firestoreDB = Firebase.firestore
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MainViewModel(currentUser) as T
        }
        // Creating the view model here passes the current user to it before any screen code calls
        // getViewModel.
        viewModel = ViewModelProvider(this, factory).get(MainViewModel::class.java)

        // Each activity gets its own queue. The pending list is reached through DownloadQueue
        // itself rather than this instance.
        downloadQueue = DownloadQueue()
        // When the queue invokes this lambda, it shares only the first pending item and then
        // clears the whole list.
        downloadQueue?.attach(this, contentResolver, {
            if (DownloadQueue.pendingList().size > 0) {
                sharePost(DownloadQueue.pendingList()[0])
                DownloadQueue.pendingList().clear()
            }
        })
    }
}
