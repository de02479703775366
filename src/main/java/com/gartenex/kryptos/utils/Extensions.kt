/*
 * Extension properties and helpers for a crypto utility layer: UUID-to-byte conversions (including
 * a .NET Guid byte order), key and IV byte packing, a string-to-32-byte key expander, Base64 and
 * hex encoding, file and stream I/O, and content-URI name lookup. Each helper stands alone and
 * keeps no shared state, except `observing`, which wraps property changes with callbacks.
 */
package com.gartenex.kryptos.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import org.json.JSONArray
import org.json.JSONObject
import org.spongycastle.asn1.ASN1OctetString
import org.spongycastle.asn1.x509.AuthorityKeyIdentifier

val UUID.uuidToByteArrayForCSharp: ByteArray
    get() {
        val localBuffer = ByteBuffer
            .wrap(ByteArray(16))
            .putLong(mostSignificantBits)
            .putLong(leastSignificantBits)

        //we have to handle difference between a C# and JAVA UUID
        val csBytes = ByteArray(16)
        val javaBytes = localBuffer.array()
        // Reverses bytes 0–3 and swaps the pairs 4–5 and 6–7, matching the little-endian first
        // three fields of a .NET Guid; bytes 8–15 are copied unchanged. Example: big-endian 00 11
        // 22 33 44 55 66 77 … becomes 33 22 11 00 55 44 77 66 ….
        csBytes[0] = javaBytes[3]
        csBytes[1] = javaBytes[2]
        csBytes[2] = javaBytes[1]
        csBytes[3] = javaBytes[0]
        csBytes[4] = javaBytes[5]
        csBytes[5] = javaBytes[4]
        csBytes[6] = javaBytes[7]
        csBytes[7] = javaBytes[6]
        csBytes[8] = javaBytes[8]
        csBytes[9] = javaBytes[9]
        csBytes[10] = javaBytes[10]
        csBytes[11] = javaBytes[11]
        csBytes[12] = javaBytes[12]
        csBytes[13] = javaBytes[13]
        csBytes[14] = javaBytes[14]
        csBytes[15] = javaBytes[15]

        return csBytes
    }

val UUID.uuidToByteArray: ByteArray
    get() {
        val localBuffer = ByteBuffer
            .wrap(ByteArray(16))
            .putLong(mostSignificantBits)
            .putLong(leastSignificantBits)
        // Returns the big-endian layout: the 8 most significant bytes followed by the 8 least
        // significant bytes.
        return localBuffer.array()
    }

val ByteArray.customByteArray: ByteArray
    get() {
        // Puts a zero byte after each byte, so n bytes become 2n. Example: [41, 42] gives [41, 00,
        // 42, 00]. An empty array gives parts = -1, so the result is empty and the loop is
        // skipped.
        val parts = (size * 2) - 1
        val newArr = ByteArray(parts + 1)
        if (parts >= 0) {
            for (i in 0..parts) {
                if (i % 2 == 0)
                    newArr[i] = this[i / 2]
                else
                    newArr[i] = 0
            }
        }
        return newArr
    }

//Extracts the key identifier from a DER-encoded AuthorityKeyIdentifier extension value
val ByteArray.keyIdentifier: ByteArray
    get() {
        return AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(this).octets).keyIdentifier
    }

val String.uuid: UUID
    get() = UUID.fromString(this)

val String.AES256Key: ByteArray
    get() {
        // Repeats the string until it is exactly 32 characters, then keeps the first 32 UTF-8
        // bytes. Example: "abc" gives div 10 and rem 2, so "abc" ×10 + "ab". An empty string
        // throws ArithmeticException at the division.
        return if (length <= 32) {
            val div = 32 / length
            val rem = 32 % length
            var result = ""
            for (i in 0 until div)
                result += this
            result += this.take(rem)
            result.toByteArray().copyOfRange(0, 32)
        } else
            toByteArray().copyOfRange(0, 32)
    }

