/*
 * Builds the preferences screen from XML and attaches a click or change listener to each entry
 * that needs one. These entries cover rating the app, clearing search history, restoring a
 * purchase, opening the policy dialogs, switching language and switching theme. The premium flag
 * lives in appStorage under "IS_USER_PREMIUM", and the purchase-restore flow reads and writes it.
 * The rating dialog reports back through the RatingDialogListener methods. These store the rating
 * in a Firestore document per user, and for ratings of 4 or more they open the app's store
 * listing.
 */
package com.veltanex.profile.view.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.veltanex.profile.App
import com.veltanex.profile.R
import com.veltanex.profile.AppServices
import com.veltanex.profile.database.storage.AppStorage
import com.veltanex.profile.database.storage.AppStorageImpl
import com.veltanex.profile.utils.ImageLoader
import com.veltanex.profile.view.activities.BaseActivity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rating.dialog.library.RatingDialog
import rating.dialog.library.listener.RatingDialogListener

class SettingsFragment: PreferenceFragmentCompat(), RatingDialogListener {

    /**
     * Assigned in onCreate; the listeners read it only when a preference is clicked, and the ?.
     * calls skip the work while it is null.
     */
    var appStorage: AppStorage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appStorage = AppStorageImpl(requireContext())
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        this.setPreferencesFromResource(R.xml.preferences, rootKey)

        val versionPreference = findPreference("version")
        // The version shown is a fixed text, not one read from the package, so the title reads as
        // the localized label followed by ": 1.0.0".
        versionPreference?.title = "${getString(R.string.preferences_title_version)}: 1.0.0"

        val rateUsPreference = findPreference("rateus")
        rateUsPreference?.setOnPreferenceClickListener {
            showRatingDialog()
            true
        }

        val privacy = findPreference("privacy")
        val disclaimer = findPreference("disclaimer")
        val clearSearch = findPreference("clear_search")
        val restorePurchase = findPreference("restore_purchase")

        clearSearch?.setOnPreferenceClickListener {
            // GlobalScope runs the delete on a background dispatcher and is not cancelled with the
            // fragment, so the work can finish after the screen is gone.
            GlobalScope.launch {
                (AppServices.db.searchHistoryDao().deleteAllSearchHistory())
                withContext(Dispatchers.Main) {
                    // isAdded is checked after the switch to Main because requireContext throws
                    // once the fragment is detached.
                    if (isAdded) Toast.makeText(requireContext(), getString(R.string.pref_search_history_clear), Toast.LENGTH_LONG).show()
                }
            }
            true
        }

