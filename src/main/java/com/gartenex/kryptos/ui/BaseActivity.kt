package com.gartenex.kryptos.ui

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.gartenex.kryptos.R
import com.gartenex.kryptos.utils.ActivityControl
import com.gartenex.kryptos.utils.Toolkit
import java.util.UUID

abstract class BaseActivity : AppCompatActivity() {

    var ac: ActivityControl = ActivityControl(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaces the process-wide default handler on every activity creation. It only logs and
        // does not call the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            Toolkit.logException("Base", e, UUID.fromString("00000000-0000-0000-0000-000000000000"), this)
        }

        val window = this.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val decor = window.decorView
                // Assigning replaces every other system UI flag with just the light status bar
                // flag.
                decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

            } else {
                // Translucent status must be cleared and bar backgrounds drawn for statusBarColor
                // to take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ContextCompat.getColor(this, R.color.statusbar_color)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ac.onResume()
    }

}
