/*
 * Runs a four-digit PIN lock screen that unlocks the token login. Each digit tap fills the next
 * dot in views and appends to pin, while count tracks the position. The fourth digit triggers
 * StartKryptos. It turns the PIN into an AES key, decrypts the password stored Base64-encoded in
 * the "krypto" preferences, and passes it to startKryptos on an IO coroutine. The returned
 * LoginState is handled on the main thread, either by opening a menu or by calling showMessage,
 * which logs out and resets the PIN.
 */
package com.gartenex.kryptos.ui.login

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.KryptosVariable
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.encryption.AESEncryption
import com.gartenex.kryptos.ui.BaseActivity
import com.gartenex.kryptos.ui.main.EncryptMenuActivity
import com.gartenex.kryptos.ui.main.MainMenuActivity
import com.gartenex.kryptos.utils.AlertMessage
import com.gartenex.kryptos.utils.Enums.LoginState
import com.gartenex.kryptos.utils.AES256Key
import com.talbevel.security.plugin.SOF_DeviceLib

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Silences the deprecation warnings raised by ProgressDialog and Resources.getDrawable used below.
 */
@Suppress("DEPRECATION")
class LockActivity : BaseActivity(), Animation.AnimationListener   {
    /**
     * Read once when the activity is constructed, and the !! throws if AppController.devicename is
     * null then. It is shown on screen and saved as DeviceID after a successful login.
     */
    private val deviceName = AppController.devicename!!
    lateinit var progressDialog: ProgressDialog
    /**
     * Holds the digits entered so far; its length stays equal to count, from 0 to 4.
     */
    var pin = ""
    private val _token = PresentToken.getInstance()
    private lateinit var views: ArrayList<ImageView>
    /**
     * Counts the filled dots and is the index of the next dot to toggle. onClickNum raises it,
     * deleteNum lowers it and resetPinViews sets it to 0.
     */
    private var count:Int =0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        progressDialog = ProgressDialog(this, R.style.AlertDialogStyle)
        views = ArrayList()
        // The order added here is the fill order, so views[0] is the first digit's dot.
        views.add(findViewById<ImageView>(R.id.pin1))
        views.add(findViewById<ImageView>(R.id.pin2))
        views.add(findViewById<ImageView>(R.id.pin3))
        views.add(findViewById<ImageView>(R.id.pin4))
        val txtdevicename =findViewById<TextView>(R.id.txtDeviceName)
        txtdevicename.text = deviceName

