/*
 * Robolectric tests for the main menu, run against a stub API that each test starts. A test logs
 * in through the `menu` helper, builds `MainMenuActivity`, then reads its texts, icons and toast.
 * It then taps the connection, group and folder rows, and reads the `ShareListActivity` each tap
 * starts. Rows and icons come back as strings: resource entry names, with "none" for a hidden
 * icon. The `api` field is shared with `tearDown`, which stops whatever stub the test started.
 */
package com.gartenex.kryptos.ui.main

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartenex.kryptos.KryptosTestSupport.DEVICE
import com.gartenex.kryptos.KryptosTestSupport.apiDown
import com.gartenex.kryptos.KryptosTestSupport.connectToken
import com.gartenex.kryptos.KryptosTestSupport.freshHost
import com.gartenex.kryptos.KryptosTestSupport.login
import com.gartenex.kryptos.KryptosTestSupport.startApi
import com.gartenex.kryptos.KryptosTestSupport.waitUntil
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.utils.Enums.LoginState
import kryptos.apistub.KryptosApiStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    /**
     * Nullable because it is assigned only inside each test; the `?.` in `tearDown` skips `stop`
     * when nothing was assigned.
     */
    private var api: KryptosApiStub? = null

    @Before
    fun setUp() {
        freshHost()
        connectToken()
    }

    @After
    fun tearDown() {
        api?.stop()
    }

    @Test
    fun onlineMenuShowsAccountStatusCountsAndTheApiListsWhichBackCloses() {
        // Started per test rather than in `setUp` because one test needs a stub built from a
        // different data file.
        api = startApi()
        val menu = menu(LoginState.OnlineSession)
        // The user name and serial number both show `DEVICE`. Section titles carry their count,
        // such as "Connections (3)" for three connections.
        assertEquals(listOf(DEVICE, DEVICE, "Online session", "Connections (3)", "Groups (2)", "Shared folders (2)"),
            texts(menu, R.id.userName, R.id.serialNumber, R.id.sessionStatus, R.id.connections, R.id.groups, R.id.folders))
        assertEquals("online_status_icon", icon(menu.findViewById(R.id.sessionStatusImage)))
        assertEquals("You are logged in with an online session.", ShadowToast.getTextOfLatestToast())

        // `list` taps the row, checks that the started intent targets `ShareListActivity`, and
        // builds that activity from it.
        val people = list(menu, R.id.connectionRow)
        assertEquals("Connections", people.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertEquals(listOf("Jonas Keller connection", "Mira Schulz connection", "Lukas Brandt connection"), rows(people))
        // The list's back button finishes it, so later rows are opened from the menu itself.
        people.findViewById<View>(R.id.backButton).performClick()
        assertTrue(people.isFinishing)
        val groups = list(menu, R.id.groupsRow)
        assertEquals("Groups", groups.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // The icon differs by group kind: the first group gets `offline_group` and the second
        // `online_group`.
        assertEquals(listOf("Projekt Alpha offline_group", "Vorstand online_group"), rows(groups))
        assertEquals(listOf("Vertraege shared_folder_offline", "Alpha Ablage shared_folder_offline"), rows(list(menu, R.id.foldersRow)))
    }

    @Test
    fun offlineMenuShowsWhatTheStoreKeptWithOnlineGroupsDisabled() {
        api = startApi()
        // A first online login has to happen before the API goes down, so that the offline session
        // has stored connections, groups and folders to show.
        assertEquals(LoginState.OnlineSession, login())
        PresentToken.getInstance().logout()
        // With the API down, the next `login` inside `menu` is expected to fall back to
        // `OfflineSession`.
        apiDown()
        val menu = menu(LoginState.OfflineSession)
        assertEquals(listOf("Offline session", "Connections (3)", "Groups (2)", "Shared folders (2)"),
            texts(menu, R.id.sessionStatus, R.id.connections, R.id.groups, R.id.folders))
        assertEquals("offline_status_icon", icon(menu.findViewById(R.id.sessionStatusImage)))
        assertEquals("You are logged in with an offline session.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Jonas Keller connection", "Mira Schulz connection", "Lukas Brandt connection"), rows(list(menu, R.id.connectionRow)))
        // In an offline session an online group gets `offsession_online_group` and its row is
        // disabled, while the offline group looks the same as online.
        assertEquals(listOf("Projekt Alpha offline_group", "Vorstand offsession_online_group disabled"), rows(list(menu, R.id.groupsRow)))
        assertEquals(listOf("Vertraege shared_folder_offline", "Alpha Ablage shared_folder_offline"), rows(list(menu, R.id.foldersRow)))
    }

    @Test
    fun accountWithOnlyAFolderKeepsPlainTitlesAndShowsEachEmptyKindsMessage() {
        // Sets the client URL system property to this stub's base URL so the app talks to the stub
        // that serves the one-folder data.
        api = KryptosApiStub.start(0, "/menu-one-folder-api-data.json").also {
            System.setProperty(KryptosApiStub.CLIENT_URL_PROPERTY, it.baseUrl())
        }
        val menu = menu(LoginState.OnlineSession)
        // A kind with zero entries keeps its plain title: "Connections", not "Connections (0)". A
        // kind with one entry still shows "(1)".
        assertEquals(listOf("Connections", "Groups", "Shared folders (1)"), texts(menu, R.id.connections, R.id.groups, R.id.folders))
        // An empty kind still yields one row, holding its message. Its icon is hidden, which
        // `icon` reports as "none".
        assertEquals(listOf("You have no connections yet. none"), rows(list(menu, R.id.connectionRow)))
        assertEquals(listOf("You are not a member of any group. none"), rows(list(menu, R.id.groupsRow)))
        assertEquals(listOf("Vertraege shared_folder_offline"), rows(list(menu, R.id.foldersRow)))
    }

    @Test
    fun settingsAboutShowsTheVersionAndBackButtonsCloseBoth() {
        api = startApi()
        val menu = menu(LoginState.OnlineSession)
        menu.findViewById<View>(R.id.settingsButton).performClick()
        // Builds the settings screen from the intent the settings button queued on the menu.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        waitUntil { true }
        val rows = settings.findViewById<RecyclerView>(R.id.recycler_settings)
        // Child index 1 is "About". In the PIN tests, index 0 is the PIN entry when no PIN is set.
        assertEquals("About", rows.getChildAt(1).findViewById<TextView>(R.id.settingsItemName).text.toString())
        rows.getChildAt(1).performClick()
        val next = shadowOf(settings).nextStartedActivity
        // `!!` makes the test fail at once if the started intent has no explicit component.
        assertEquals(AppAboutActivity::class.java.name, next.component!!.className)
        val about = Robolectric.buildActivity(AppAboutActivity::class.java, next).setup().get()
        assertEquals("Version 1.1.0.20112", about.findViewById<TextView>(R.id.appVersion).text.toString())
        about.findViewById<View>(R.id.backButton).performClick()
        settings.findViewById<View>(R.id.backButton).performClick()
        // Each back button finishes only its own screen, so both clicks are needed before both
        // activities are finishing.
        assertTrue(about.isFinishing && settings.isFinishing)
    }

    /**
     * Asserts the login state first, so a wrong session kind fails here rather than as a confusing
     * menu text mismatch.
     */
    private fun menu(state: LoginState): MainMenuActivity {
        assertEquals(state, login())
        return Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
    }

    /** Taps a row of the menu and opens the list it starts. */
    private fun list(menu: Activity, row: Int): ShareListActivity {
        menu.findViewById<View>(row).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(ShareListActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ShareListActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the texts in the same order as the ids passed in.
     */
    private fun texts(activity: Activity, vararg ids: Int) = ids.map { activity.findViewById<TextView>(it).text.toString() }

    /**
     * Gives "none" for a hidden or gone view. Otherwise it gives the entry name of the resource
     * the drawable was created from, such as "online_status_icon".
     */
    private fun icon(view: ImageView): String =
        if (view.visibility != View.VISIBLE) "none" else view.resources.getResourceEntryName(shadowOf(view.drawable).createdFromResId)

    /** Each row as "name icon", with " disabled" for a row that cannot be used. */
    private fun rows(list: Activity): List<String> {
        waitUntil { true }
        val rv = list.findViewById<RecyclerView>(R.id.recycler_settings)
        // Reads the visible children in adapter order and builds one string per row, e.g.
        // "Vorstand offsession_online_group disabled".
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.shareDescription).text.toString() + " " + icon(it.findViewById(R.id.shareIcon)) +
                if (it.isEnabled) "" else " disabled"
        }
    }
}
