/*
 * Base class for the app's activities. On each creation it makes sure a shared crash handler is
 * the process default and styles the status bar for the running Android version. On every resume
 * it lets its ActivityControl react after the framework's own resume work.
 */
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

    companion object {
        // Held in the companion so all subclasses share one handler. Comparing against it lets
        // later activities see that it is already installed and skip wrapping it again.
        private var crashHandler: Thread.UncaughtExceptionHandler? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the process-wide default handler unless it is already this one. It logs with the
        // application context, so it keeps no activity, then hands on to the previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The null test matters while crashHandler is still null. Without it, previous !==
        // crashHandler would be false and nothing would be installed.
        if (previous == null || previous !== crashHandler) {
            val context = applicationContext
            crashHandler = Thread.UncaughtExceptionHandler { t, e ->
                Toolkit.logException("Base", e, UUID.fromString("00000000-0000-0000-0000-000000000000"), context)
                previous?.uncaughtException(t, e)
            }
            Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        }

        val window = this.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // From API 23 the light status bar flag asks for dark status bar icons. Assigning
            // systemUiVisibility replaces every other visibility flag on the decor view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val decor = window.decorView
                decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

            } else {
                // On API 21 and 22 the translucent flag is cleared and bar backgrounds are enabled
                // so that statusBarColor takes effect. Below API 21 nothing is changed.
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
