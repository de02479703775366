/*
 * Saves a 4-character PIN after the token password has been verified. The three fields are checked
 * for emptiness first. A worker thread then logs in to the token with the password, and only after
 * that validates the PIN. It stores the password, encrypted under a key from the PIN, in shared
 * preferences. SplashActivity reads that same "krypto"/"pin" entry to choose the lock screen, and
 * all UI feedback is posted back with runOnUiThread.
 */
package com.gartenex.kryptos.ui.main

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.KryptosVariable
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.encryption.AESEncryption
import com.gartenex.kryptos.ui.BaseActivity
import com.gartenex.kryptos.utils.AES256Key
import com.google.android.material.textfield.TextInputEditText
import com.talbevel.security.plugin.SOF_DeviceLib

class CreatePINActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_pin)
        findViewById<Button>(R.id.btnPinSave).setOnClickListener {
            var password = "${findViewById<TextInputEditText>(R.id.txtPassword).text}"
            var pin = "${findViewById<TextInputEditText>(R.id.txtPin).text}"
            var pinConfirm = "${findViewById<TextInputEditText>(R.id.txtPinConfirm).text}"

            // Empty fields are rejected before any token call, while the PIN checks wait until the
            // login has succeeded.
            if (pin != "" && pinConfirm != "" && password != "") {
                Thread {
                    // When no instance is returned for PresentToken.sofName, the thread ends
                    // without any message.
                    val sof = SOF_DeviceLib.SOF_GetInstance(PresentToken.sofName)
                    if (null != sof) {
                        val pnRetryCount = IntArray(1)
                        val ret = sof.SOF_Login(password, pnRetryCount)

                        // Only a return of 0 is treated as a correct password, and any other value
                        // shows wrongpassword.
                        if (ret == 0) {
                            if (pin == pinConfirm) {
                                // The length counts characters, not digits. For example, "1234"
                                // passes, while "123" or "12345" shows pinlengtherr.
                                if (pin.length == 4) {
                                    val encKey = pin.AES256Key

                                    // The password bytes are encrypted with GCMEncrypt under the
                                    // key that AES256Key gives for the PIN and under
                                    // KryptosVariable.sampleIV. The result is then Base64-encoded
                                    // with DEFAULT flags so it can be kept as a string.
                                    val encodedBytes = Base64.encode(AESEncryption.GCMEncrypt(encKey, KryptosVariable.sampleIV, password.toByteArray()), Base64.DEFAULT)
                                    Log.d("CreatePINActivity", "encodedBytes stored")
                                    val sharedPref = applicationContext.getSharedPreferences("krypto", Context.MODE_PRIVATE)
                                    with (sharedPref.edit()) {
                                        // Once this entry exists, SplashActivity routes to
                                        // LockActivity instead of LoginActivity, and apply saves
                                        // it asynchronously.
                                        this.putString("pin", String(encodedBytes))
                                        apply()
                                    }
                                    // Toasts and view changes must run on the main thread, and the
                                    // fields are cleared and pinControl set before finish closes
                                    // the screen.
                                    runOnUiThread {
                                        Toast.makeText(this, R.string.passwordchanged, Toast.LENGTH_SHORT).show()
                                        findViewById<TextInputEditText>(R.id.txtPin).setText("")
                                        findViewById<TextInputEditText>(R.id.txtPinConfirm).setText("")
                                        findViewById<TextInputEditText>(R.id.txtPassword).setText("")
                                        AppController.pinControl = true
                                        finish()
                                    }
                                } else {
                                    runOnUiThread { Toast.makeText(this, R.string.pinlengtherr, Toast.LENGTH_SHORT).show() }
                                }
                            } else {
                                runOnUiThread { Toast.makeText(this, R.string.pinnotmatch, Toast.LENGTH_SHORT).show() }
                            }
                        } else {
                            runOnUiThread { Toast.makeText(this, R.string.wrongpassword, Toast.LENGTH_SHORT).show() }
                        }
                    }
                }.start()
            } else {
                runOnUiThread { Toast.makeText(this, R.string.pinempty, Toast.LENGTH_SHORT).show() }
            }
        }
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
    }
}
