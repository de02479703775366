/*
 * Shows a settings list whose entries depend on whether a PIN is set: change and remove PIN when
 * it is, create PIN when it is not, then the About entry. The activity passes itself to
 * SettingsAdapter as the SettingsListener, and taps come back through onItemClick as positions, so
 * the order in which items are added must match the position branches there. The list is rebuilt
 * in onResume and after a PIN is removed, so it follows the current AppController PIN state.
 */
package com.gartenex.kryptos.ui.main

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.R
import com.gartenex.kryptos.adapter.SettingsAdapter
import com.gartenex.kryptos.ui.BaseActivity
import com.gartenex.kryptos.utils.AlertMessage

class SettingsActivity : BaseActivity(), SettingsListener {
    private lateinit var adapter: SettingsAdapter
    /**
     * List handed to the adapter; updateRecyclerView refills this same object and then calls
     * notifyDataSetChanged.
     */
    private lateinit var menuItems: ArrayList<String>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        initRecyclerView()
        val backButton = findViewById<ImageButton>(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        updateRecyclerView()
    }

    private fun initRecyclerView() {
        menuItems = ArrayList()
        if (AppController.isPinControl()) {
            menuItems.add(getString(R.string.change_pin))
            menuItems.add(getString(R.string.remove_pin))
        } else {
            menuItems.add(getString(R.string.createpin))
        }
        menuItems.add(getString(R.string.about))
        menuItems.add(getString(R.string.secure_exit))

        // A grid with one column, so the entries stack in a single vertical list.
        val layoutManager = GridLayoutManager(applicationContext, 1)
        findViewById<RecyclerView>(R.id.recycler_settings).layoutManager = layoutManager
        adapter = SettingsAdapter(menuItems, this, this)
        findViewById<RecyclerView>(R.id.recycler_settings).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_settings).adapter = adapter
    }

    private fun updateRecyclerView() {
        menuItems.clear()
        if (AppController.isPinControl()) {
            menuItems.add(getString(R.string.change_pin))
            menuItems.add(getString(R.string.remove_pin))
        } else {
            menuItems.add(getString(R.string.createpin))
        }
        menuItems.add(getString(R.string.about))
        adapter.notifyDataSetChanged()
    }

    override fun onItemClick(position: Int) {
        onResume()
        if (AppController.isPinControl())
            // With a PIN set, positions are 0 change PIN, 1 remove PIN, 2 About; changing a PIN
            // reuses CreatePINActivity.
            when(position){
                0 -> {
                    startActivity(
                        Intent(
                            this,
                            CreatePINActivity::class.java
                        )
                    )
                }
                1 -> {
                    val alert = AlertMessage(this, R.string.attention_title, R.string.remove_pin_alert_message)
                    alert.showAlert({
                        // Runs only after the user confirms the alert: it writes a null "pin" into
                        // the private "krypto" preferences, clears the in-memory PIN flag, and
                        // rebuilds the list so it switches to the create-PIN entries.
                        val sharedPreferences: SharedPreferences = getSharedPreferences(
                            "krypto",
                            MODE_PRIVATE
                        )
                        val editor = sharedPreferences.edit()
                        editor.putString("pin", null)
                        editor.apply()

                        AppController.pinControl = false
                        updateRecyclerView()
                    })
                }
                2 -> {
                    startActivity(
                        Intent(
                            this,
                            AppAboutActivity::class.java
                        )
                    )
                }
            }
        else
            when(position){
                // Without a PIN the list starts with create PIN, so position 1 is About here.
                0 -> {
                    startActivity(
                        Intent(
                            this,
                            CreatePINActivity::class.java
                        )
                    )
                }
                1 -> {
                    startActivity(
                        Intent(
                            this,
                            AppAboutActivity::class.java
                        )
                    )
                }
            }
    }
}
