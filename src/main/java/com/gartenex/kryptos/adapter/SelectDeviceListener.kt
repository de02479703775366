/*
 * Single-method callback that passes a device name and a control flag.
 */
package com.gartenex.kryptos.adapter

interface SelectDeviceListener {
    fun selectDevice(deviceName: String, control: Boolean)
}
