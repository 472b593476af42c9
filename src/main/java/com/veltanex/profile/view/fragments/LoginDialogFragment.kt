/*
 * Signs in another account inside a full-screen dialog that holds a web view. After each page load
 * it reads the page's cookies. Once both the user id cookie and the session cookie are present,
 * the cookie goes to the repository and the view model loads the user with it.
 * BaseActivity.storeSignedInUser then stores the account on a background coroutine, and afterwards
 * onLogin runs on the main thread and the dialog closes. loginInProgress stops later page loads
 * from starting a second store and is cleared when no user comes back.
 */
package com.veltanex.profile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.LoginTipsPagerAdapter
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.viewmodel.MainViewModel
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adds another account: the same web sign-in as LoginActivity, in a dialog. The signed-in account
 * is stored as the new default and handed to onLogin.
 */
class LoginDialogFragment : DialogFragment() {

    /**
     * Both fields are set only by newInstance and are read during page loads, so the fragment must
     * be built through newInstance.
     */
    private lateinit var viewModel: MainViewModel
    private lateinit var onLogin: (AppUserModel?) -> Unit

    /**
     * Set once the session cookies are found, so the account is stored once.
     */
    private var loginInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // Wiped first so the current account's session cannot satisfy the cookie check.
        CookieManager.getInstance().removeAllCookies(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.activity_login, container, false)
        setupWebView(root.findViewById(ViewIds.webview), root.findViewById(ViewIds.lyt_welcome))
        root.findViewById<ViewPager>(ViewIds.pager_security_tips).adapter = LoginTipsPagerAdapter(requireContext())
        return root
    }

    private fun setupWebView(webView: WebView, layout: View) {
        // The sign-in page needs JavaScript.
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if (loginInProgress) return
                // The cookies for the finished page's url, as one string of name=value pairs
                // joined by semicolons.
                val cookie = CookieManager.getInstance().getCookie(url)
                // Example: "csrftoken=x; ds_user_id=5; sessionid=abc" splits into three parts and
                // keeps two, so the check passes; before sign-in, fewer parts remain.
                val currentCookies = cookie?.split(";")?.filter { c ->
                    c.contains("ds_user_id") || c.contains("sessionid")
                }
                if (currentCookies?.size == 2) {
                    loginInProgress = true
                    // Refreshed before the user is loaded, so the repository's requests carry the
                    // new session.
                    InstalibSDK.repository.refreshCookie(cookie)
                    // Taken while the fragment is attached, so the background coroutine never
                    // needs requireActivity.
                    val host = requireActivity() as BaseActivity
                    // Observed with the fragment as lifecycle owner, so the callback stops once
                    // the dialog is destroyed.
                    viewModel.loadCurrentUserWithCookie(cookie).observe(this@LoginDialogFragment, Observer {
                        // No user came back (e.g. a network error): nothing is stored and the next
                        // page load tries again.
                        if (it?.user == null) { loginInProgress = false; return@Observer }
                        // Storing runs off the main thread; only onLogin and dismiss switch back
                        // to Main.
                        GlobalScope.launch {
                            val appUserModel = host.storeSignedInUser(cookie, it)
                            withContext(Dispatchers.Main) {
                                onLogin(appUserModel)
                                // Dismissing after the state is saved would throw, so in that case
                                // the dialog is left open.
                                if (!isStateSaved) dismiss()
                            }
                        }
                    })
                } else {
                    // No session yet: the web view is shown so the user can sign in, and the
                    // welcome layout is hidden.
                    webView.visibility = WebView.VISIBLE
                    layout.visibility = View.GONE
                }
            }
        }
        // The url comes from string resources; onPageFinished runs for this page and for every
        // later one.
        webView.loadUrl(getString(R.string.login_url))
    }

    companion object {
        /**
         * Sets both fields before the fragment is attached; the page loads started in onCreateView
         * depend on them.
         */
        fun newInstance(viewModel: MainViewModel, onLogin: (AppUserModel?) -> Unit): DialogFragment {
            return LoginDialogFragment().apply {
                this.viewModel = viewModel
                this.onLogin = onLogin
            }
        }
    }
}
