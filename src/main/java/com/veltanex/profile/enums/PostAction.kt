/*
 * Lists the three actions that can be applied to a post.
 */
package com.veltanex.profile.enums

enum class PostAction {
    SHARE, REPOST, DELETE
}
