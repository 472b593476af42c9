/*
 * Plain holder, filled by setting title and adding rows to menus.
 */
package com.veltanex.profile.models

/**
 * A menu group: a header title (hidden when empty) and its rows, in the order added.
 */
class MenuParentItemModel {
    var title: String? = null
    val menus = ArrayList<MenuItemModel>()
}