        restorePurchase?.setOnPreferenceClickListener {
            val isUserPremium = appStorage?.getBoolean("IS_USER_PREMIUM", false)
            // A user already flagged premium gets the restored message straight away, with no
            // billing query.
            if(isUserPremium == true) {
                if(isAdded()) {
                    Toast.makeText(requireContext(), getString(R.string.pref_purchase_restore), Toast.LENGTH_LONG).show()
                }
            } else {
                // One of two billing paths is chosen by App.huaweiBillingRepository.isSupported;
                // either way a positive result stores the premium flag as true and shows the
                // restored message.
                if(App.huaweiBillingRepository.isSupported(requireContext())) {
                    App.huaweiBillingRepository.obtainOwnedPurchases { userPrefSetUp, isAppPreviouslyPurchased ->
                        if(userPrefSetUp && !isAppPreviouslyPurchased) {
                            appStorage?.storeBoolean("IS_USER_PREMIUM", true)
                            Toast.makeText(requireContext(), getString(R.string.pref_purchase_restore), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(requireContext(), getString(R.string.pref_purchase_not_owned), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    // The connection is started before the owned-purchases query, whose callback
                    // receives a response code.
                    App.billingRepository.startConnection(null)
                    App.billingRepository.queryOwnedPurchases {
                        if(isAdded()) {
                            // The result is handled on the UI thread before storage and Toasts are
                            // touched, and only while the fragment is still added.
                            requireActivity().runOnUiThread {
                                // 0 is the billing "OK" response code
                                if(it == 0) {
                                    appStorage?.storeBoolean("IS_USER_PREMIUM", true)
                                    Toast.makeText(requireContext(), getString(R.string.pref_purchase_restore), Toast.LENGTH_LONG).show()
                                } else {
                                    Toast.makeText(requireContext(), getString(R.string.pref_purchase_not_owned), Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                }

            }
            true
        }

        privacy?.setOnPreferenceClickListener {
            // The number picks the page in PolicyDialogFragment: 1 is the privacy policy and 2
            // falls through to the terms page. Both dialogs use the child fragment manager.
            PolicyDialogFragment.newInstance(1).show(childFragmentManager, "privacy_policy")
            true
        }
        disclaimer?.setOnPreferenceClickListener {
            PolicyDialogFragment.newInstance(2).show(childFragmentManager, "privacy_policy")
            true
        }

        val appLanguage = findPreference("applanguage") as ListPreference?
        appLanguage?.setOnPreferenceChangeListener { preference, newValue ->
            appStorage?.storeBoolean("LanguageChange", true)
            if(newValue == "default"){
                context?.let {
                    // "default" maps to the device's current language code, for example "en",
                    // rather than to a stored choice.
                    val currentLanguage = Locale.getDefault().language
                    ImageLoader.setLocale(it, currentLanguage)
                }
            } else {
                context?.let {
                    ImageLoader.setLocale(it, newValue.toString())
                }

            }
            if(isAdded() && activity != null){
                // Recreating the activity rebuilds its views with the newly set locale.
                requireActivity().recreate()
            }
            // Returning true lets the ListPreference save newValue as the selected entry.
            true
        }

        val theme = findPreference("theme") as ListPreference?
        theme?.setOnPreferenceChangeListener { preference, newValue ->
            if(newValue == "0"){
                context?.setTheme(R.style.AppTheme)
            } else {
                // The style is looked up by name: a value of "Dark" looks for a style named
                // "DarkTheme". getIdentifier returns 0 when no such style exists, so the theme is
                // left unchanged.
                val resId: Int = resources.getIdentifier(""+ newValue + "" + "Theme", "style", context?.packageName)
                if (resId > 0) {
                    context?.setTheme(resId)
                }
            }
            true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun showRatingDialog() {
        val builder = RatingDialog.Builder()
        builder.setPositiveButtonText(getString(R.string.rating_submit))
        builder.setNegativeButtonText(getString(R.string.rating_cancel))
        builder.setNeutralButtonText(getString(R.string.rating_later))
        builder.setNoteDescriptions(listOf(
            getString(R.string.rating_very_bad),
            getString(R.string.rating_not_good),
            getString(R.string.rating_quite_ok),
            getString(R.string.rating_very_good),
            getString(R.string.rating_excellent)
        ))
        builder.setDefaultRating(5)
        builder.setCommentInputEnabled(true)
        builder.setTitle(getString(R.string.rating_title))
        builder.setDescription(getString(R.string.rating_description))
        builder.setStarColor(R.color.colorPrimary)
        builder.setNoteDescriptionTextColor(R.color.black)
        builder.setTitleTextColor(R.color.black)
        builder.setDescriptionTextColor(R.color.black)
        builder.setCommentTextColor(R.color.black)
        builder.setCommentBackgroundColor(R.color.grey_line)
        builder.setWindowBackgroundColor(R.color.white)
        builder.setHint(getString(R.string.rating_comment_hint))
        builder.setHintTextColor(R.color.colorPrimary)
        // Neither the back button nor a touch outside closes the dialog, so the user must pick one
        // of its three buttons.
        builder.setCancelable(false)
        builder.setCanceledOnTouchOutside(false)
        val dialog = builder.create(requireActivity())
        // This fragment implements RatingDialogListener and is set as the dialog's target with
        // request code 100.
        dialog.setTargetFragment(this, 100)
        dialog.show()
    }

    override fun onRatingSubmitted(rateValue: Int) {
        val data = hashMapOf("rate" to rateValue, "userId" to BaseActivity.currentUser?.userId, "userName" to BaseActivity.currentUser?.userName)
        // The document id is the current user's id as a string, so each user has one feedback
        // document and every new submission overwrites it.
        BaseActivity.firestoreDB.collection("app_feedback").document(BaseActivity.currentUser?.userId.toString())
            .set(data)
            .addOnCompleteListener {
                // The completion listener runs whether the write succeeds or fails. A rating of 4
                // or 5 opens the store listing, while 3 or lower does not.
                if(rateValue >= 4) {
                    launchStoreListing()
                }
            }
    }

    override fun onPositiveButtonClicked(rateValue: Int, comment: String) {
        // Same write as onRatingSubmitted with the typed comment added, so each user's document
        // always holds only the latest submission.
        val data = hashMapOf("comment" to comment, "rate" to rateValue, "userId" to BaseActivity.currentUser?.userId, "userName" to BaseActivity.currentUser?.userName)
        BaseActivity.firestoreDB.collection("app_feedback").document(BaseActivity.currentUser?.userId.toString())
            .set(data)
            .addOnCompleteListener {
                if(rateValue >= 4) {
                    launchStoreListing()
                }
            }
    }

    override fun onNegativeButtonClicked() = Unit

    override fun onNeutralButtonClicked() = Unit

    private fun launchStoreListing() {
        val appPackageName = context?.packageName
        try {
            // The store app's market scheme is tried first; when no activity can handle it, the
            // catch opens the web page of the store listing instead. With no context neither
            // opens.
            context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }
}
