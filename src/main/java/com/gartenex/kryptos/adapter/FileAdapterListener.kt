/*
 * Single-method callback that hands a path string to its implementer.
 */
package com.gartenex.kryptos.adapter

interface FileAdapterListener {
    fun setPathText(path: String)
}
