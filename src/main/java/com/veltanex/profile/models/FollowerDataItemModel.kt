package com.veltanex.profile.models

/**
 * A follower data item of the home dashboard.
 */
class FollowerDataItemModel
