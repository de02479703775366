/*
 * Builds the home screen from the shared PresentToken instance: account name, token serial, counts
 * of connections, groups and shared folders, and the online or offline session state. The
 * connection, group and folder rows all open ShareListActivity and differ only in the "type" extra
 * they pass. Logging out goes through the token first and then opens either the PIN lock screen or
 * the login screen, depending on whether a PIN is set.
 */
package com.gartenex.kryptos.ui.main

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.ui.BaseActivity
import com.gartenex.kryptos.ui.login.LockActivity
import com.gartenex.kryptos.ui.login.LoginActivity
import com.gartenex.kryptos.utils.Enums
import java.util.Locale

class MainMenuActivity : BaseActivity() {
    /**
     * Singleton token that feeds every label here; the labels are filled only from onCreate, so
     * later changes to the token are not shown until the activity is created again.
     */
    private val _token = PresentToken.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setMenuInformations()
    }

    private fun setMenuInformations() {
        val settingsButton = findViewById<ImageButton>(R.id.settingsButton)
        settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        val logoutButton = findViewById<ImageButton>(R.id.logoutButton)
        logoutButton.setOnClickListener {
            onResume()
            logout()
        }
        // Each row opens the same list screen; the integer value of the chosen EncryptTarget under
        // the "type" key is what ShareListActivity reads to pick its title and list content.
        findViewById<ConstraintLayout>(R.id.connectionRow).setOnClickListener {
            val intent = (Intent(this, ShareListActivity::class.java)).apply {
                putExtra("type", Enums.EncryptTarget.Person.value)
            }
            startActivity(intent)
        }
        findViewById<ConstraintLayout>(R.id.groupsRow).setOnClickListener {
            val intent = (Intent(this, ShareListActivity::class.java)).apply {
                putExtra("type", Enums.EncryptTarget.Group.value)
            }
            startActivity(intent)
        }
        findViewById<ConstraintLayout>(R.id.foldersRow).setOnClickListener {
            val intent = (Intent(this, ShareListActivity::class.java)).apply {
                putExtra("type", Enums.EncryptTarget.Folder.value)
            }
            startActivity(intent)
        }
        val tvUserName = findViewById<TextView>(R.id.userName)
        tvUserName.text = _token.account.name
        val tvSerialNumber = findViewById<TextView>(R.id.serialNumber)
        tvSerialNumber.text = _token.account.tokenSerial
        // A count label is written only when its list is non-empty; otherwise the TextView keeps
        // the text the layout gives it.
        if (_token.connections.isNotEmpty()) {
            val connectionsText = getText(R.string.connections_title).toString() + " (" + _token.connections.size + ")"
            val tvConnections = findViewById<TextView>(R.id.connections)
            tvConnections.text = connectionsText
        }
        if (_token.groups.isNotEmpty()) {
            val groups = _token.groups
            // Groups are split by type: for example entries typed GROUP, GROUP and SHARED_FOLDER
            // give a groups label ending in " (2)" and a folders label ending in " (1)"; entries
            // of any other type are counted in neither.
            val organized = groups.filter { it.type == Enums.GroupType.GROUP.value }
            val folders = groups.filter { it.type == Enums.GroupType.SHARED_FOLDER.value }
            if(organized.isNotEmpty()) {
                val groupsText = getText(R.string.groups_title).toString() + " (" + organized.size + ")"
                val tvGroups = findViewById<TextView>(R.id.groups)
                tvGroups.text = groupsText
            }
            if(folders.isNotEmpty()){
                val folderText = getText(R.string.folders_title).toString() + " (" + folders.size + ")"
                val tvFolder = findViewById<TextView>(R.id.folders)
                tvFolder.text = folderText
            }
        }
        if (_token.account.online) {
            // The toast joins the logged-in text, the session label lowercased with the device
            // locale, and a full stop; the status row gets the same label without lowercasing,
            // plus a matching icon.
            Toast.makeText(applicationContext, getText(R.string.loggedInNotifText).toString() + " " + getText(R.string.onlineSession).toString().lowercase(Locale.getDefault()) + ".", Toast.LENGTH_LONG).show()
            val tvSessionStatus = findViewById<TextView>(R.id.sessionStatus)
            tvSessionStatus.text = getText(R.string.onlineSession)
            val ivSessionStatus = findViewById<ImageView>(R.id.sessionStatusImage)
            ivSessionStatus.setImageResource(R.drawable.online_status_icon)
        } else {
            Toast.makeText(applicationContext, getText(R.string.loggedInNotifText).toString() + " " + getText(R.string.offlineSession).toString().lowercase(Locale.getDefault()) + ".", Toast.LENGTH_LONG).show()
            val tvSessionStatus = findViewById<TextView>(R.id.sessionStatus)
            tvSessionStatus.text = getText(R.string.offlineSession)
            val ivSessionStatus = findViewById<ImageView>(R.id.sessionStatusImage)
            ivSessionStatus.setImageResource(R.drawable.offline_status_icon)
        }
    }

    /**
     * Empty override, so the back button does not leave this screen.
     */
    override fun onBackPressed() {}
    private fun logout() {
        runOnUiThread {
            // The token is logged out before the next screen is chosen; a set PIN sends the user
            // to LockActivity, otherwise to LoginActivity.
            _token.logout()
            val intent: Intent = if (AppController.isPinControl()) {
                Intent(this, LockActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            } else {
                Intent(this, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
