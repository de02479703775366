/*
 * Runs the app's jobs end to end under Robolectric, always entering through SplashActivity. Each
 * step acts on a screen, then waitUntil idles the main looper until the app starts its next
 * activity or shows a dialog, and the test opens that activity itself with the started intent.
 * State lives in statics shared across tests: the PresentToken singleton, AppController, system
 * properties and the "krypto" preferences. freshHost resets them before and after each test. The
 * token's retry counter lasts for the whole JVM, so restore logs in with the right password before
 * resetting the host.
 */
package com.gartenex.kryptos.ui.login

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.KryptosTestSupport
import com.gartenex.kryptos.KryptosTestSupport.app
import com.gartenex.kryptos.KryptosTestSupport.waitUntil
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.ui.main.EncryptMenuActivity
import com.gartenex.kryptos.ui.main.MainMenuActivity
import com.gartenex.kryptos.utils.Enums
import com.gartenex.kryptos.utils.write
import com.talbevel.security.plugin.SOF_DeviceLib
import kryptos.apistub.KryptosApiStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/** The app jobs from launch to logout, run from SplashActivity on the token and API stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * The app uses this same singleton, so assertions read its connection, account and lists
     * directly.
     */
    private val token = PresentToken.getInstance()
    /**
     * Set by apiUp and stopped in restore; tests that stop it early set it to null so it is not
     * stopped twice.
     */
    private var api: KryptosApiStub? = null
    /**
     * Captured when the test instance is built, so restore can undo the handler that the crash
     * test installs.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Account GUID checked on the stub, so a lock sent by the login flow must be filed under this
     * value.
     */
    private val guid = "6f1c2d3e-4b5a-4c7d-8e9f-0a1b2c3d4e5f"

    /**
     * Clears authorityIdentifierKey so only this test's connect can fill it. Bluetooth and GPS are
     * switched on so search starts scanning without stopping to ask.
     */
    @Before
    fun host() {
        KryptosTestSupport.freshHost()
        token.authorityIdentifierKey = ""
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun restore() {
        // Order matters: the stub goes first, then the handler. The presence property is cleared
        // so connectToken finds the token even after a test hid it. Then a right login resets the
        // retries, and freshHost drops the connection and session that this login made.
        api?.stop()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        // Wrong tries count down the stand-in's retries for the whole JVM: a right login resets them.
        System.clearProperty("kryptos.token.present")
        KryptosTestSupport.connectToken()
        token.sofApp.SOF_Login(KryptosTestSupport.PASSWORD, IntArray(1))
        KryptosTestSupport.freshHost()
    }

    /**
     * Port 0 takes a free port; tests pass another resource to get different API answers, such as
     * a frozen account.
     */
    private fun apiUp(resource: String = KryptosApiStub.DATA_RESOURCE) =
        KryptosApiStub.start(0, resource).also { api = it; System.setProperty(KryptosApiStub.CLIENT_URL_PROPERTY, it.baseUrl()) }

    /** Waits for the next screen the app starts, checks which it is and opens it as the app does. */
    private fun <T : Activity> screen(cls: Class<T>): ActivityController<T> {
        // nextStartedActivity pops one started intent per call, so each wait takes exactly the
        // next screen the app asked for.
        var intent: Intent? = null
        waitUntil { intent = shadowOf(app as android.app.Application).nextStartedActivity; intent != null }
        assertEquals(cls.name, intent!!.component!!.className)
        // setup runs create, start and resume with the intent the app built, extras included.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private fun <T : Activity> next(cls: Class<T>): T = screen(cls).get()

    /**
     * The default intent is a plain launch; tests pass an ACTION_VIEW intent to open a file the
     * way another app would.
     */
    private fun launch(intent: Intent = Intent(app, SplashActivity::class.java)) =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    /**
     * Dialogs shown earlier stay in the shadow's list, so only a showing one whose message text
     * matches the resource counts; the last match is taken.
     */
    private fun dialog(message: Int): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == app.getText(message) }

    private fun awaitDialog(message: Int): AlertDialog { waitUntil { dialog(message) != null }; return dialog(message)!! }

    private fun click(d: AlertDialog, which: Int = DialogInterface.BUTTON_POSITIVE) {
        // Waiting for the dismissal lets the app's reaction to the button run before the test goes
        // on.
        d.getButton(which).performClick(); waitUntil { !d.isShowing }
    }

    /** Splash -> search -> tap the listed token. */
    private fun tapToken(): SearchActivity {
        launch()
        return tapToken(next(SearchActivity::class.java))
    }

    private fun tapToken(search: SearchActivity): SearchActivity {
        val list = search.findViewById<RecyclerView>(R.id.bluetoothDevices)
        // A row exists in the view only after the RecyclerView lays it out, so the wait needs both
        // a count of one and a laid-out child.
        waitUntil { list.adapter!!.itemCount == 1 && list.getChildAt(0) != null }
        assertEquals(KryptosTestSupport.DEVICE, list.getChildAt(0).findViewById<TextView>(R.id.txt_bluetooth_device_name).text)
        // Tapping the symbol, not the row, is what starts the connect in this layout.
        list.getChildAt(0).findViewById<View>(R.id.device_symbol).performClick()
        return search
    }

    private fun typePassword(login: LoginActivity, password: String) {
        login.findViewById<TextView>(R.id.devicePassword).text = password
        login.findViewById<View>(R.id.btnLogin).performClick()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Points the app at an API whose session calls reach the stand-in and whose lists fail, as when the network drops after login. */
    private fun listsFail(stub: KryptosApiStub): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/") { exchange ->
            var status = 500
            var answer = ByteArray(0)
            // Only paths under /api/session/ are forwarded; every other path keeps status 500 and
            // an empty body.
            if (exchange.requestURI.path.startsWith("/api/session/")) {
                val c = URL(stub.baseUrl() + exchange.requestURI.path).openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.doOutput = true
                c.outputStream.use { it.write(exchange.requestBody.readBytes()) }
                status = c.responseCode
                // HttpURLConnection throws from inputStream for error codes, so non-200 answers
                // are read from errorStream.
                answer = (if (status == 200) c.inputStream else c.errorStream).use { it.readBytes() }
            }
            exchange.sendResponseHeaders(status, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
        // The app reads its base URL from this property, so from here on every call goes through
        // this server.
        System.setProperty(KryptosApiStub.CLIENT_URL_PROPERTY, "http://127.0.0.1:${address.port}")
    }

    /**
     * SOF_GetPINInfo fills its array arguments; the remaining retries come back in the third one.
     */
    private fun retriesLeft() = IntArray(1).also { token.sofApp.SOF_GetPINInfo(1, IntArray(1), it, IntArray(1)) }[0]

    /** Sets the token's retries on the stand-in: a right login resets them, then n wrong ones. */
    private fun spendRetries(n: Int) {
        // A right login resets the token's counter, then n wrong ones spend it. spendRetries(0)
        // only resets it, and the disconnect leaves the connect to the app's own flow.
        KryptosTestSupport.connectToken()
        token.sofApp.SOF_Login(KryptosTestSupport.PASSWORD, IntArray(1))
        repeat(n) { token.sofApp.SOF_Login("wrong", IntArray(1)) }
        SOF_DeviceLib.SOF_Disconnect()
    }

    // ---- launch

    @Test
    fun launchAsksForLocationThenStorageBeforeRouting() {
        // Both denied, so splash has to ask for each one before it may route anywhere.
        shadowOf(app as android.app.Application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = launch()
        // Location is asked before storage: each round needs its rationale dialog, one permission
        // request and a granted result. Search opens only after both rounds.
        for ((code, permission, message) in listOf(Triple(111, Manifest.permission.ACCESS_FINE_LOCATION, R.string.requestLocation),
                Triple(112, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.requestStorage))) {
            click(awaitDialog(message))
            assertEquals(permission, shadowOf(splash).lastRequestedPermission.requestedPermissions.single())
            // At most the system's permission screen opens, no screen of the app yet.
            val started = shadowOf(app as android.app.Application).nextStartedActivity
            // The system's permission screen may start as an activity of another package; no
            // screen of the app may start yet.
            assertTrue(started == null || started.component?.packageName != app.packageName)
            shadowOf(app as android.app.Application).grantPermissions(permission)
            // Robolectric does not call back on its own, so the test hands splash the granted
            // result as the system would.
            splash.onRequestPermissionsResult(code, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        next(SearchActivity::class.java)
    }

    @Test
    fun launchRoutesConnectedTokenToLockAndLoggedInWithFileToEncryptMenu() {
        // With a connected token and a stored "pin", launch goes to the lock screen, not to
        // search.
        KryptosTestSupport.connectToken()
        app.getSharedPreferences("krypto", Context.MODE_PRIVATE).edit().putString("pin", "stored").commit()
        launch()
        next(LockActivity::class.java)

        // With the API unreachable, the login falls back to the locally stored data and gives
        // OfflineSession.
        KryptosTestSupport.apiDown()
        assertEquals(Enums.LoginState.OfflineSession, KryptosTestSupport.login())
        // A file opened while logged in is copied under its own name into cacheDir, and the app
        // then goes to the encrypt menu.
        launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(app.filesDir, "letter.txt").apply { writeText("hello") })))
        assertEquals("hello", File(app.cacheDir, "letter.txt").also { waitUntil { it.exists() } }.readText())
        next(EncryptMenuActivity::class.java)
        // A copy that breaks off is no file to encrypt.
        assertFalse(object : InputStream() { override fun read(): Int = throw IOException("gone") }.write(File(app.cacheDir, "cut.txt")))
    }

    // ---- search, connect, login

    @Test
    fun searchConnectsAndPasswordLoginOpensOnlineMenu() {
        val stub = apiUp()
        // Bluetooth off: search asks to turn it on and stays open for the answer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // With Bluetooth off, search starts the system's enable request instead of scanning.
        launch()
        val search = screen(SearchActivity::class.java)
        var request: Intent? = null
        waitUntil { request = shadowOf(app as android.app.Application).nextStartedActivity; request != null }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request!!.action)
        // Pausing and resuming stands for the return from the system dialog; search must stay open
        // and not finish.
        search.pause().resume()
        assertFalse(search.get().isFinishing)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Bluetooth is on now, and the search button starts a new scan that lists the token.
        search.get().findViewById<View>(R.id.bluetoothSearch).performClick()
        tapToken(search.get())
        val login = next(LoginActivity::class.java)
        // Connecting fills the key that host() cleared, so it must take this exact value from the
        // connect flow.
        assertEquals("FDB37F4CE425BE56ACDCBC861806D94FD5A5AF18", token.authorityIdentifierKey)
        // The connect stores a per-device entry under "pwd:" plus the device name; with this data
        // it holds "5".
        assertEquals("5", app.getSharedPreferences("krypto", 0).getString("pwd:${KryptosTestSupport.DEVICE}", null))
        typePassword(login, KryptosTestSupport.PASSWORD)
        val menu = next(MainMenuActivity::class.java)
        assertEquals(app.getString(R.string.onlineSession), text(menu, R.id.sessionStatus))
        // The counts come from the stub's default data: three connections, two groups and two
        // folders.
        assertEquals("${app.getString(R.string.connections_title)} (3)", text(menu, R.id.connections))
        assertEquals("${app.getString(R.string.groups_title)} (2)", text(menu, R.id.groups))
        assertEquals("${app.getString(R.string.folders_title)} (2)", text(menu, R.id.folders))
        // Stored DeviceID is what lets a later launch connect to this token on its own, as the
        // auto-connect test relies on.
        assertEquals(KryptosTestSupport.DEVICE, app.getSharedPreferences("krypto", 0).getString("DeviceID", null))
        assertFalse(stub.isAccountLocked(guid))
    }

    @Test
    fun autoConnectToRememberedTokenWithPinOpensLockScreen() {
        apiUp()
        // Remembered device plus stored pin: search connects by itself and goes on to the lock
        // screen.
        app.getSharedPreferences("krypto", 0).edit().putString("DeviceID", KryptosTestSupport.DEVICE).putString("pin", "stored").commit()
        launch()
        next(SearchActivity::class.java)
        next(LockActivity::class.java)
        assertTrue(token.isTokenConnected())
    }

    @Test
    fun lockedTokenIsRefusedOnlineAndOfflineAndNoTokenShowsScanError() {
        // Five wrong tries on the token are enough for the app to refuse it as locked.
        spendRetries(5)
        apiUp()
        val search = tapToken()
        // After OK the token is disconnected, but search stays open for another try.
        click(awaitDialog(R.string.locked_error))
        assertFalse(token.isTokenConnected())
        assertFalse(search.isFinishing)
        // The policy kept from the API decides while the API is down.
        api!!.stop(); api = null; KryptosTestSupport.apiDown()
        tapToken()
        awaitDialog(R.string.locked_error)
        assertFalse(token.isTokenConnected())

        // With this property set to "false" no token is found, so search shows the scan error
        // toast.
        System.setProperty("kryptos.token.present", "false")
        launch()
        next(SearchActivity::class.java)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.bluetooth_scan_error) }
    }

    @Test
    fun passwordLoginWithoutApiIsOfflineFromLocalStore() {
        // The first online login stores the lists locally; the later offline login and the
        // failing-lists login rely on them.
        val stub = apiUp()
        KryptosTestSupport.connectToken()
        assertEquals(Enums.LoginState.OnlineSession, KryptosTestSupport.login())
        token.logout()
        // Logged in, but the lists can't be fetched: the stored ones stay and are shown.
        val listsFail = listsFail(stub)
        // The session is still online, because only the list calls fail; the lists stored by the
        // first login stay.
        assertEquals(Enums.LoginState.OnlineSession, KryptosTestSupport.login())
        listsFail.stop(0)
        assertEquals(3, token.connections.size)
        assertEquals(4, token.groups.size)
        token.logout()
        api!!.stop(); api = null; KryptosTestSupport.apiDown()
        // The token is still connected after logout, so launch skips search and opens
        // LoginActivity.
        launch()
        val login = next(LoginActivity::class.java)
        typePassword(login, KryptosTestSupport.PASSWORD)
        val menu = next(MainMenuActivity::class.java)
        assertEquals(app.getString(R.string.offlineSession), text(menu, R.id.sessionStatus))
        assertEquals("${app.getString(R.string.connections_title)} (3)", text(menu, R.id.connections))
        assertEquals("${app.getString(R.string.folders_title)} (2)", text(menu, R.id.folders))
    }

    @Test
    fun wrongPasswordsSpendRetriesThenLockTheAccount() {
        val stub = apiUp()
        tapToken()
        val login = next(LoginActivity::class.java)
        // Each wrong password costs the token one retry: after the first, 10 - 1 = 9 are left,
        // down to 6 after the fourth.
        for (i in 1..4) {
            typePassword(login, "wrong-$i")
            click(awaitDialog(R.string.wrongpassword))
            assertEquals(10 - i, retriesLeft())
        }
        assertFalse(stub.isAccountLocked(guid))
        // The fifth wrong password shows the locked message and locks the account on the API.
        typePassword(login, "wrong-5")
        click(awaitDialog(R.string.locked_error))
        assertTrue(stub.isAccountLocked(guid))
        val search = next(SearchActivity::class.java)
        assertFalse(token.isTokenConnected())
        // With the token's retries reset, the account locked on the API still refuses the right password.
        spendRetries(0)
        tapToken(search)
        val again = next(LoginActivity::class.java)
        typePassword(again, KryptosTestSupport.PASSWORD)
        click(awaitDialog(R.string.locked_error))
        next(SearchActivity::class.java)
    }

    @Test
    fun frozenAccountOnTheApiShowsItsMessage() {
        apiUp("/login/frozen-api-data.json")
        tapToken()
        val login = next(LoginActivity::class.java)
        typePassword(login, KryptosTestSupport.PASSWORD)
        click(awaitDialog(R.string.freezed_error))
        // No screen is started after the frozen message, so the user stays on LoginActivity.
        assertEquals(null, shadowOf(app as android.app.Application).nextStartedActivity)
    }

    // ---- logout, disconnect, token lost

    @Test
    fun logoutGoesToLoginOrLockAndDisconnectReturnsToSearch() {
        KryptosTestSupport.apiDown()
        KryptosTestSupport.connectToken()
        // Offline login without an API; with pinControl false, logout leads to LoginActivity.
        KryptosTestSupport.login()
        launch()
        next(MainMenuActivity::class.java).findViewById<View>(R.id.logoutButton).performClick()
        assertFalse(token.account.authenticationStatus)
        next(LoginActivity::class.java).findViewById<View>(R.id.disconnectButton).performClick()
        next(SearchActivity::class.java)
        assertFalse(token.isTokenConnected())

        KryptosTestSupport.connectToken()
        KryptosTestSupport.login()
        // With pinControl true, logout leads to the lock screen instead, and its disconnect also
        // returns to search.
        AppController.pinControl = true
        launch()
        next(MainMenuActivity::class.java).findViewById<View>(R.id.logoutButton).performClick()
        next(LockActivity::class.java).findViewById<View>(R.id.disconnectButton).performClick()
        next(SearchActivity::class.java)
        assertFalse(token.isTokenConnected())
    }

    @Test
    fun tokenLostWhileInMenuShowsExpiredAlertAndOkReturnsToSearch() {
        KryptosTestSupport.apiDown()
        KryptosTestSupport.connectToken()
        KryptosTestSupport.login()
        launch()
        val menu = screen(MainMenuActivity::class.java)
        System.setProperty("kryptos.token.present", "false")
        // The menu checks for the token on resume, so pause and resume make it notice the missing
        // token.
        menu.pause().resume()
        click(awaitDialog(R.string.token_expired))
        val search = next(SearchActivity::class.java)
        assertFalse(token.account.authenticationStatus)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.bluetooth_scan_error) }
        // Switched on again, the token is listed and connects.
        System.clearProperty("kryptos.token.present")
        // With the property cleared, a new search lists the token again, and tapping it connects.
        search.findViewById<View>(R.id.bluetoothSearch).performClick()
        tapToken(search)
        next(LoginActivity::class.java)
        assertTrue(token.isTokenConnected())
    }

    // ---- crash report

    @Test
    fun crashIsStoredAndSentToTheApiFromTheNextSearch() {
        val stub = apiUp()
        var handedOn: Throwable? = null
        // Takes the place of the system's handler; the app's handler, installed at launch, must
        // pass the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        launch()
        // join makes sure the handler has run, and stored the text, before the preference is read.
        Thread { throw IllegalStateException("boom in worker") }.apply { start(); join() }
        assertTrue(app.getSharedPreferences("krypto", 0).getString("exception", null)!!.contains("boom in worker"))
        // The system's handler, which ends the process, still gets it.
        assertEquals("boom in worker", handedOn?.message)
        next(SearchActivity::class.java)
        // The next search offers to report the stored crash; OK sends it to the stub and clears
        // the "exception" preference.
        click(awaitDialog(R.string.unexpected_error_report))
        waitUntil { stub.errorReports().isNotEmpty() }
        assertTrue(stub.errorReports()[0]["Exception"]!!.contains("boom in worker"))
        assertEquals(null, app.getSharedPreferences("krypto", 0).getString("exception", null))
    }
}
