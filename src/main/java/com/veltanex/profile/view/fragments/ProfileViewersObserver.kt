/*
 * Writes the profile viewers count into txt_profile_viewers_count on each stalker list emission,
 * showing "?" for users without the stored premium flag when the list is empty or null.
 */
package com.veltanex.profile.view.fragments

import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer

import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.yazilimekibi.instalib.database.models.StalkerCandidateWithMetadataModel

class ProfileViewersObserver(private val view: View?) : Observer<List<StalkerCandidateWithMetadataModel>> {
    override fun onChanged(response: List<StalkerCandidateWithMetadataModel>?) {
        // UI elemanları sadece view nullable. View hazır değilse updateViewersCount içinde sessizce çıkacağız.
        updateViewersCount(response)
    }

    private fun updateViewersCount(viewers: List<StalkerCandidateWithMetadataModel>?) {
        // Example: a non-premium user with 3 viewers sees "3" and with 0 sees "?". A premium user
        // with a null list gets null text, which leaves the field empty.
        when (AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false)) {
            true -> view?.findViewById<TextView>(R.id.txt_profile_viewers_count)?.apply {
                text = viewers?.size?.toString()
            }

            false -> view?.findViewById<TextView>(R.id.txt_profile_viewers_count)?.apply {
                text = if ((viewers?.size ?: 0) > 0) viewers?.size?.toString() else "?"
            }
        }
    }
}
