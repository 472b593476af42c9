/*
 * Shows the given view's lyt_data_loading layout while the observed Boolean is true and sets it to
 * GONE when false, looking the layout up on each change.
 */
package com.veltanex.profile.view.fragments

import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.veltanex.profile.ViewIds

internal class LoadingObserver(private val view: View) :
    Observer<Boolean> {
    override fun onChanged(isLoading: Boolean) {
        if (isLoading) {
            view.findViewById<RelativeLayout>(ViewIds.lyt_data_loading).visibility = View.VISIBLE
        } else {
            view.findViewById<RelativeLayout>(ViewIds.lyt_data_loading).visibility = View.GONE
        }
    }
}
