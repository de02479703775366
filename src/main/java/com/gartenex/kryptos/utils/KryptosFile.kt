package com.gartenex.kryptos.utils

import com.gartenex.kryptos.KryptosVariable
import java.io.File

/**
 * A file shared into the app. "report.pdf" and "report.pdf.kryp" both give the name "report" and
 * the extension ".pdf"; only the second is encrypted.
 */
class KryptosFile(val file: File) {
    val isEncrypted: Boolean = file.extension == KryptosVariable.KryptosExtension

    private val plainName: String = if (isEncrypted) file.nameWithoutExtension else file.name

    val nameWithOutExtensions: String = plainName.substringBeforeLast('.')

    val fileExtension: String = if (plainName.contains('.')) "." + plainName.substringAfterLast('.') else ""
}
