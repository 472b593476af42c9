package com.veltanex.profile.models

import com.veltanex.profile.enums.UserFilter

/**
 * One menu row: its title and the filter a tap on it reports.
 */
class MenuItemModel(val title: String, val actionType: UserFilter)
