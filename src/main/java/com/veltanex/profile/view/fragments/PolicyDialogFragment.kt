/*
 * Shows either the privacy policy or the terms page in a full-screen, cancelable dialog whose
 * WebView loads a URL taken from string resources. The page choice travels as an Int in the
 * arguments Bundle: newInstance writes it through setPageType, and pageType reads it back when
 * onCreateView builds the view, so it survives re-creation of the fragment. onStart then stretches
 * the dialog window to fill the screen.
 */
package com.veltanex.profile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds

class PolicyDialogFragment : DialogFragment() {

    /**
     * Read from the Bundle on every access; with no arguments this yields 0, which onCreateView
     * shows as the terms page.
     */
    private val pageType get() = arguments?.getInt("pageType") ?: 0

    /**
     * Replaces the whole arguments Bundle, so call it before the fragment is added, as newInstance
     * does.
     */
    fun setPageType(type: Int) {
        arguments = bundleOf("pageType" to type)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        this.isCancelable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = inflater.inflate(R.layout.fragment_privacy_policy, container, false)
        // 1 shows the privacy policy, 3 leaves the page empty, anything else shows the terms
        if(pageType == 1) {
            layout.findViewById<TextView>(ViewIds.tv_main_tool_fullname).text = getString(R.string.purchase_dialog_privacy)
            layout.findViewById<WebView>(ViewIds.webview).loadUrl(getString(R.string.privacy_policy_url))
        } else if(pageType != 3) {
            layout.findViewById<TextView>(ViewIds.tv_main_tool_fullname).text = getString(R.string.purchase_dialog_terms)
            layout.findViewById<WebView>(ViewIds.webview).loadUrl(getString(R.string.terms_conditions_url))
        }

        val webViewSettings = layout.findViewById<WebView>(ViewIds.webview).settings
        // Pages keep their wide viewport instead of starting zoomed out to fit the screen.
        webViewSettings.loadWithOverviewMode = false
        webViewSettings.useWideViewPort = true

        layout.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener {
            dismiss()
        }
        return layout
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart, once the dialog window exists, so the window fills the screen instead
        // of wrapping its content.
        dialog?.window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object{
        fun newInstance(pageType: Int): PolicyDialogFragment {
            val policyDialog = PolicyDialogFragment()
            policyDialog.setPageType(pageType)
            return policyDialog
        }
    }
}
