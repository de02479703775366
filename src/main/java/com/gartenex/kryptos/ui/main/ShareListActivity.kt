/*
 * One list screen for connections, groups or folders, picked by the integer "type" extra that the
 * main menu sends. The extra becomes an EncryptTarget, which sets the toolbar title and is passed
 * to EncryptionSharesAdapter to fill the list. The layout is the same one the settings screen
 * uses.
 */
package com.gartenex.kryptos.ui.main

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gartenex.kryptos.R
import com.gartenex.kryptos.adapter.EncryptionSharesAdapter
import com.gartenex.kryptos.ui.BaseActivity
import com.gartenex.kryptos.utils.Enums

class ShareListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        // A missing extra reads as 0 and goes through EncryptTarget.from like any other value.
        val encryptTarget = Enums.EncryptTarget.from(intent.getIntExtra("type", 0))

        // Any target other than the three listed leaves the toolbar title from the layout
        // unchanged.
        when(encryptTarget){
            Enums.EncryptTarget.Person -> {
                findViewById<TextView>(R.id.toolbar_title).text = getText(R.string.connections_title)
            }
            Enums.EncryptTarget.Group -> {
                findViewById<TextView>(R.id.toolbar_title).text = getText(R.string.groups_title)
            }
            Enums.EncryptTarget.Folder -> {
                findViewById<TextView>(R.id.toolbar_title).text = getText(R.string.folders_title)
            }
            else -> {}
        }
        // The list reuses the shared layout's recycler_settings view and lays it out vertically,
        // top to bottom.
        val mRecyclerView = findViewById<RecyclerView>(R.id.recycler_settings)
        mRecyclerView.adapter = EncryptionSharesAdapter(encryptTarget)
        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recycler_settings).layoutManager = mLayoutManager
        val backButton = findViewById<ImageButton>(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }
    }
}
