package com.veltanex.profile.view.activities

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds

class IntroActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        findViewById<LinearLayout>(ViewIds.btn_login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            // Clearing the task makes login the only screen, so back cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

}