val File.bytes: ByteArray
    get() {
        // The buffer is sized from the file length, narrowed to Int, and filled with a single read
        // call.
        val bytes = this.length().toInt()
        val byteArray = ByteArray(bytes)
        FileInputStream(this).use { it.read(byteArray, 0, byteArray.size) }
        return byteArray
    }

val JSONArray.iterator: Iterator<JSONObject>
    get() = (0 until this.length()).asSequence().map { this[it] as JSONObject }.iterator()

fun ByteArray.concatKeyAndIV(iv: ByteArray): ByteArray {
    // Layout is [key length][key][IV length][IV]. Each length is stored in one byte, so lengths
    // above 127 show up as negative bytes. Example: a 32-byte key and a 16-byte IV give 50 bytes,
    // with 16 at index 33 and the IV at 34–49.
    val concatBlock = ByteArray(size + iv.size + 2)
    concatBlock[0] = size.toByte()
    System.arraycopy(this, 0, concatBlock, 1, size)

    concatBlock[size + 1] = iv.size.toByte()
    System.arraycopy(iv, 0, concatBlock, 1 + size + 1, iv.size)
    return concatBlock
}

fun ByteArray.toHexString(): String {
    val sb = StringBuilder(size * 2)
    for (b in this)
        // Uppercase, two digits per byte; negative bytes print unsigned, so -1 gives "FF".
        sb.append(String.format("%02X", b))

    return sb.toString()
}

fun ByteArray.isEqual(arr2: ByteArray): Boolean {
    if (this.size != arr2.size)
        return false
    for (i in this.indices)
        if (this[i] != arr2[i])
            return false

    return true
}

fun Uri.getFileName(context: Context): String {
    var result: String? = null
    // Only content URIs are queried for DISPLAY_NAME. Other schemes, or a failed lookup, fall back
    // to the text after the last '/' of the path.
    if (scheme?.let { it == "content" } == true)
        context.contentResolver.query(this, null, null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst())
                result =
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
        }
    if (result == null) {
        result = path
        val cut = result!!.lastIndexOf('/')
        if (cut != -1)
            result = result!!.substring(cut + 1)
    }
    return result!!
}

fun InputStream.write(file: File): Boolean {
    var fOut: OutputStream? = null
    try {
        fOut = FileOutputStream(file)
        val buffer = ByteArray(1024)
        // Copies in 1024-byte chunks until read returns 0 or -1. The receiver stream is closed
        // too, even on success.
        var a = this.read(buffer)
        while (a > 0) {
            fOut.write(buffer, 0, a)
            a = this.read(buffer)
        }
    } catch (e: IOException) {
        e.printStackTrace()
        return false
    } finally {
        try {
            fOut?.close()
            this.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }
    return true
}

val ByteArray.toBase64String: String?
    get() {
        return try {
            // Base64.DEFAULT inserts line breaks, so the text can contain newlines. Any failure
            // yields null instead of throwing.
            String(Base64.encode(this, Base64.DEFAULT))
        } catch (e: Exception) {
            null
        }
    }

val String.decodeBase64: ByteArray?
    get() {
        return try {
            Base64.decode(this, Base64.DEFAULT)
        } catch (e: Exception) {
            null
        }
    }

inline fun <T> observing(
    initialValue: T,
    crossinline willSet: () -> Unit = {},
    crossinline didSet: () -> Unit = {}
): ObservableProperty<T> {
    return object : ObservableProperty<T>(initialValue) {
        override fun beforeChange(property: KProperty<*>, oldValue: T, newValue: T): Boolean {
            // Always returns true, so every assignment is applied. The callbacks run before and
            // after it and receive neither value.
            willSet()
            return true
        }

        override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
            didSet()
        }
    }
}

fun RandomAlphaNumeric(min: Int, max: Int): String {
    // Length is drawn uniformly from min..max inclusive. If min > max the range is empty and
    // random() throws.
    val r = (min..max).random()

    val alphabet: List<Char> = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".asIterable().toList()
    val sb = StringBuilder()
    var i = r
    while (i != 0) {
        val ind = (Math.random() * alphabet.size).toInt()
        sb.append(alphabet[ind])
        i--
    }
    return sb.toString()
}
