/*
 * Unlocks a connected token with a password and routes the user onward. On create, the screen
 * skips straight to the main menu if the token is connected, its account is initialized and it is
 * already authenticated; otherwise it wires up the login and disconnect buttons. Login runs the
 * token's startKryptos on an IO coroutine, then moves to the main thread to act on the returned
 * LoginState. A successful session opens a menu, and every other state shows an error alert
 * through showMessage. Disconnect logs the token out, drops the device connection and returns to
 * the search screen.
 */
package com.gartenex.kryptos.ui.login

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.ui.BaseActivity
import com.gartenex.kryptos.ui.main.EncryptMenuActivity
import com.gartenex.kryptos.ui.main.MainMenuActivity
import com.gartenex.kryptos.utils.AlertMessage
import com.gartenex.kryptos.utils.Enums
import com.talbevel.security.plugin.SOF_AppLib
import com.talbevel.security.plugin.SOF_DeviceLib

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {

    private lateinit var app: SOF_AppLib
    private val _token = PresentToken.getInstance()

    private lateinit var txtDeviceName: TextView
    private lateinit var devicePassword: EditText
    private lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // This reads PresentToken.sofName when the screen is created, before any login click sets
        // that shared name to null.
        app = SOF_DeviceLib.SOF_GetInstance(PresentToken.sofName)
        progressDialog = ProgressDialog(this, R.style.AlertDialogStyle)
        txtDeviceName = findViewById<TextView>(R.id.txtDeviceName2)
        devicePassword = findViewById<EditText>(R.id.devicePassword)
        txtDeviceName.text = AppController.devicename

        // All three checks must pass to skip the password. If any one fails, the login screen
        // stays.
        if (_token.isTokenConnected() && _token.isAccountInit() && _token.account.authenticationStatus) {
            val intent = Intent(this, MainMenuActivity::class.java).addFlags(FLAG_ACTIVITY_NEW_TASK).addFlags(FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
            return
        }
        findViewById<View>(R.id.btnLogin).setOnClickListener {
            // The shared name is cleared before each login attempt, not only the first.
            PresentToken.sofName = null
            hideKeyboard(it)
            StartKryptos()
        }
        findViewById<Button>(R.id.disconnectButton).setOnClickListener{
            disconnect()
        }
    }

    /**
     * Back is swallowed, so the only ways out of this screen are the login and disconnect paths.
     */
    override fun onBackPressed() {
        return
    }

    /**
     * Logout happens before the device disconnect. The search screen then opens with the back
     * stack cleared.
     */
    fun disconnect(){
        _token.logout()
        SOF_DeviceLib.SOF_Disconnect()
        startActivity(Intent(this, SearchActivity::class.java).addFlags(FLAG_ACTIVITY_CLEAR_TOP).addFlags(FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun StartKryptos() {
        try {

            progressDialog.setMessage(getText(R.string.waitmessage))
            progressDialog.show()
            // The dialog cannot be dismissed by the user while the password check runs.
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)

            // startKryptos runs off the main thread. Its result is handed to a Main-dispatcher
            // coroutine because dialogs, alerts and activity starts must happen on the UI thread.
            CoroutineScope(Dispatchers.IO).launch {

                val initResult = _token.startKryptos(devicePassword.text.toString())
                CoroutineScope(Dispatchers.Main).launch {
                    when (initResult) {
                        Enums.LoginState.OnlineSession, Enums.LoginState.OfflineSession -> {
                            // On either session type, the device name is stored under "DeviceID"
                            // in the private "krypto" preferences before navigating.
                            applicationContext.getSharedPreferences("krypto", Context.MODE_PRIVATE).edit().putString("DeviceID", AppController.devicename).apply()
                            AppController.activityResumed()
                            progressDialog.dismiss()

                            // A pending encrypt-menu file sends the user to EncryptMenuActivity
                            // instead of the main menu.
                            if(AppController.getEncryptMenuFile() == null)
                                startActivity(Intent(this@LoginActivity, MainMenuActivity::class.java).addFlags(FLAG_ACTIVITY_CLEAR_TASK).addFlags(FLAG_ACTIVITY_CLEAR_TOP))
                            else
                                startActivity(Intent(this@LoginActivity, EncryptMenuActivity::class.java).addFlags(FLAG_ACTIVITY_CLEAR_TASK).addFlags(FLAG_ACTIVITY_CLEAR_TOP))
                            finish()
                        }

                        // Wrong password and frozen account only show the alert, so the user stays
                        // here and can retry.
                        Enums.LoginState.WrongPassword -> showMessage(R.string.wrongpassword)

                        // A locked account also disconnects once the alert's OK callback runs.
                        Enums.LoginState.AccountLocked -> showMessage(R.string.locked_error){disconnect()}

                        Enums.LoginState.AccountFreezed -> showMessage(R.string.freezed_error)

                        //Device deconnected while login
                        Enums.LoginState.NoToken, Enums.LoginState.TokenNotFound ->
                            showMessage(R.string.token_connection_loss) { disconnect() }

                        // Certificate problems, like every state not matched above, only show an
                        // alert.
                        Enums.LoginState.NoCertificate, Enums.LoginState.InvalidCertificate ->
                            showMessage(R.string.certificate_error)

                        else -> showMessage(R.string.unexpectederror)
                    }
                }
            }
        } catch (ex: Exception) { showMessage(R.string.unexpectederror) }
    }

    //Shorter version
    fun showMessage(message: Int) = showMessage(message){}

    /**
     * Every error path goes through this method. It dismisses the progress dialog, clears
     * FLAG_NOT_TOUCHABLE, shows the alert with the ok callback, and calls SOF_Logout on the
     * token's sofApp.
     */
    fun showMessage(message: Int, ok: () -> Unit) {
        progressDialog.dismiss()
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        AlertMessage(this, R.string.error_title, message).showAlert(ok)
        PresentToken.getInstance().sofApp.SOF_Logout()
    }

    /**
     * Hides the soft keyboard using the clicked view's window token.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
