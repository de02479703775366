/*
 * Bundles a version code, email, token serial, A and an identifier.
 */
package com.gartenex.kryptos.TokenLibrary.Services

data class ExchangeParameter (
        val VersionCode: String,
        val Email: String,
        val TokenSerial: String,
        val A: String,
        val Identifier: String
)
