/*
 * Searches for nearby Bluetooth tokens and connects to one, then moves on to a login or lock
 * screen. onCreate first pushes any stored error report. initialize then either jumps to the main
 * menu, when a token instance is already loaded, or sets up the device grid and fires the search
 * click. The click checks Bluetooth and location before scan loads the driver and lists devices on
 * an IO coroutine, updates the grid on the main thread and may auto-connect to the saved device.
 * selectDevice connects, reads the signing certificate and opens the next screen. onPause finishes
 * the activity unless awaitingResult was set before a settings screen was opened.
 */
package com.gartenex.kryptos.ui.login

import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.TokenLibrary.Services.Models.ErrorReport
import com.gartenex.kryptos.adapter.DevicesAdapter
import com.gartenex.kryptos.adapter.SelectDeviceListener
import com.gartenex.kryptos.ui.BaseActivity
import com.gartenex.kryptos.ui.main.MainMenuActivity
import com.gartenex.kryptos.utils.AlertMessage
import com.gartenex.kryptos.utils.LogHelper
import com.gartenex.kryptos.utils.keyIdentifier
import com.gartenex.kryptos.utils.toHexString
import com.google.gson.Gson
import com.talbevel.security.plugin.SOF_DeviceLib

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.spongycastle.asn1.x509.Extension

class SearchActivity : BaseActivity(), SelectDeviceListener {
    companion object {
        /**
         * Shared by all instances. scan auto-connects to the saved device only while this is true,
         * and selectDevice clears it after any successful connect, so later searches in the same
         * process wait for a tap.
         */
        var autoConnect = true
        const val DEFAULT_PIN = "12345678"
        /**
         * True as soon as one of the three commands exits with status 0. Each call waits for its
         * process, so this blocks the calling thread, which is the main thread when initialize
         * calls it.
         */
        fun isRooted(): Boolean {
            return canExecuteCommand("/system/xbin/which su")
                    || canExecuteCommand("/system/bin/which su")
                    || canExecuteCommand("which su")
        }

        /**
         * Any exception, for example when the command cannot be started, yields false. The finally
         * block destroys the process whether waitFor returns or throws.
         */
        private fun canExecuteCommand(command: String): Boolean {
            return try {
                val process = Runtime.getRuntime().exec(command)
                try { process.waitFor() == 0 } finally { process.destroy() }
            } catch (e: Exception) {
                false
            }

        }
    }
    private lateinit var animation: Animation
    internal var deviceList: MutableList<String>? = null
    lateinit var adapter: DevicesAdapter
    lateinit var progressDialog: ProgressDialog
    /**
     * Set just before startActivityForResult so that the next onPause clears it instead of
     * finishing the activity.
     */
    private var awaitingResult = false
    private val bluetoothSearch by lazy { findViewById<View>(R.id.bluetoothSearch) }
    private val bluetoothDevices by lazy { findViewById<RecyclerView>(R.id.bluetoothDevices) }
    internal fun isBluetoothDisabled(): Boolean {
        val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
        return !defaultAdapter.isEnabled
    }

    /**
     * Only the GPS provider is checked, so network-only location still counts as disabled.
     */
    internal fun isLocationDisabled(): Boolean {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // PushLog receives initialize as its callback, so with a stored report the screen setup
        // runs only when that callback fires. The stored report is removed once PushLog returns.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val preferences = this@SearchActivity.applicationContext.getSharedPreferences("krypto", Context.MODE_PRIVATE)
                // A stored crash report is sent first; initialization continues once it is pushed
                val exceptionJson = preferences.getString("exception", null)
                if (exceptionJson != null) {
                    val log = Gson().fromJson<ErrorReport>(exceptionJson, ErrorReport::class.java)
                    LogHelper.PushLog(log, this@SearchActivity) {
                        initialize()
                    }
                    preferences.edit().remove("exception").apply()
                } else
                    initialize()
            } catch (e: Exception) {
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving this screen ends it, so coming back always starts again from onCreate; a screen
        // opened for a result (Bluetooth or location settings) returns here instead.
        if (awaitingResult) awaitingResult = false else finish()
    }

    internal fun initialize() {
        // Note the order: SOF_GetInstance is called with sofName before sofName is checked for
        // null.
        if (SOF_DeviceLib.SOF_GetInstance(PresentToken.sofName) != null && PresentToken.sofName != null) {
            startActivity(Intent(this@SearchActivity, MainMenuActivity::class.java))
            finish()
        } else {
            // This empty list is the one handed to the adapter below. scan later replaces the
            // deviceList reference with a new filtered list.
            deviceList = ArrayList()
            // When Bluetooth is off, this only requests enabling. When location is off, it shows
            // an alert whose action opens location settings. In both cases no scan runs in that
            // pass.
            bluetoothSearch.setOnClickListener {
                bluetoothSearch.startAnimation(animation)
                if (isBluetoothDisabled()) {
                    val oIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    awaitingResult = true
                    startActivityForResult(oIntent, 1)
                } else {
                    if (isLocationDisabled()) {
                        val alertMessage = AlertMessage(this, R.string.warning, R.string.requestLocation)
                        alertMessage.showAlert {
                            val oIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            awaitingResult = true
                            startActivityForResult(oIntent, 1)
                        }
                        return@setOnClickListener
                    }
                    scan()
                }
            }
            val layoutManager = GridLayoutManager(
                applicationContext, 3
            )
            adapter = DevicesAdapter(deviceList, this, this)
            bluetoothDevices.setHasFixedSize(true)
            bluetoothDevices.adapter = adapter
            bluetoothDevices.layoutManager = layoutManager
            // The animation must be loaded before performClick below, because the click handler
            // starts it and the lateinit field would throw if it were still unset.
            animation = AnimationUtils.loadAnimation(applicationContext, R.anim.rotate)
            bluetoothSearch.startAnimation(animation)
            if (isRooted())
                AlertMessage(this@SearchActivity, R.string.warning, R.string.modified).showAlert()
            // Starts the first search as if the user had tapped the search button.
            bluetoothSearch.performClick()
        }

    }

