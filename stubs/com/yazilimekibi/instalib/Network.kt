// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): the network itself,
// a plain JSON file (InstalibSDK.networkFile) read again on every call; follow and unfollow write it.
package com.yazilimekibi.instalib

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/** The whole network: its users. */
internal class NetworkData {
    var users: MutableList<NetUser> = mutableListOf()
}

internal class NetUser {
    var id: Long = 0
    var username: String? = null
    var fullName: String? = null
    var picture: String? = null
    @SerializedName("private")
    var isPrivate: Boolean = false
    var verified: Boolean = false
    /** A closed (deactivated) account: it drops out of every follower and following list. */
    var closed: Boolean = false
    var followers: MutableList<Long> = mutableListOf()
    var followings: MutableList<Long> = mutableListOf()
    var posts: List<NetPost> = emptyList()
    var stories: List<NetStory> = emptyList()
    var archivedStories: List<NetStory> = emptyList()
    var highlights: List<NetHighlight> = emptyList()
    var igtv: List<NetPost> = emptyList()
    // Known only for the signed-in account:
    var blockedBy: List<Long> = emptyList()
    /** Shortcodes of the posts in this user's timeline. */
    var timeline: List<String> = emptyList()
    var closeFriends: List<Long> = emptyList()
}

internal class NetPost {
    var id: String? = null
    var shortcode: String? = null
    /** GraphImage, GraphVideo or GraphSidecar. */
    var type: String? = null
    var thumbnailUrl: String? = null
    var mediaUrl: String? = null
    var children: List<NetPost> = emptyList()
    var caption: String? = null
    /** Seconds since the epoch. */
    var time: Long = 0
    var likers: List<Long> = emptyList()
    var commenters: List<Long> = emptyList()
    var views: Int = 0
    var tagged: List<Long> = emptyList()
}

internal class NetStory {
    var id: String? = null
    var video: Boolean = false
    var thumbnailUrl: String? = null
    var mediaUrl: String? = null
    /** Seconds. */
    var duration: Double = 0.0
    /** Seconds since the epoch. */
    var time: Long = 0
    /** Seconds since the epoch. */
    var expiry: Long = 0
    var viewers: List<Long> = emptyList()
}

internal class NetHighlight {
    var id: String? = null
    var title: String? = null
    var cover: String? = null
    var items: List<NetStory> = emptyList()
}

internal class Network {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /** Reads the network file; a missing file is an empty network. */
    @Synchronized
    fun read(): NetworkData {
        val file = InstalibSDK.networkFile
        if (!file.exists()) return NetworkData()
        return gson.fromJson(file.readText(), NetworkData::class.java) ?: NetworkData()
    }

    /** Reads, changes and writes the network file in one step. */
    @Synchronized
    fun <T> change(block: (NetworkData) -> T): T {
        val data = read()
        val result = block(data)
        val file = InstalibSDK.networkFile
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(data))
        return result
    }
}

internal fun NetworkData.user(id: Long?): NetUser? = users.firstOrNull { it.id == id }

/** A post or IGTV item by shortcode, with its owner. */
internal fun NetworkData.post(shortcode: String?): Pair<NetUser, NetPost>? {
    for (user in users) {
        (user.posts + user.igtv).firstOrNull { it.shortcode == shortcode }?.let { return user to it }
    }
    return null
}
