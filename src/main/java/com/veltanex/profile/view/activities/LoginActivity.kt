package com.veltanex.profile.view.activities

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.LoginTipsPagerAdapter
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {

    /**
     * Set once the session cookies are found; reset only when the user fetch returns no user.
     */
    private var loginInProgress = false

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // Configuration overrides are not applied on API 21-22
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1) {
            return
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    private fun setupWebView(webView: WebView, layout: View) {
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.blockNetworkImage = false
        webView.settings.loadsImagesAutomatically = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // onPageFinished fires for every page and redirect, so this guard keeps the user
                // from being saved twice.
                if (loginInProgress) return
                val cookie = CookieManager.getInstance().getCookie(url)
                val cookies = cookie?.split(";")
                // Login is complete once both the user id and session cookies are present
                val currentCookies = cookies?.filter { c ->
                    c.contains("ds_user_id") || c.contains("sessionid")
                }

                // Exactly two matching entries are required. Any other count keeps the login page
                // showing.
                if (currentCookies?.size == 2) {
                    loginInProgress = true
                    // The full cookie string, not just the two matched entries, goes to the
                    // repository and is stored.
                    InstalibSDK.repository.refreshCookie(cookie)
                    getViewModel().loadCurrentUserWithCookie(cookie).observe(this@LoginActivity, Observer {
                        // No user came back (e.g. a network error): nothing is stored and the next
                        // page load tries again.
                        if (it?.user == null) { loginInProgress = false; return@Observer }
                        GlobalScope.launch {
                            storeSignedInUser(cookie, it)
                            // The storage work runs off the main thread, so switch back before
                            // starting an activity.
                            withContext(Dispatchers.Main) {
                                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                        }

                    })
                } else {
                    // Cookies are not complete yet, so show the login page instead of the welcome
                    // layout.
                    webView.visibility = WebView.VISIBLE
                    layout.visibility = View.GONE
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {}
        }

        webView.loadUrl(getString(R.string.login_url))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Wiped first so an earlier session cannot satisfy the cookie check in onPageFinished.
        CookieManager.getInstance().removeAllCookies(null)
        setupWebView(
            webView = findViewById(ViewIds.webview),
            layout = findViewById(ViewIds.lyt_welcome)
        )
        findViewById<ViewPager>(ViewIds.pager_security_tips).adapter =
            LoginTipsPagerAdapter(this@LoginActivity)
    }

}
