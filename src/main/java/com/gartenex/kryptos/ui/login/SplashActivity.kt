/*
 * Starts the app behind a splash screen. It makes sure location permission and then storage
 * permission are granted. After a one-second pause on a worker thread, it picks the next screen.
 * Each permission request ends in onRequestPermissionsResult, which calls initKryptos again, so
 * the checks start over. kryptosThread copies any shared file into the cache, then routes to
 * search, lock, login, main menu or encrypt menu based on the token state, the stored PIN entry
 * and whether data was shared.
 */
package com.gartenex.kryptos.ui.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.ui.BaseActivity
import com.gartenex.kryptos.ui.main.EncryptMenuActivity
import com.gartenex.kryptos.ui.main.MainMenuActivity
import com.gartenex.kryptos.utils.AlertMessage
import com.gartenex.kryptos.utils.KryptosFile
import com.gartenex.kryptos.utils.getFileName
import com.gartenex.kryptos.utils.write
import java.io.File
import kotlin.system.exitProcess

class SplashActivity : BaseActivity() {
    private val token = PresentToken.getInstance()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        initKryptos()
    }

    /**
     * This is entered again after each granted request, and the worker thread starts only once
     * both permissions are held.
     */
    private fun initKryptos() {
        this.requestPermissions({
            object : Thread() {
                override fun run() {
                    // Sleeping off the main thread keeps the splash layout drawn during the pause.
                    sleep(1000)
                    kryptosThread()
                }
            }.start()
        })
    }

    fun kryptosThread() {
        var intentAction = intent
        intentAction.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intentAction.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

        if (intentAction.clipData != null || intentAction.dataString != null) {
            // Copy the shared file into the cache directory
            val uri = intentAction.clipData?.getItemAt(0)?.uri ?: Uri.parse(intentAction.dataString)
            // Only the first clip item is used, and without clip data the data string is parsed as
            // the URI. The copy goes straight into cacheDir under the name from getFileName.
            val file = File(cacheDir.absolutePath + "/" + uri.getFileName(this))
            // A null stream yields null, which fails the == true test, so AppController gets the
            // file only after a successful write.
            if (contentResolver.openInputStream(uri)?.write(file) == true)
                AppController.setEncryptMenuFile(KryptosFile(file))
        }
        val intent: Intent
        if (!token.isTokenConnected()) {
            intent = Intent(this, SearchActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        } else if (!token.isAccountInit() || !token.account.authenticationStatus) {
            // The token is connected but the account is not ready or not authenticated. The "pin"
            // entry that CreatePINActivity writes to the same "krypto" preferences chooses
            // LockActivity over LoginActivity.
            val sharedPref = applicationContext.getSharedPreferences("krypto", Context.MODE_PRIVATE)
            val encPin = sharedPref.getString("pin", null)
            intent = if (encPin != null) {
                Intent(this, LockActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            } else {
                Intent(this, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        } else {
            // The choice follows whether data was shared, not whether the copy above succeeded.
            intent = if (intentAction.clipData == null && intentAction.dataString == null) {
                Intent(this, MainMenuActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            } else {
                Intent(this, EncryptMenuActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
        startActivity(intent)
        finish()
    }

    /**
     * Location is checked before storage, and a permission is requested only from the alert's
     * callback. Codes 111 and 112 must match the branches in onRequestPermissionsResult.
     */
    private fun requestPermissions(success: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertMessage(this, R.string.info_title, R.string.requestLocation).showAlert {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 111)
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertMessage(this, R.string.info_title, R.string.requestStorage).showAlert {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 112)
            }
        } else {
            success()
        }
    }

    /**
     * An empty grantResults counts as a denial. A grant restarts initKryptos, so after location
     * (111) is granted, storage is checked next and may raise 112.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            111 -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    initKryptos()
                } else {
                    // A denial ends the process after the alert, so the app must be relaunched.
                    AlertMessage(this, R.string.error_title, R.string.requestLocation_and_relaunch).showAlert {
                        finish()
                        exitProcess(0)
                    }
                }
                return
            }
            112 -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    initKryptos()
                } else {
                    AlertMessage(this, R.string.error_title, R.string.requestStorage_and_relaunch).showAlert {
                        finish()
                        exitProcess(0)
                    }
                }
                return
            }
            else -> {
                return
            }
        }
    }
}
