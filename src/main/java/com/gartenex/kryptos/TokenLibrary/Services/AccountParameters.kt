/*
 * Pairs an encrypted data string with a token serial as one value.
 */
package com.gartenex.kryptos.TokenLibrary.Services

data class AccountParameters (
    val EncryptedData: String,
    val TokenSerial: String
)
