/*
 * Provides ad helpers: a per-class gate on showing ads, a default ad request, a loading dialog and
 * a random pick between two variants.
 */
package com.veltanex.profile.adsmanager

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.veltanex.profile.R
import com.google.android.gms.ads.AdRequest

import java.util.Random

object AdsManager {
    private var adPolicy: AdPolicy? = null
    /**
     * With no policy every owner is allowed. Otherwise only an owner whose exact runtime class is
     * listed, not a subclass, gets isAllowed(), and all other owners get true.
     */
    fun isAllowedFor(owner: Any): Boolean {
        if (adPolicy == null)
            return true

        var adPolicy = adPolicy

        for (aClass in adPolicy!!.getExemptClasses()) {
            if (owner.javaClass == aClass) {
                return adPolicy.isAllowed()
            }
        }

        return true
    }

    fun createAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    fun createLoadingDialog(context: Context): AlertDialog {
        var builder = AlertDialog.Builder(context, R.style.Theme_AppCompat_NoActionBar)

        var layoutInflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = layoutInflater.inflate(R.layout.loading_smartad, null)
        builder.setView(dialogView)
        // show() both creates and displays the dialog, so the caller receives it already visible.
        return builder.show()
    }

    /**
     * Returns 1 or 2 with equal odds, using a new Random on each call.
     */
    fun pickRandomVariant(): Int {
        val random = Random()
        return if (random.nextBoolean()) {
            1
        } else {
            2
        }
    }

    interface AdPolicy {
        fun isAllowed(): Boolean

        fun getExemptClasses(): Array<Class<*>>
    }

}
