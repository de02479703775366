/*
 * Robolectric tests for PIN handling: creating, changing and removing a PIN in Settings, and
 * unlocking through the lock screen that logout opens while a PIN exists. `setUp` starts the stub
 * API, connects the token and asserts an online login, so every test begins signed in. Screens are
 * followed by `next`/`open`, which run an action, wait for the started intent, consume it and
 * build the target activity. `save` fills `CreatePINActivity` and returns the new toast, and
 * `okDialog` accepts the current alert. The PIN's presence is read both from the "pin" key in the
 * "krypto" preferences and from `AppController.isPinControl()`.
 */
package com.gartenex.kryptos.ui.main

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.KryptosTestSupport.PASSWORD
import com.gartenex.kryptos.KryptosTestSupport.app
import com.gartenex.kryptos.KryptosTestSupport.connectToken
import com.gartenex.kryptos.KryptosTestSupport.freshHost
import com.gartenex.kryptos.KryptosTestSupport.login
import com.gartenex.kryptos.KryptosTestSupport.startApi
import com.gartenex.kryptos.KryptosTestSupport.waitUntil
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.ui.login.LockActivity
import com.gartenex.kryptos.ui.login.LoginActivity
import com.gartenex.kryptos.utils.Enums.LoginState
import kryptos.apistub.KryptosApiStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PinTest {
    /**
     * `lateinit` because it is assigned in `setUp` before any test body runs.
     */
    private lateinit var api: KryptosApiStub
    /**
     * A getter, so each use fetches the instance again instead of holding one from construction.
     */
    private val token get() = PresentToken.getInstance()
    /**
     * Re-read on every access; null means no PIN is stored.
     */
    private val storedPin get() = app.getSharedPreferences("krypto", Context.MODE_PRIVATE).getString("pin", null)

    @Before
    fun setUp() {
        freshHost()
        api = startApi()
        connectToken()
        assertEquals(LoginState.OnlineSession, login())
    }

    @After
    fun tearDown() = api.stop()

    @Test
    fun pinMadeInSettingsUnlocksTheNextSessionAndRemovingItSendsLogoutToLogin() {
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
        val settings = settings(menu)
        // With no PIN stored, Settings offers only "Create PIN" and "About".
        assertEquals(listOf("Create PIN", "About"), rows(settings.get()))
        val create = open<CreatePINActivity>(settings.get()) { row(settings.get(), 0).performClick() }
        // Opened from Settings with no PIN, a successful save shows "Your PIN has been saved." and
        // finishes the screen.
        assertEquals("Your PIN has been saved.", save(create, PASSWORD, "1234", "1234"))
        assertTrue(create.isFinishing)
        assertTrue(AppController.isPinControl())
        // Pausing and resuming makes Settings rebuild its list. With a PIN stored, the list grows
        // to three rows.
        settings.pause().resume()
        assertEquals(listOf("Change PIN", "Remove PIN", "About"), rows(settings.get()))

        // With a PIN set, logout opens `LockActivity` and clears the account's authentication
        // status.
        val lock = open<LockActivity>(menu) { menu.findViewById<View>(R.id.logoutButton).performClick() }
        assertFalse(token.account.authenticationStatus)
        "1234".forEach { lock.button("$it").performClick() }
        waitUntil { shadowOf(lock).peekNextStartedActivity() != null }
        open<MainMenuActivity>(lock) {}
        // Entering the right PIN restores an authenticated online account and opens the menu.
        assertTrue(token.account.authenticationStatus && token.account.online)

        val menu2 = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
        val settings2 = settings(menu2).get()
        // Row 1 is "Remove PIN" in the three-row list.
        row(settings2, 1).performClick()
        // Accepting the removal alert deletes the stored PIN and clears the PIN flag, and the list
        // drops back to two rows.
        assertEquals(app.getString(R.string.remove_pin_alert_message), okDialog())
        assertNull(storedPin)
        assertFalse(AppController.isPinControl())
        assertEquals(listOf("Create PIN", "About"), rows(settings2))
        // Without a PIN, logout goes to `LoginActivity` instead of the lock screen.
        open<LoginActivity>(menu2) { menu2.findViewById<View>(R.id.logoutButton).performClick() }
    }

    @Test
    fun changePinShowsEachErrorKeepsTheOldPinAndThenStoresTheNewOne() {
        makePin("1234")
        // The stored value is kept so the test can prove that failed saves leave it untouched.
        val old = storedPin!!
        val settings = settings(Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()).get()
        val change = open<CreatePINActivity>(settings) { row(settings, 0).performClick() }
        // Each invalid input gives its own toast: an empty PIN, a confirmation that differs
        // ("5678" vs "5679"), a three-digit PIN, and a wrong password.
        assertEquals(app.getString(R.string.pinempty), save(change, PASSWORD, "", "5678"))
        assertEquals(app.getString(R.string.pinnotmatch), save(change, PASSWORD, "5678", "5679"))
        assertEquals(app.getString(R.string.pinlengtherr), save(change, PASSWORD, "567", "567"))
        assertEquals(app.getString(R.string.wrongpassword), save(change, "wrong", "5678", "5678"))
        // After the errors the screen stays open and the stored PIN is unchanged.
        assertFalse(change.isFinishing)
        assertEquals(old, storedPin)
        assertEquals(app.getString(R.string.passwordchanged), save(change, PASSWORD, "5678", "5678"))
        assertNotEquals(old, storedPin)

        // The new PIN "5678" must now open the lock screen through to the menu.
        val lock = lockScreen()
        "5678".forEach { lock.button("$it").performClick() }
        waitUntil { shadowOf(lock).peekNextStartedActivity() != null }
        open<MainMenuActivity>(lock) {}
    }

    @Test
    fun lockScreenDeleteTakesADigitBackWrongPinResetsDotsAndPasswordLoginIsOffered() {
        makePin("1234")
        val lock = lockScreen()
        lock.button("1").performClick()
        lock.button("2").performClick()
        // Two digits entered fill the first two of the four dots.
        assertEquals("**--", dots(lock))
        lock.button(app.getString(R.string.delete)).performClick()
        // Delete removes only the last digit, leaving one filled dot.
        assertEquals("*---", dots(lock))
        "243".forEach { lock.button("$it").performClick() }
        // "243" completes "1243", which does not match "1234". The alert appears and the dots
        // reset to empty.
        assertEquals(app.getString(R.string.wrongpassword), okDialog())
        assertEquals("----", dots(lock))
        assertFalse(token.account.authenticationStatus)
        // A wrong PIN keeps the stored PIN and the flag, and leaves the account unauthenticated.
        assertTrue(storedPin != null && AppController.isPinControl())

        open<LoginActivity>(lock) { lock.button(app.getString(R.string.login_with_password)).performClick() }
    }

    @Test
    fun pinMadeBeforeTheTokenPasswordChangedIsDroppedAndLoginOpens() {
        makePin("1234")
        val lock = lockScreen()
        // Changes the token's own password after the PIN was made; a return of 0 is asserted as
        // success.
        assertEquals(0, token.sofApp.SOF_ChanegPassWd(PASSWORD, "Neu-2026!", IntArray(1)))
        try {
            "1234".forEach { lock.button("$it").performClick() }
            // The correct PIN now brings the password-changed alert. The PIN is dropped and login
            // opens.
            assertEquals(app.getString(R.string.password_has_changed), okDialog())
            assertNull(storedPin)
            assertFalse(AppController.isPinControl())
            open<LoginActivity>(lock) {}
        } finally {
            // Restores the token password in `finally`, so later tests can still log in with
            // `PASSWORD` even if an assertion above failed.
            assertEquals(0, token.sofApp.SOF_ChanegPassWd("Neu-2026!", PASSWORD, IntArray(1)))
        }
    }

    /** Creates the PIN on CreatePINActivity, as Settings opens it. */
    private fun makePin(pin: String) {
        // Built without an intent, the screen reports success with the `passwordchanged` string.
        val create = Robolectric.buildActivity(CreatePINActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.passwordchanged), save(create, PASSWORD, pin, pin))
    }

    /** Logs out from the main menu, which opens the lock screen while a PIN is set. */
    private fun lockScreen(): LockActivity {
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
        // The type of `open` here is inferred from the return type as `LockActivity`.
        return open(menu) { menu.findViewById<View>(R.id.logoutButton).performClick() }
    }

    private fun settings(menu: Activity) = Robolectric.buildActivity(SettingsActivity::class.java,
        next(menu, SettingsActivity::class.java) { menu.findViewById<View>(R.id.settingsButton).performClick() }).setup()

    /**
     * Waits with `peekNextStartedActivity`, which does not consume, then takes the intent with
     * `nextStartedActivity`, which does. It also checks that the intent targets the expected
     * class.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>, action: () -> Unit): android.content.Intent {
        action()
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    }

    /**
     * `reified` supplies the class to build, and `noinline` lets the action be passed on to
     * `next`.
     */
    private inline fun <reified T : Activity> open(from: Activity, noinline action: () -> Unit): T =
        Robolectric.buildActivity(T::class.java, next(from, T::class.java, action)).setup().get()

    /** Fills the three fields, taps save and returns the toast it brings. */
    private fun save(create: CreatePINActivity, password: String, pin: String, confirm: String): String {
        create.findViewById<TextView>(R.id.txtPassword).text = password
        create.findViewById<TextView>(R.id.txtPin).text = pin
        create.findViewById<TextView>(R.id.txtPinConfirm).text = confirm
        // The toast count is taken before the tap, so an earlier toast with the same text cannot
        // satisfy the wait.
        val shown = ShadowToast.shownToastCount()
        create.findViewById<View>(R.id.btnPinSave).performClick()
        waitUntil { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /** Waits for the app's alert, taps its positive button and returns its message. */
    private fun okDialog(): String {
        // Waits until the latest dialog is a showing `AlertDialog`, since the alert may appear
        // after the click returns.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for dismissal, so the next step does not find this dialog still showing.
        waitUntil { !dialog.isShowing }
        return message
    }

    private fun rows(settings: Activity): List<String> {
        waitUntil { true }
        val list = settings.findViewById<RecyclerView>(R.id.recycler_settings)
        // Returns the item names in child order, such as "Change PIN", "Remove PIN", "About".
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.settingsItemName).text.toString() }
    }

    private fun row(settings: Activity, position: Int): View {
        waitUntil { true }
        // Position counts visible children, matching the order `rows` reports.
        return settings.findViewById<RecyclerView>(R.id.recycler_settings).getChildAt(position)
    }

    /**
     * One character per dot, in order: "*" when its drawable came from `circle_enabled`, "-"
     * otherwise. For example, two digits entered give "**--".
     */
    private fun dots(lock: Activity) = listOf(R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4).joinToString("") {
        if (shadowOf(lock.findViewById<ImageView>(it).drawable).createdFromResId == R.drawable.circle_enabled) "*" else "-"
    }

    /**
     * Fails with a null-pointer error if no view in the window shows exactly this text.
     */
    private fun Activity.button(text: String): View = window.decorView.find(text)!!

    /**
     * Depth-first search in child order that returns the first `TextView`, buttons included, whose
     * text equals the label exactly.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }
}
