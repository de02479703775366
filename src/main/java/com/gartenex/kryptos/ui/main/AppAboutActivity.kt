package com.gartenex.kryptos.ui.main

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import com.gartenex.kryptos.BuildConfig
import com.gartenex.kryptos.R
import com.gartenex.kryptos.ui.BaseActivity

/**
 * Shows the app's name and version; opened from the About row of the settings.
 */
class AppAboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.appVersion).text = getString(R.string.app_version, BuildConfig.VERSION_NAME)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
    }
}