    /**
     * Runs on IO. A nonzero result from loading the driver ends the search without any message. A
     * nonzero enumeration result, or an empty list after filtering, shows the no-token toast.
     */
    internal fun scan() {
        CoroutineScope(Dispatchers.IO).launch {
            val preferences = this@SearchActivity.applicationContext.getSharedPreferences("krypto", Context.MODE_PRIVATE)
            val value = preferences.getString("DeviceID", null)
            if (SOF_DeviceLib.SOF_LoadLibrary(this@SearchActivity, "2", "mToken K5 Bluetooth", "com.talbevel.security.plugin.driver.ble.BLEDriver", "K5RSA") != 0) {
                return@launch
            }

            val list = ArrayList<String>()
            if (SOF_DeviceLib.SOF_EnumDevices(this@SearchActivity, list) != 0) {
                showNoTokenToastMessage()
                return@launch
            }
            deviceList!!.clear()
            // Keep only token names containing "TR" and no ':' (addresses)
            deviceList = list.filter { s -> !s.contains(":") && s.contains("TR") }.toMutableList()
            if (deviceList!!.size == 0) {
                showNoTokenToastMessage()
                return@launch
            }
            // The adapter may only be touched on the main thread, so the refresh is posted there
            // while this coroutine goes on.
            CoroutineScope(Dispatchers.Main).launch {
                adapter.refreshTokenList(deviceList!!)
            }
            // Auto-connects only when the saved DeviceID is among the found names. control is true
            // when no pin is stored, which later routes to LoginActivity; otherwise it routes to
            // LockActivity.
            if (value != null && autoConnect) {
                if (deviceList!!.contains(value)) {
                    val pinStr = preferences.getString("pin", null)
                    selectDevice(value, pinStr == null)
                }
            }


        }
    }


    /**
     * Callers run on IO, so the toast is posted to the main thread.
     */
    internal fun showNoTokenToastMessage() {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@SearchActivity, R.string.bluetooth_scan_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Left empty so the back button does nothing on this screen.
     */
    override fun onBackPressed() {

    }

    override fun selectDevice(deviceName: String, control: Boolean) {
        // The progress dialog is created by a separate main-thread launch while the connect goes
        // ahead on IO, so the two run at the same time.
        CoroutineScope(Dispatchers.IO).launch {
            CoroutineScope(Dispatchers.Main).launch {
                progressDialog = ProgressDialog(this@SearchActivity, R.style.AlertDialogStyle)
                progressDialog.setMessage(resources.getText(R.string.waitmessage))
                progressDialog.show()
                progressDialog.setCancelable(false)
                progressDialog.setCanceledOnTouchOutside(false)
            }
            // Every connection uses the fixed DEFAULT_PIN. A nonzero result closes the dialog and
            // shows the connection-loss alert.
            val nRet = SOF_DeviceLib.SOF_Connect(deviceName, DEFAULT_PIN)
            if (nRet != 0) {
                CoroutineScope(Dispatchers.Main).launch {
                    progressDialog.dismiss()
                    val alertMessage = AlertMessage(this@SearchActivity, R.string.error_title, R.string.token_connection_loss)
                    alertMessage.showAlert()
                }
                return@launch
            }
            var isTokenLocked = false
            // The app is created on the token before its signing certificate is read. If no
            // certificate comes back, the key identifier stays unset and the token counts as
            // unlocked.
            PresentToken.getInstance().createSofApp()
            val signCert = PresentToken.getInstance().getKryptosData()
            if (signCert != null) {
                // The authority key identifier is stored as hex on the shared token object. For
                // the UID lookup, a subject such as "CN=A, UID=123, O=B" splits into three parts;
                // only "UID=123" yields a value, so single() returns "123". single() throws when
                // no part has a UID, or when more than one does.
                val extvalue = signCert.getExtensionValue(Extension.authorityKeyIdentifier.id)
                val tokenID = extvalue.keyIdentifier
                PresentToken.getInstance().authorityIdentifierKey = tokenID.toHexString()
                // The token's lock state is looked up by the UID part of the certificate subject
                isTokenLocked = PresentToken.getInstance()
                    .checkTokenLockState(signCert.subjectDN.toString().split(", ").map { it.splitToSequence("UID=").elementAtOrNull(1) }.filterNotNull().single(), deviceName)
            }
            // The dialog closes and autoConnect is cleared before the lock check. A locked token
            // is disconnected and the user stays on this screen.
            CoroutineScope(Dispatchers.Main).launch {
                progressDialog.dismiss()
                autoConnect = false
                if (isTokenLocked) {
                    val alertMessage = AlertMessage(this@SearchActivity, R.string.error_title, R.string.locked_error)
                    alertMessage.showAlert()
                    SOF_DeviceLib.SOF_Disconnect()
                    return@launch
                }
                val intent = if (control) Intent(this@SearchActivity, LoginActivity::class.java) else Intent(this@SearchActivity, LockActivity::class.java)
                // devicename is set before the next screen starts. finish then removes this screen
                // from the back stack.
                AppController.devicename = deviceName
                startActivity(intent)
                finish()
            }
        }
    }
}
