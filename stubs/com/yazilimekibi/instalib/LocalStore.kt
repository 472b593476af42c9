// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): the SDK's local
// store, one JSON file under the app's files dir that survives a restart, and the LiveData that
// recompute a query whenever the store changes and deliver it again when its result changed.
package com.yazilimekibi.instalib

import android.os.Looper
import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.yazilimekibi.instalib.database.models.AppUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserBookmarkedModel
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.MediaDeletedUserModel
import com.yazilimekibi.instalib.database.models.MediaModel
import com.yazilimekibi.instalib.database.models.NotificationModel
import com.yazilimekibi.instalib.database.models.StalkerCandidateEntityModel
import com.yazilimekibi.instalib.database.models.StoryModel
import com.yazilimekibi.instalib.database.models.UserStatsModel
import java.io.File

internal class StoreData {
    var cookie: String? = null
    var nextUid: Int = 1
    var accounts: MutableList<AppUserModel> = mutableListOf()
    var owners: MutableMap<Long, OwnerData> = mutableMapOf()
}

/** What the store keeps for one signed-in account. */
internal class OwnerData {
    var users: MutableMap<Long, InstaUserMetadataModel> = mutableMapOf()
    var engaged: MutableMap<Long, EngagedUserModel> = mutableMapOf()
    /** Null until the first follower sync. */
    var followers: MutableList<Long>? = null
    var newFollowers: MutableList<Long> = mutableListOf()
    var lost: MutableList<Long> = mutableListOf()
    var blockers: MutableList<Long> = mutableListOf()
    var closed: MutableList<Long> = mutableListOf()
    var closeFriends: MutableList<Long> = mutableListOf()
    var medias: MutableList<MediaModel> = mutableListOf()
    var likers: MutableMap<String, List<Long>> = mutableMapOf()
    var commenters: MutableMap<String, List<Long>> = mutableMapOf()
    var deletedLikes: MutableList<MediaDeletedUserModel> = mutableListOf()
    var deletedComments: MutableList<MediaDeletedUserModel> = mutableListOf()
    var youLiked: MutableMap<Long, Int> = mutableMapOf()
    var taggedBy: MutableMap<Long, Int> = mutableMapOf()
    var stories: MutableList<StoryModel> = mutableListOf()
    var storyViewers: MutableMap<String, List<Long>> = mutableMapOf()
    var stalkers: MutableList<StalkerCandidateEntityModel> = mutableListOf()
    var notifications: MutableList<NotificationModel> = mutableListOf()
    var stats: MutableList<UserStatsModel> = mutableListOf()
    var bookmarks: MutableList<EngagedUserBookmarkedModel> = mutableListOf()
}

internal class LocalStore(private val file: File) {
    val gson = Gson()
    private val watchers = mutableSetOf<StoreLiveData<*>>()

    @Synchronized
    fun <T> read(block: (StoreData) -> T): T = block(load())

    /** Runs a change, writes the file and, when the store changed, lets the active queries recompute. */
    fun <T> write(block: (StoreData) -> T): T {
        val result: T
        var active: List<StoreLiveData<*>> = emptyList()
        synchronized(this) {
            val store = load()
            result = block(store)
            val json = gson.toJson(store)
            if (!file.exists() || file.readText() != json) {
                file.parentFile?.mkdirs()
                file.writeText(json)
                active = watchers.toList()
            }
        }
        active.forEach { it.refresh() }
        return result
    }

    /** Parsed afresh each time, so what a caller gets is its own copy: only writes change the store. */
    private fun load(): StoreData =
        (if (file.exists()) gson.fromJson(file.readText(), StoreData::class.java) else null) ?: StoreData()

    @Synchronized
    fun watch(liveData: StoreLiveData<*>, on: Boolean) {
        if (on) watchers.add(liveData) else watchers.remove(liveData)
    }

    /** A query on the store: computed when observed and again after every change while observed. */
    fun <T> query(compute: () -> T): LiveData<T> = StoreLiveData(this, compute)
}

internal class StoreLiveData<T>(private val store: LocalStore, private val compute: () -> T) : LiveData<T>() {
    private var last: String? = null

    override fun onActive() {
        store.watch(this, true)
        refresh()
    }

    override fun onInactive() {
        store.watch(this, false)
    }

    /** Delivers a result only when it differs from the last one: a write to what the query does not read reaches no observer. */
    fun refresh() {
        val result = compute()
        val json = store.gson.toJson(result)
        synchronized(this) { if (json == last) return else last = json }
        if (Looper.myLooper() == Looper.getMainLooper()) value = result else postValue(result)
    }
}
