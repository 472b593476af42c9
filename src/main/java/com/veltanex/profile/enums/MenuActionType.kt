package com.veltanex.profile.enums

/**
 * The menus put UserFilter values under "menuType"; the screens that receive them read the same
 * constants under this name.
 */
typealias MenuActionType = UserFilter
