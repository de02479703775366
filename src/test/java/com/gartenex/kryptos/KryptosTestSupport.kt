package com.gartenex.kryptos

import android.Manifest
import android.content.Context
import android.os.Looper
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.ui.login.SearchActivity
import com.gartenex.kryptos.utils.Enums
import com.talbevel.security.plugin.SOF_DeviceLib
import kotlinx.coroutines.runBlocking
import kryptos.apistub.KryptosApiStub
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Properties

/** What the app tests share: the token and API stand-ins, the host's state, and waiting for the app's threads. */
object KryptosTestSupport {
    val token: Properties = Properties().apply {
        KryptosTestSupport::class.java.getResourceAsStream("/kryptos-stub/token.properties")!!.use { load(it) }
    }
    val DEVICE: String = token.getProperty("device")
    val PASSWORD: String = token.getProperty("password")

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** A fresh API stand-in on a free port, with the app pointed at it. */
    fun startApi(): KryptosApiStub = KryptosApiStub.start(0).also {
        System.setProperty(KryptosApiStub.CLIENT_URL_PROPERTY, it.baseUrl())
    }

    /** Points the app at a port where no API answers. */
    fun apiDown() {
        System.setProperty(KryptosApiStub.CLIENT_URL_PROPERTY, "http://127.0.0.1:9")
    }

    /** The host as a user has it: permissions granted; the token, the app's statics and its preferences as new. */
    fun freshHost() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        System.clearProperty("kryptos.token.present")
        PresentToken.getInstance().logout()
        SOF_DeviceLib.SOF_Disconnect()
        PresentToken.getInstance().groups.clear()
        PresentToken.getInstance().connections.clear()
        AppController.pinControl = false
        AppController.devicename = null
        AppController.setEncryptMenuFile(null)
        SearchActivity.autoConnect = true
        app.getSharedPreferences("krypto", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** Connects the token as SearchActivity does. */
    fun connectToken() {
        SOF_DeviceLib.SOF_LoadLibrary(app, "2", "", "", "K5RSA")
        assertTrue(SOF_DeviceLib.SOF_Connect(DEVICE, SearchActivity.DEFAULT_PIN) == 0)
        AppController.devicename = DEVICE
        PresentToken.getInstance().createSofApp()
    }

    fun login(password: String = PASSWORD): Enums.LoginState = runBlocking { PresentToken.getInstance().startKryptos(password) }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
