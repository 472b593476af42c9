package com.veltanex.profile.view.activities

import android.os.Bundle
import androidx.navigation.findNavController
import com.veltanex.profile.R

class HighlightActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_highlight)

        // Intent extras are passed through as arguments to the highlight graph's start
        // destination.
        findNavController(R.id.nav_host_fragment)
            .setGraph(R.navigation.nav_highlight, intent.extras)
    }
}
