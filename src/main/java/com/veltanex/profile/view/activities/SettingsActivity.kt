/*
 * Hosts SettingsFragment in settings_container and closes through the nav_menu button.
 */
package com.veltanex.profile.view.activities

import android.os.Bundle
import android.widget.ImageView
import com.veltanex.profile.R
import com.veltanex.profile.view.fragments.SettingsFragment

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // nav_menu acts like the system back action, closing the screen.
        findViewById<ImageView>(R.id.nav_menu).setOnClickListener {
            onBackPressed()
        }

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.settings_container, SettingsFragment())
            commit()
        }

    }
}
