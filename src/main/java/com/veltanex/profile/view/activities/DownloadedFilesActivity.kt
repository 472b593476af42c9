package com.veltanex.profile.view.activities

import android.os.Bundle
import androidx.navigation.findNavController
import com.veltanex.profile.R

class DownloadedFilesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloaded_files)
        // Intent extras become the arguments of the downloads graph's start destination.
        findNavController(R.id.nav_host_fragment)
            .setGraph(R.navigation.nav_downloads, intent.extras)
    }
}
