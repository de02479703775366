/*
 * Bundles an authority identifier key, encrypted data and a token serial.
 */
package com.gartenex.kryptos.TokenLibrary.Services

data class GetMaxTryCountParameters (
    val AuthorityIdentifierKey: String,
    val EncryptedData: String,
    val TokenSerial: String
)
