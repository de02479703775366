/*
 * Groups three immutable strings; as a data class it gets value-based equals, hashCode and copy.
 */
package com.gartenex.kryptos.TokenLibrary.Services

data class VerifyParameter(
        val VersionCode: String,
        val TokenSerial: String,
        val M1: String
)
