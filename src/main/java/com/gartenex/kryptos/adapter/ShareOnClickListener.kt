/*
 * Callback that receives a target-and-UUID pair together with its selected flag.
 */
package com.gartenex.kryptos.adapter

import com.gartenex.kryptos.utils.Enums

import java.util.UUID

import kotlin.Pair

interface ShareOnClickListener {

    fun shareClick(share: Pair<Enums.EncryptTarget, UUID>, isSelected: Boolean)

}
