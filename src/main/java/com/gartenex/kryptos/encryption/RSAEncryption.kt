/*
 * Provides RSA encryption and decryption of byte arrays in two ways. The suspend extension
 * functions build a key in software from a modulus and exponent. RSAEncryption instead asks a
 * device, through the SOF device library, to encrypt with a container's exported public key blob
 * or to decrypt with the container's private key. The String variants Base64-decode their input
 * first, and the ToBase64 variants also Base64-encode the result. Input longer than one RSA block
 * is split into blocks whose results are joined in order, and failures the code checks or catches
 * come back as null.
 */
package com.gartenex.kryptos.encryption

import android.util.Base64
import android.util.Log
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.google.api.client.util.SecurityUtils
import com.talbevel.security.plugin.SOF_DeviceLib
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.spec.RSAPrivateKeySpec
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

//the public key should be     (modulus, public_exponent)

// Input longer than one block is processed in chunks: 245 plain bytes / 256 cipher bytes per block (2048-bit key, PKCS1 padding)
suspend fun ByteArray.rsaEncrypt(modulus: BigInteger, exponent: BigInteger) : ByteArray?{
    // The continuation is resumed before the block returns, so the work runs synchronously on the
    // caller's thread. It is resumed exactly once, either with the result or with null after an
    // exception.
    return suspendCoroutine { continuation ->
        try {

            val keySpec = RSAPublicKeySpec(modulus, exponent)
            val keyFactory = SecurityUtils.getRsaKeyFactory()
            val publicKey = keyFactory.generatePublic(keySpec)
            val cipherOut = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipherOut.init(Cipher.ENCRYPT_MODE, publicKey)

            val result = if (this.size > RSAEncryption.MAX_RSA_ENC_SIZE) {
                // loops is the number of 245-byte chunks, rounded up. For example, 500 bytes gives
                // 500 / 245 = 2 with remainder 10, so there are 3 chunks of 245, 245 and 10 bytes,
                // producing 3 * 256 = 768 cipher bytes.
                val loops = if ((this.size % RSAEncryption.MAX_RSA_ENC_SIZE) == 0) this.size / RSAEncryption.MAX_RSA_ENC_SIZE else ((this.size / RSAEncryption.MAX_RSA_ENC_SIZE) + 1)
                val output = ByteArrayOutputStream()
                for (i in 0 until loops) {
                    output.write(cipherOut.doFinal(this.copyOfRange(i * RSAEncryption.MAX_RSA_ENC_SIZE, minOf((i + 1) * RSAEncryption.MAX_RSA_ENC_SIZE, this.size))))

                }
                output.toByteArray()
            }else {
                cipherOut.doFinal(this)
            }
            continuation.resume(result)

        }catch (e: Exception){
            e.printStackTrace()
            continuation.resume(null)
        }
    }
}

/**
 * Treats the receiver as Base64 text; invalid Base64 makes decode throw, and the catch turns that
 * into null.
 */
suspend fun String.rsaEncrypt(modulus: BigInteger, exponent: BigInteger) : ByteArray?{
    return try {
        Base64.decode(this, Base64.DEFAULT).rsaEncrypt(modulus, exponent)
    }catch (e: Exception){
        null
    }
}

suspend fun String.rsaEncryptToBase64(modulus: BigInteger, exponent: BigInteger) : String?{
    return try {
        val array = Base64.decode(this, Base64.DEFAULT).rsaEncrypt(modulus, exponent)
        // Base64.DEFAULT output wraps lines every 76 characters and ends with a newline.
        String(Base64.encode(array, Base64.DEFAULT))
    }catch (e: Exception){
        null
    }
}

suspend fun ByteArray.rsaDecrypt(modulus: BigInteger, exponent: BigInteger): ByteArray?{
    return suspendCoroutine { continuation ->
        try {
            // The private key is built from the modulus and the private exponent passed as
            // exponent.
            val keySpec = RSAPrivateKeySpec(modulus, exponent)
            val rsa = SecurityUtils.getRsaKeyFactory()
            val prK = rsa.generatePrivate(keySpec)

            val cipherOut = Cipher.getInstance("RSA/ECB/PKCS1Padding")

            cipherOut.init(Cipher.DECRYPT_MODE, prK)
            // Ciphertext is split into 256-byte blocks, one block per 2048-bit key operation. For
            // example, 768 bytes gives 3 blocks, each decrypted separately and appended in order.
            val result = if (this.size > 256){
                val output = ByteArrayOutputStream()
                val loops = this.size / 256
                for (i in 0 until loops) {
                    output.write(cipherOut.doFinal(this.copyOfRange(i * 256, ((i + 1) * 256))))
                }

                output.toByteArray()
            }else {
                cipherOut.doFinal(this)
            }
            continuation.resume(result)
        }catch (e: Exception){
            e.printStackTrace()
            continuation.resume(null)
        }
    }
}

suspend fun String.rsaDecrypt(modulus: BigInteger, exponent: BigInteger) : ByteArray?{
    return try {
        Base64.decode(this, Base64.DEFAULT).rsaDecrypt(modulus, exponent)
    }catch (e: Exception){
        null
    }
}

suspend fun String.rsaDecryptToBase64(modulus: BigInteger, exponent: BigInteger) : String?{
    return try {
        val array = Base64.decode(this, Base64.DEFAULT).rsaDecrypt(modulus, exponent)
        String(Base64.encode(array, Base64.DEFAULT))
    }catch (e: Exception){
        null
    }
}

