/*
 * Wraps a single encrypted data string as one value.
 */
package com.gartenex.kryptos.TokenLibrary.Services

data class StandardParameter (
    val EncryptedData: String
)
