/*
 * Adds an Activity extension that finds a NavController through Navigation.findNavController.
 */
package androidx.navigation

import android.app.Activity
import androidx.annotation.IdRes

public fun Activity.findNavController(@IdRes viewId: Int): NavController = Navigation.findNavController(this, viewId)
