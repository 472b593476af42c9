/*
 * Pages through login tips read from a string array resource, with one inflated page per tip. A
 * null context gives a null list and therefore zero pages. Each page's view is its own key object:
 * isViewFromObject matches it by identity, and destroyItem removes it from the container.
 */
package com.veltanex.profile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.veltanex.profile.R

class LoginTipsPagerAdapter(private val context: Context?) : PagerAdapter() {

    private val loginTips = context?.resources?.getStringArray(R.array.login_tips)?.asList()
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
    override fun getCount(): Int = loginTips?.size ?: 0

    override fun instantiateItem(container: ViewGroup, position: Int): ViewGroup {
        val view = LayoutInflater.from(context).inflate(R.layout.item_login_tips, container, false) as ViewGroup
        view.findViewById<TextView>(R.id.txt_title).text = loginTips?.get(position)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }
}