        val disconnectButton = findViewById<Button>(R.id.disconnectButton)
        disconnectButton.setOnClickListener{
            disconnect()
        }
    }

    override fun onResume() {
        super.onResume()

        // If the token already has an authenticated account, the lock screen is skipped and
        // replaced by the main menu.
        if(_token.isTokenConnected() && _token.isAccountInit() && _token.account.authenticationStatus) {
            val intent = Intent(this, MainMenuActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            startActivity(intent)
            finish()
        }
    }


     /**
      * Ends the token session and the device connection, then opens SearchActivity with the task
      * cleared, so back cannot return here.
      */
     internal fun disconnect(){
        _token.logout()
        SOF_DeviceLib.SOF_Disconnect()

        startActivity(Intent(this, SearchActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
       /**
        * Toggles rather than sets: when the current drawable shares circle_enabled's constant
        * state it becomes disabled, otherwise enabled. Callers rely on each dot's state matching
        * count.
        */
       private fun changeColor(imageView: ImageView){
           var constantState = imageView.drawable.constantState
           val drawable = resources.getDrawable(R.drawable.circle_enabled)

            if(constantState == drawable.constantState)
                imageView.setImageResource(R.drawable.circle_disabled)
           else
                imageView.setImageResource(R.drawable.circle_enabled)

       }

        /**
         * Shakes the dots row and clears the PIN. Because changeColor toggles, every dot flips.
         * After a four-digit attempt all four are enabled, so this turns them all back to
         * disabled.
         */
        private fun resetPinViews(){
            val shake = AnimationUtils.loadAnimation(applicationContext, R.anim.shake)
            shake.setAnimationListener(this)
            val layout = findViewById<LinearLayout>(R.id.pinsView)
            layout.startAnimation(shake)

            pin = ""
            for(view in views){
                changeColor(view)
                count=0;
            }
       }

       /**
        * Left empty, so the back key does nothing on this screen.
        */
       override fun onBackPressed() {
       }


        override fun onAnimationStart(animation: Animation?) {
           //Animation Starts here
       }

        override fun onAnimationEnd(animation: Animation?) {
           //Animation Ends here

       }

        override fun onAnimationRepeat(animation: Animation?) {

       }
       /**
        * Appends the button's text and fills the dot at count. When count reaches 4 the unlock
        * starts, and later taps are ignored until count drops.
        */
       fun onClickNum(view: View){
           val num = view as Button
           if(count < 4){
               pin += num.text
               changeColor(views[count])
               count++
               if(count == 4)
                    StartKryptos()
           }



       }

    fun onClickLoginWithPassword(view: View){
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }


        private fun StartKryptos() {
        try {

            val prefs = applicationContext.getSharedPreferences("krypto", Context.MODE_PRIVATE)
            // The !! throws when no PIN was saved. The exception is caught below and reported as
            // an unexpected error.
            val encryptedpin= Base64.decode(prefs.getString("pin", null)!!, Base64.DEFAULT)
            val secretPinKey = pin.AES256Key
            val iv = KryptosVariable.sampleIV
            // If this returns null, hasPassword becomes false and a fixed string is sent as the
            // password. startKryptos receives both values.
            val unlockedPassword = AESEncryption.GCMDecrypt(secretPinKey,iv, encryptedpin)
            val password = unlockedPassword?.toString(Charsets.UTF_8) ?: "ss"
            val hasPassword = unlockedPassword !=null
            progressDialog.setMessage(getText(R.string.waitmessage))
            progressDialog.show()
            // The dialog is made non-cancelable so the user cannot dismiss it while the token call
            // runs.
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            // The token login runs off the main thread. Its result is handled in a Main-dispatcher
            // coroutine because the dialogs and activity changes that follow must run on the UI
            // thread.
            CoroutineScope(Dispatchers.IO).launch {

                val state = _token.startKryptos(password,hasPassword)


                CoroutineScope(Dispatchers.Main).launch {

                    when (state) {

                        LoginState.OnlineSession , LoginState.OfflineSession ->{
                            prefs.edit().putString("DeviceID",deviceName).apply()
                            AppController.activityResumed()
                            progressDialog.dismiss()
                            AppController.pinControl = true
                            // Opens EncryptMenuActivity when AppController holds an encrypt-menu
                            // file, otherwise the main menu.
                            if(AppController.getEncryptMenuFile() == null)
                                startActivity(Intent(this@LockActivity, MainMenuActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                            else
                                startActivity(Intent(this@LockActivity, EncryptMenuActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))

                            finish()
                        }

                        LoginState.NoToken, LoginState.TokenNotFound ->{
                            // The disconnect callback runs when the user confirms the alert, not
                            // when it appears.
                            showMessage(R.string.token_connection_loss){disconnect()}
                        }

                        LoginState.NoCertificate, LoginState.InvalidCertificate -> {
                            showMessage(R.string.certificate_error)
                        }

                        LoginState.WrongPassword -> {
                            showMessage(R.string.wrongpassword)
                        }

                        LoginState.AccountLocked -> {
                            showMessage(R.string.locked_error) { disconnect() }
                        }

                        LoginState.AccountFreezed -> {
                            showMessage(R.string.freezed_error)
                        }

                        LoginState.PasswordChanged -> {
                            showMessage(R.string.password_has_changed) {

                                // Clears the saved encrypted PIN, so the user must sign in with
                                // the password on LoginActivity again.
                                this@LockActivity.getSharedPreferences("krypto", Context.MODE_PRIVATE).edit().putString("pin", null).apply()
                                AppController.pinControl = false
                                this@LockActivity.startActivity(Intent(this@LockActivity,LoginActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))

                                this@LockActivity.finish()

                            }

                        }

                        else -> showMessage(R.string.unexpectederror)
                    }
                }
            }
        }catch (e: Exception){
           // Only exceptions thrown before the coroutine launches reach this block, such as a
           // missing stored PIN. Failures inside the coroutine are not caught here.
           showMessage(R.string.unexpectederror)
        }
    }
       /**
        * Drops the last digit and toggles the dot at the new count back. At count 0 it does
        * nothing.
        */
       fun deleteNum(view: View){
           if(count > 0) {
               pin = pin.substring(0, (pin.length - 1))
               count--
               changeColor(views[count])
           }
       }

     @JvmOverloads
     fun showMessage(message:Int,ok:()->Unit={}) {

        progressDialog.dismiss()
        // Clears any NOT_TOUCHABLE window flag so the alert can be tapped.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        AlertMessage(this, R.string.error_title, message).showAlert(ok)
         // Logs out of the token app as soon as the alert is shown, not after ok. resetPinViews
         // then lets the next attempt start from an empty PIN.
         PresentToken.getInstance().sofApp.SOF_Logout()
        resetPinViews()


     }
}
