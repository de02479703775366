package com.gartenex.kryptos.encryption

import android.util.Base64
import com.google.api.client.util.SecurityUtils
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPrivateKeySpec
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

//the public key should be     (modulus, public_exponent)

// Input longer than one block is processed in chunks: 245 plain bytes / 256 cipher bytes per block (2048-bit key, PKCS1 padding)
suspend fun ByteArray.rsaEncrypt(modulus: BigInteger, exponent: BigInteger) : ByteArray?{
    return suspendCoroutine { continuation ->
        try {

            val keySpec = RSAPublicKeySpec(modulus, exponent)
            val keyFactory = SecurityUtils.getRsaKeyFactory()
            val publicKey = keyFactory.generatePublic(keySpec) as RSAPublicKey
            val cipherOut = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipherOut.init(Cipher.ENCRYPT_MODE, publicKey)

            val result = if (this.size > 245) {
                val loops = if ((this.size % 245) == 0) this.size / 245 else ((this.size / 245) + 1)
                val output = ByteArrayOutputStream()
                for (i in 0 until loops) {
                    output.write(cipherOut.doFinal(this.copyOfRange(i * 245, minOf((i + 1) * 245, this.size))))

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
        String(Base64.encode(array, Base64.DEFAULT))
    }catch (e: Exception){
        null
    }
}

suspend fun ByteArray.rsaDecrypt(modulus: BigInteger, exponent: BigInteger): ByteArray?{
    return suspendCoroutine { continuation ->
        try {
            val keySpec = RSAPrivateKeySpec(modulus, exponent)
            val rsa = SecurityUtils.getRsaKeyFactory()
            rsa.generatePrivate(keySpec)
            val key = rsa.generatePrivate(keySpec)
            val prK = key as RSAPrivateKey

            val cipherOut = Cipher.getInstance("RSA/ECB/PKCS1Padding")

            cipherOut.init(Cipher.DECRYPT_MODE, prK)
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