object RSAEncryption {
    /**
     * Largest plain input for one PKCS#1 v1.5 block with a 2048-bit key: the 256-byte modulus
     * minus 11 bytes of padding.
     */
    const val MAX_RSA_ENC_SIZE = 245

    /**
     * The steps run in this order: get the device instance, confirm the container exists, read its
     * type, export its public key blob, then encrypt with that blob. Each failed step logs the
     * library's last error and returns null, except a missing container, which returns null
     * without logging.
     */
    suspend fun encrypt(bytes: ByteArray, containerName: String) : ByteArray? {
        val app = SOF_DeviceLib.SOF_GetInstance(PresentToken.sofName)
        if (app == null) {
            echo("app null")
            return null
        }
        val cns = ArrayList<String>()
        var re: Int = app.SOF_EnumContainers(cns)
        if (re != 0) {
            echo("Failed to check container type, error code:" + SOF_DeviceLib.SOF_GetLastError())
            return null
        }
        if (!cns.contains(containerName)) {
            return null
        }

        val outContainerType = IntArray(1)
        val signKeyBits = IntArray(1)
        val exchangeKeyBits = IntArray(1)
        val hasSignCert = IntArray(1)
        val hasExchangeCert = IntArray(1)
        if (0 != app.SOF_GetContainerInfo(
                containerName,
                outContainerType,
                signKeyBits,
                exchangeKeyBits,
                hasSignCert,
                hasExchangeCert
            )
        ) {
            echo("Failed to check container type, error code:" + SOF_DeviceLib.SOF_GetLastError())
            return null
        }
        // A container type of 0 is logged as an empty container, and encryption stops there.
        if (outContainerType[0] == 0) {
            echo("Container is empty, cannot continue")
            return null
        }
        // The library fills this buffer and writes the actual blob length into exchangeBlobSize[0].
        val exchangePublicKeyBlob = ByteArray(268)
        val exchangeBlobSize = IntArray(1)
        re = app.SOF_ExportPublicKeyBlob(
            containerName,
            0,
            exchangePublicKeyBlob,
            exchangeBlobSize
        )
        if (re != 0) {
            echo("Failed to export exchange certificate public key, error code:" + SOF_DeviceLib.SOF_GetLastError())
            return null
        }

        val encData = ByteArray(1024)
        var encSize = IntArray(1)

        // Container types 1 and 2 select different algorithm identifiers for the library; any
        // other type passes 0.
        var algIdentifier = 0
        if (outContainerType[0] == 1) algIdentifier = 65536
        else if (outContainerType[0] == 2) algIdentifier = 131328

        re = app.SOF_ExtPublicEncrypt(
            exchangePublicKeyBlob,
            exchangeBlobSize[0],
            algIdentifier,
            bytes,
            bytes.size,
            encData,
            encSize
        )
        if (re != 0) {
            echo("Failed to encrypt, error code:" + SOF_DeviceLib.SOF_GetLastError())
            return null
        } else {

            // encSize[0] holds the length the library wrote into encData, so the result is trimmed
            // to exactly that many bytes.
            var buf = ByteArray(encSize[0])
            System.arraycopy(encData, 0, buf, 0, buf.size)
            return buf

        }




    }


    /**
     * Decrypts with the private key of the named container on the device, without the container
     * checks that encrypt performs. Input of up to 256 bytes goes through one call, and longer
     * input goes through one call per 256-byte block.
     */
    suspend fun decrypt (bytes: ByteArray, containerName: String): ByteArray?{
        val app = SOF_DeviceLib.SOF_GetInstance(PresentToken.sofName)
        if (app == null) {
            echo("app null")

            return null

        }

        var encTmp = ByteArray(bytes.size)

        // Longer input is decrypted in 256-byte blocks
        if (bytes.size > 256) {
            // For example, 768 input bytes give 3 library calls, and each call appends data[0]
            // bytes of plaintext.
            val reps: Int = bytes.size /256
            val outputBytes = ByteArrayOutputStream()
            for (i in 0 until reps) {
                val encChunk = bytes.copyOfRange(i * 256, (i+1) * 256)
                val data = IntArray(1)
                encTmp = ByteArray(encChunk.size)
                var re: Int = app.SOF_PrivateDecrypt(containerName, 0, encChunk, encChunk.size, encTmp, data)
                if (re != 0) {
                    echo("Failed to decrypt, error code:" + SOF_DeviceLib.SOF_GetLastError())
                    return null
                } else {
                    try {
                        val buf = ByteArray(data[0])
                        System.arraycopy(encTmp, 0, buf, 0, data[0])

                        outputBytes.write(buf)
                    } catch(e: IOException) {
                        // A write failure drops the whole result instead of returning partial
                        // plaintext.
                        return null
                            }
                        }
                    }
            return outputBytes.toByteArray()
            }
        else {

            val data = IntArray(1)
            // encTmp has the input's length, which limits how much plaintext the library can write
            // for a single block.
            val re: Int = app.SOF_PrivateDecrypt(containerName, 0, bytes, bytes.size, encTmp, data)
            if (re != 0) {
                echo("Failed to decrypt, error code:" + SOF_DeviceLib.SOF_GetLastError())
                    return null

            }
            val buf = ByteArray(data[0])
            System.arraycopy(encTmp, 0, buf, 0, data[0])
            return buf
        }

    }



    /**
     * Logs to logcat, using this object's class name as the tag.
     */
    private fun echo(text: String) {
        Log.d(javaClass.name, text)
    }
}
