/*
 * Takes an optional list of Long ids but stores none, so it holds no state.
 */
package com.veltanex.profile.ids

class IdList(ids: ArrayList<Long>?)
