/*
 * Encrypts and decrypts byte arrays with AES in GCM or CTR mode through the standard javax.crypto
 * Cipher API. Every function prints and swallows exceptions and returns null instead of throwing.
 * The two encrypt functions run only when the SOF device library returns an instance for
 * PresentToken.sofName; otherwise they return null. The decrypt functions do not check the device.
 * Each encrypt and decrypt pair needs the same key and IV to recover the input.
 */
package com.gartenex.kryptos.encryption

import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.talbevel.security.plugin.SOF_DeviceLib

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESEncryption {

    fun GCMEncrypt(key: ByteArray, iv: ByteArray, value: ByteArray): ByteArray? {
        try {
            val app = SOF_DeviceLib.SOF_GetInstance(PresentToken.sofName)
            if (app != null) {
                // Only the first 32 bytes of key and the first 16 bytes of iv are used, giving
                // AES-256. Shorter arrays make copyOfRange throw, which ends in a null result.
                val aesKey = SecretKeySpec(key.copyOfRange(0, 32), "AES")
                val aesIV = IvParameterSpec(iv.copyOfRange(0, 16))
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, aesIV)
                val bis = ByteArrayInputStream(value)

                val cis = CipherInputStream(bis, cipher)
                val out = ByteArrayOutputStream()

                // Reading the stream to its end makes the cipher run its final step, so the output
                // is the ciphertext followed by the 16-byte GCM tag; for example, 10 input bytes
                // give 26 output bytes.
                var i = cis.read()
                while(i >= 0) {
                    out.write(i)
                    i = cis.read()
                }
                out.close()

                return out.toByteArray()


            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
        return null
    }

    fun GCMDecrypt(key: ByteArray, iv: ByteArray, encrypted: ByteArray): ByteArray? {
        try {
            val aesIV = IvParameterSpec(iv.copyOfRange(0, 16))
            val aesKey = SecretKeySpec(key.copyOfRange(0, 32), "AES")

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, aesKey, aesIV)

            // doFinal throws on a wrong tag; the JVM's CipherOutputStream.close() swallows that and yields no bytes.
            return cipher.doFinal(encrypted)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    fun CTREncrypt(key: ByteArray, iv: ByteArray, value: ByteArray): ByteArray? {
        try {
            val app = SOF_DeviceLib.SOF_GetInstance(PresentToken.sofName)
            if (app != null) {
                    // Key and IV are used exactly as given, so the key must be 16, 24 or 32 bytes
                    // and the IV 16 bytes, or init throws. CTR output has the same length as its
                    // input.
                    val aesKey = SecretKeySpec(key, "AES")
                    val aesIV = IvParameterSpec(iv)
                   val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                    cipher.init(Cipher.ENCRYPT_MODE, aesKey, aesIV )
                val bis = ByteArrayInputStream(value)
                val cis = CipherInputStream(bis, cipher)
                val out = ByteArrayOutputStream()

                var i = cis.read()
                while(i >= 0) {
                    out.write(i)
                    i = cis.read()
                }
                out.close()

                return out.toByteArray()

                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return null
    }


    fun CTRDecrypt(key: ByteArray, iv: ByteArray, encrypted: ByteArray): ByteArray? {
        try {
            val aesIV = IvParameterSpec(iv)
            val aesKey = SecretKeySpec(key, "AES")

            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, aesKey, aesIV)
            // Closing the CipherOutputStream pushes the final cipher output into og, so og is read
            // only after close.
            val og = ByteArrayOutputStream()
            val cipherOut = CipherOutputStream(og, cipher)
            cipherOut.write(encrypted)
            cipherOut.close()

            return og.toByteArray()

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return null
        }
    }
}
