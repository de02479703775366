/*
 * Checks on resume whether the token is still connected. If the connection is gone, it shows an
 * alert whose OK button logs out, disconnects the device and opens SearchActivity.
 */
package com.gartenex.kryptos.utils

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.ui.login.SearchActivity
import com.gartenex.kryptos.ui.login.SplashActivity
import com.talbevel.security.plugin.SOF_DeviceLib

class ActivityControl(private val activity: AppCompatActivity) {
    private val token = PresentToken.getInstance()

    fun onResume() {
        when(activity) {
            is SearchActivity, is SplashActivity -> {
                return
            }
        }

        if (token.isTokenConnected()) {
            return
        }

        return AlertMessage(activity, R.string.error_title, R.string.token_expired).showAlert {
            token.logout()
            SOF_DeviceLib.SOF_Disconnect()
            activity.startActivity(Intent(activity, SearchActivity::class.java))
        }
    }
}
