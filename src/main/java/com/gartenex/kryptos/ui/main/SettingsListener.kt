/*
 * Callback through which the settings list reports a tapped row's position to its host.
 */
package com.gartenex.kryptos.ui.main

interface SettingsListener {
    fun onItemClick(position: Int)
}
