/*
 * Holds one shareable entry: its encryption target, UUID, name and optional group mode.
 */
package com.gartenex.kryptos.adapter

import com.gartenex.kryptos.utils.Enums

import java.util.UUID

data class Sharable(val target: Enums.EncryptTarget,
                    val uuid: UUID,
                    val name: String,
                    val mode: Enums.GroupMode?)
