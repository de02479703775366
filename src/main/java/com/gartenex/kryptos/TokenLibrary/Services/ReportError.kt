/*
 * Describes one failure: where it happened, which app and version ran, the exception text and the
 * log contents.
 */
package com.gartenex.kryptos.TokenLibrary.Services

data class ReportError (
    val OSName: String,
    val AccountGUID: String,
    val MethodName: String,
    val Exception: String,
    val AppName: String,
    val FriendlyVersion: String,
    val VersionCode: String,
    val LogFileContent: String
)
