package com.veltanex.profile

/**
 * The view ids, read as ViewIds.x; they are the same ids as R.id.x.
 */
typealias ViewIds = R.id
