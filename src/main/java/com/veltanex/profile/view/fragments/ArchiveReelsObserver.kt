/*
 * Copies each archived reel's thumbnail, source URL and view count into the stored story and into
 * the matching story the archive list shows, then schedules a background viewer refresh. All of it
 * runs in one GlobalScope coroutine: repository reads and writes stay off the main thread, while
 * copies into shown stories and the final redraw switch to the main thread.
 */
package com.veltanex.profile.view.fragments

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.veltanex.profile.ViewIds
import com.veltanex.profile.workmanager.RefreshArchivedStoryViewersWorkManager
import com.google.gson.Gson
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.models.Reels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The lists come from the caller and are only appended to, so a second emission adds its reels and
 * ids again.
 */
class ArchiveReelsObserver(
    private val fragment: StoryArchiveFragment,
    private val storyIds: ArrayList<String>,
    private val reels: ArrayList<Reels>,
    private val list: ArrayList<String>
) : Observer<Any> {
    override fun onChanged(t: Any?) {
        // The emission is reread as JSON and must hold a reels object, because getJSONObject
        // throws when that key is absent.
        val obj = JSONObject(Gson().toJson(t))

        GlobalScope.launch {
            storyIds.forEach { storyId ->
                val reelsString = obj.getJSONObject("reels").optJSONObject(storyId)?.toString()
                // An id with no entry gives a null string, Gson returns null for it, and that id
                // is skipped.
                val reel = Gson().fromJson(reelsString, Reels::class.java)
                reel?.let {
                    reels.add(it)
                    it.items?.forEach { storyItem ->
                        val story = InstalibSDK.repository.getStoryById(storyItem.id)
                        // The story shown in the list that mirrors the refreshed data
                        val liveStory = fragment.stories?.firstOrNull { it.storyId == storyItem.id }
                        story?.apply {
                            // The thumbnail is the first image candidate; the source is the first
                            // video version for type 2 and the last image candidate for any other
                            // type.
                            this.thumbnailUrl = storyItem.image_versions2?.candidates?.firstOrNull()?.url
                            if (this.type != 2) this.sourceUrl =
                                storyItem.image_versions2?.candidates?.lastOrNull()?.url
                            else this.sourceUrl = storyItem.video_versions?.firstOrNull()?.url
                            val views: Int = storyItem.viewer_count ?: 0
                            // The count only grows: with 12 stored, a reported 9 keeps 12 and a
                            // reported 15 sets 15; a missing count is read as 0.
                            if (views > this.viewCount) this.viewCount = views
                            InstalibSDK.repository.updateStory(this)
                            // The shown story changes on the main thread, where the adapter reads it.
                            withContext(Dispatchers.Main) {
                                liveStory?.viewCount = this@apply.viewCount
                                liveStory?.sourceUrl = this@apply.sourceUrl
                                liveStory?.thumbnailUrl = this@apply.thumbnailUrl
                            }


                            // Only stories with views and without the refresh flag are queued for
                            // the worker.
                            if (views > 0 && !this.isRefreshViewsAfterArchive) {
                                list.add(this.storyId)
                            }
                        }
                    }
                }
            }
            val constraints: Constraints = Constraints.Builder().setRequiresBatteryNotLow(true).setRequiredNetworkType(NetworkType.CONNECTED).build()

            val data: Data = Data
                .Builder()
                .putString("storyIds", list.joinToString(","))
                .build()

            val networkSyncWork: OneTimeWorkRequest = OneTimeWorkRequest.Builder(RefreshArchivedStoryViewersWorkManager::class.java)
                .setConstraints(constraints).setInputData(data).build()

            // requireContext throws when the fragment has no context, hence the check; KEEP drops
            // this request while unique work under the same name is still unfinished.
            if (fragment.isAdded && !fragment.isDetached) {
                WorkManager.getInstance(fragment.requireContext())
                    .enqueueUniqueWork("StoryArchiveViewersWorker", ExistingWorkPolicy.KEEP, networkSyncWork)
            }

            withContext(Dispatchers.Main) {
                fragment.view?.findViewById<RecyclerView>(ViewIds.recyclerview_story_archive)?.adapter?.notifyDataSetChanged()
            }
        }
    }

}
