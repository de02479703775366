package com.gartenex.kryptos.TokenLibrary.Services

import android.util.Base64
import com.gartenex.kryptos.BuildConfig
import com.gartenex.kryptos.KryptosVariable
import com.gartenex.kryptos.TokenLibrary.Services.Models.ErrorReport
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.spongycastle.crypto.agreement.srp.SRP6Client
import org.spongycastle.crypto.agreement.srp.SRP6StandardGroups
import org.spongycastle.crypto.agreement.srp.SRP6Util
import org.spongycastle.crypto.digests.SHA256Digest
import org.spongycastle.util.BigIntegers
import org.spongycastle.util.encoders.Hex

/**
 * Client of the Kryptos API. Every call is a blocking JSON POST to KryptosVariable.BASE_URL (callers
 * run on Dispatchers.IO) and gives null (false for ReportError) when the API can't be reached or
 * answers with an error. Encrypted payloads are passed through as the Base64 strings the caller made.
 */
class KAPIService {

    private val gson = Gson()

    /**
     * SRP-6a login (RFC 5054 2048-bit group, SHA-256, identity = account GUID). Gives "SK" (session
     * key, 32 bytes) and "AT" (access token), or a single "ACCOUNT_LOCKED" / "ACCOUNT_FREEZED" entry;
     * null when the API can't be reached or the server's proof M2 is wrong.
     */
    fun StartOnlineSession(password: String, email: String, guid: UUID, tokenSerial: String, authorityIdentifierKey: String): HashMap<String, Any>? {
        return try {
            val srp = Srp6aClient()
            val exchange = post("/api/session/exchange", ExchangeParameter(KryptosVariable.KryptosVersionCode, email,
                tokenSerial, srp.start().toString(16), authorityIdentifierKey)) ?: return null
            for (flag in arrayOf("ACCOUNT_LOCKED", "ACCOUNT_FREEZED"))
                if (exchange.get(flag)?.asBoolean == true) return hashMapOf<String, Any>(flag to true)

            val m1 = srp.proof(Hex.decode(exchange.get("SALT").asString), guid.toString().toByteArray(Charsets.UTF_8),
                password.toByteArray(Charsets.UTF_8), BigInteger(exchange.get("B").asString, 16))
            val verify = post("/api/session/verify", VerifyParameter(KryptosVariable.KryptosVersionCode, tokenSerial,
                m1.toString(16))) ?: return null
            if (verify.get("ACCOUNT_LOCKED")?.asBoolean == true) return hashMapOf<String, Any>("ACCOUNT_LOCKED" to true)
            if (!srp.verifyServerEvidenceMessage(BigInteger(verify.get("M2").asString, 16))) return null

            hashMapOf<String, Any>("SK" to srp.sessionKey(), "AT" to verify.get("ACCESS_TOKEN").asString)
        } catch (e: Exception) {
            null
        }
    }

    /** Locks the account after too many wrong passwords; sends {"ACCOUNT_GUID": guid} encrypted like GetMaxTryCountInPolicy. */
    fun LockAccount(guid: String, tokenSerial: String): String? {
        return try {
            val plain = gson.toJson(mapOf("ACCOUNT_GUID" to guid)).toByteArray(Charsets.UTF_8)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec((tokenSerial + guid).toByteArray().copyOfRange(0, 32), "AES"),
                GCMParameterSpec(128, (guid + tokenSerial).toByteArray().copyOfRange(0, 16)))
            val data = Base64.encodeToString(cipher.doFinal(plain), Base64.DEFAULT)
            answer(post("/api/account/lock", AccountParameters(data, tokenSerial)))
        } catch (e: Exception) {
            null
        }
    }

    fun GetMyShares(sessionId: String, data: String): String? = sessionCall("/api/shares", sessionId, data)

    fun GetMyGroups(sessionId: String, data: String): String? = sessionCall("/api/groups", sessionId, data)

    fun GetMySharedFolders(sessionId: String, data: String): String? = sessionCall("/api/shared-folders", sessionId, data)

    fun GetGroupInfo(sessionId: String, data: String): String? = sessionCall("/api/group-info", sessionId, data)

    fun GetMaxTryCountInPolicy(authorityIdentifierKey: String, tokenSerial: String, data: String): String? =
        try {
            answer(post("/api/policy/max-try-count", GetMaxTryCountParameters(authorityIdentifierKey, data, tokenSerial)))
        } catch (e: Exception) {
            null
        }

    fun ReportError(errorReport: ErrorReport): Boolean {
        return try {
            // The report may come from Gson (SearchActivity), so no field is trusted to be non-null.
            val guid: UUID? = errorReport.AccountGUID
            val error: Throwable? = errorReport.ExceptionThrowable
            val method: String? = errorReport.MethodName
            val appName: String? = errorReport.AppName
            val version: String? = errorReport.FirendlyVersion
            val report = ReportError("Android", guid?.toString() ?: "", method ?: "", describe(error),
                appName ?: "Kryptos", version ?: BuildConfig.VERSION_NAME, KryptosVariable.KryptosVersionCode, "")
            post("/api/error-report", report) != null
        } catch (e: Exception) {
            false
        }
    }

    private fun sessionCall(path: String, sessionId: String, data: String): String? =
        try {
            answer(post(path, StandardParameter(data), sessionId))
        } catch (e: Exception) {
            null
        }

    private fun answer(reply: JsonObject?): String? = reply?.get("EncryptedData")?.asString

    /** POSTs the body as JSON; the answer object for HTTP 200, otherwise null. */
    private fun post(path: String, body: Any, sessionId: String? = null): JsonObject? {
        val connection = URL(KryptosVariable.BASE_URL.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            if (sessionId != null) connection.setRequestProperty("Authorization", "Bearer $sessionId")
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val text = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            return JsonParser.parseString(text).asJsonObject
        } finally {
            connection.disconnect()
        }
    }

    /** Exception text and stack, causes included. */
    private fun describe(error: Throwable?): String {
        val text = StringBuilder()
        var current = error
        var depth = 0
        while (depth++ < 8) {
            val t = current ?: break
            if (depth > 1) text.append("Caused by: ")
            text.append(t.toString()).append('\n')
            val trace: Array<StackTraceElement>? = try { t.stackTrace } catch (e: Exception) { null }
            trace?.forEach { text.append("\tat ").append(it).append('\n') }
            current = t.cause
        }
        return text.toString()
    }

    /** SRP6Client that sends A before it knows the salt: x is computed once the server's salt arrives. */
    private class Srp6aClient : SRP6Client() {
        init {
            this.init(SRP6StandardGroups.rfc5054_2048, SHA256Digest(), SecureRandom())
        }

        fun start(): BigInteger {
            a = selectPrivateValue()
            A = g.modPow(a, N)
            return A
        }

        fun proof(salt: ByteArray, identity: ByteArray, password: ByteArray, serverB: BigInteger): BigInteger {
            x = SRP6Util.calculateX(digest, N, salt, identity, password)
            calculateSecret(serverB)
            return calculateClientEvidenceMessage()
        }

        fun sessionKey(): ByteArray = BigIntegers.asUnsignedByteArray(32, calculateSessionKey())
    }
}
