/*
 * Keeps one session with a hardware token and uses it to encrypt and decrypt files for the owner,
 * contacts and groups. The instance from getInstance needs createSofApp first so that sofApp
 * exists. startKryptos then logs in, reads the account identity from the token's certificate and
 * tries an online session. It fills connections and groups from the API when online, or from
 * DBService otherwise. encryptFile wraps a fresh AES key and IV for each recipient into a
 * FileHeader and appends the AES-CTR ciphertext; decryptFile unwraps the first key block the
 * account can open and decrypts the rest. The list and group-info requests are AES-GCM encrypted
 * with the session key and the account GUID bytes.
 */
package com.gartenex.kryptos.TokenLibrary

import android.content.Context
import android.util.Base64
import android.util.Log
import android.util.SparseBooleanArray
import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.Kryptos
import com.gartenex.kryptos.TokenLibrary.Services.DBService
import com.gartenex.kryptos.TokenLibrary.Services.KAPIService
import com.gartenex.kryptos.TokenLibrary.Services.Models.Group
import com.gartenex.kryptos.TokenLibrary.Services.Models.Share
import com.gartenex.kryptos.encryption.AESEncryption
import com.gartenex.kryptos.encryption.RSAEncryption
import com.gartenex.kryptos.encryption.rsaDecrypt
import com.gartenex.kryptos.encryption.rsaDecryptToBase64
import com.gartenex.kryptos.encryption.rsaEncrypt
import com.gartenex.kryptos.file.AccountData
import com.gartenex.kryptos.file.EncryptedKeyBlock
import com.gartenex.kryptos.file.FileHeader
import com.gartenex.kryptos.utils.Enums
import com.gartenex.kryptos.utils.RandomAlphaNumeric
import com.gartenex.kryptos.utils.concatKeyAndIV
import com.gartenex.kryptos.utils.bytes
import com.gartenex.kryptos.utils.decodeBase64
import com.gartenex.kryptos.utils.iterator
import com.gartenex.kryptos.utils.toBase64String
import com.gartenex.kryptos.utils.uuid
import com.gartenex.kryptos.utils.uuidToByteArray
import com.gartenex.kryptos.utils.uuidToByteArrayForCSharp
import com.gartenex.kryptos.utils.isEqual
import com.talbevel.security.plugin.SOF_AppLib
import com.talbevel.security.plugin.SOF_DeviceLib
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.UUID
import org.apache.commons.io.IOUtils
import org.json.JSONObject
import org.spongycastle.crypto.params.RSAPrivateCrtKeyParameters

/**
 * A single shared instance holding the token handle, the account and the cached contact and group
 * lists; the methods read and change this state, so every caller sees the same lists.
 */
class PresentToken private constructor() {

    private val kapiService: KAPIService = KAPIService()
    private val dbService: DBService = DBService.getInstance()

    /**
     * Set by createSofApp; login, certificate export and PIN queries throw if they run before
     * that.
     */
    lateinit var sofApp: SOF_AppLib
    /**
     * Assigned only after a successful token login in openLongTermSession; isAccountInit lets
     * logout avoid reading it before then.
     */
    lateinit var account: AccountData
    var sharedList = SparseBooleanArray()

    /**
     * Groups and shared folders of the account; refilled by loadGroups and searched by
     * encryptFile, decryptFile and prepareGroupKeys.
     */
    var groups = ArrayList<Group>()
    /**
     * Contacts whose public keys encryptFile uses for Individual key blocks.
     */
    var connections = ArrayList<Share>()

    /**
     * Sent as is with StartOnlineSession and GetMaxTryCountInPolicy; nothing in this class changes
     * it.
     */
    var authorityIdentifierKey = ""

    companion object {
        private var mInstance: PresentToken? = null
        private const val CKR_OK : Int = 0x00000000
        var sofName: String? = null

        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstance(): PresentToken {
            if (mInstance == null) {
                mInstance = PresentToken()
            }
            return mInstance!!
        }
    }

    /**
     * Binds sofApp to the first application name the device enumerates; an empty enumeration makes
     * name[0] throw. It writes through mInstance, so getInstance must have run.
     */
    fun createSofApp() {
        val name = ArrayList<String>()
        SOF_DeviceLib.SOF_EnumApplication(name)
        mInstance!!.sofApp = SOF_DeviceLib.SOF_GetInstance(name[0])
    }

    /**
     * Opens the session and then loads contacts and groups: online sessions sync them from the API
     * through checkSynchronization, and offline sessions read the stored copies. Other states load
     * nothing.
     */
    suspend fun startKryptos(password: String, isPinSession: Boolean = false): Enums.LoginState {
        var state = openLongTermSession(password)
        if (state == Enums.LoginState.OnlineSession) {
            checkSynchronization()
        }else if(state == Enums.LoginState.OfflineSession){
            loadGroups()
            loadConnections()
            Log.d(PresentToken::class.java.name,"Connections: ${this.connections}")
            Log.d(PresentToken::class.java.name,"Groups: ${this.groups}")
        }

        // In a PIN session a rejected password is reported as PasswordChanged instead of
        // WrongPassword; all other states pass through unchanged.
        return if (isPinSession && state == Enums.LoginState.WrongPassword) {
            Enums.LoginState.PasswordChanged
        } else {
            state
        }

    }

    /**
     * Maps the outcome of the token login and the online handshake to a LoginState. Any exception
     * not caught inside, including single() finding zero or several matching fields, yields None.
     */
    private suspend fun openLongTermSession(password: String): Enums.LoginState {
        try {
            if(!isTokenConnected())
                return Enums.LoginState.TokenNotFound

            val tryCount = IntArray(1)
            val ret = sofApp.SOF_Login(password, tryCount)
            if (ret == CKR_OK) {
                val data = getKryptosData() ?: return Enums.LoginState.InvalidCertificate
                // The subject DN is split at ", ", and the UID, EMAILADDRESS and O values are each
                // taken as the text after that tag; single() throws unless exactly one component
                // carries the tag. Example: "UID=a, EMAILADDRESS=b, O=c" gives guid a, email b and
                // device serial c.
                val tmp = data.subjectDN.toString().split(", ")
                val guid = tmp.mapNotNull { it.splitToSequence("UID=").elementAtOrNull(1) }.single()
                val emailAddress = tmp.mapNotNull { it.splitToSequence("EMAILADDRESS=").elementAtOrNull(1) }.single()
                val deviceSerial = tmp.mapNotNull { it.splitToSequence("O=").elementAtOrNull(1) }.single()

                account = AccountData(guid, emailAddress, deviceSerial)
                // The account starts offline and authenticated; online becomes true only when the
                // server returns a session.
                account.tokenSerial = AppController.devicename
                account.online = false
                account.authenticationStatus = true

                // A null result means no online session, so a successful login still ends as
                // OfflineSession, with the account built from the certificate.
                val result = kapiService.StartOnlineSession(password, account.emailAddress, account.guid, account.tokenSerial, authorityIdentifierKey)

                result?.let {
                    // Lock and freeze flags are checked before the session fields are read, so a
                    // locked or frozen account never receives a session key.
                    if (it["ACCOUNT_LOCKED"] != null)
                        return Enums.LoginState.AccountLocked
                    if (it["ACCOUNT_FREEZED"] != null)
                        return Enums.LoginState.AccountFreezed
                    // SK and AT become the session key and session ID for the later list and
                    // group-info requests; the casts throw if the map holds other types, which
                    // ends in None.
                    account.sessionKey = it["SK"] as ByteArray
                    account.sessionID = it["AT"] as String
                    account.online = true
                    return Enums.LoginState.OnlineSession
                }

                return Enums.LoginState.OfflineSession
            } else {
                try {
                    // The login failed, but the certificate can still be exported to get the GUID
                    // for the lock check; without a certificate the state is NoCertificate.
                    val data = getKryptosData() ?: return  Enums.LoginState.NoCertificate
                    val tmp = data.subjectDN.toString().split(", ")
                    val guid = tmp.mapNotNull { it.splitToSequence("UID=").elementAtOrNull(1) }.single()

                    // When the failed attempts reach the limit, the server is also asked to lock
                    // the account.
                    return if (checkTokenLockState(guid, AppController.devicename)) {
                        kapiService.LockAccount(guid, AppController.devicename)
                        Enums.LoginState.AccountLocked
                    } else {
                        Enums.LoginState.WrongPassword
                    }
                } catch (e: Exception) {
                    return Enums.LoginState.WrongPassword
                }
            }
        }
        catch (e : Exception){
            return Enums.LoginState.None
        }
    }

    /**
     * Exports the token's KRYPTOS user certificate into a 2048-byte buffer and parses it as X.509.
     * accountByteLen receives the written length, so only that prefix is parsed. A failed export
     * or a parse error returns null.
     */
    suspend fun getKryptosData(): X509Certificate? {
        val kryptosByteLength = 2048
        val accountByte = ByteArray(kryptosByteLength)
        val accountByteLen = IntArray(1)

        val rv = sofApp.SOF_ExportUserCert("KRYPTOS", 0, accountByte, accountByteLen)
        if (rv != CKR_OK) return null

        val byteData = ByteArrayOutputStream()
        byteData.write(accountByte, 0, accountByteLen[0])

        return try {
            val factory = CertificateFactory.getInstance("X509")
            return factory.generateCertificate(ByteArrayInputStream(byteData.toByteArray())) as X509Certificate
        } catch (e: CertificateException) {
            null
        }
    }

    /**
     * Runs only when online. It replaces the contact list from the API and then loads the groups.
     * Any exception, including JSON errors in the reply, stops the sync silently.
     */
    private suspend fun checkSynchronization() {
        try {
            if (this.account.online) {
                // Cleared first; if an exception follows, the in-memory list is not reloaded.
                this.connections.clear()

                val sharesJson = this.getMyShares()

                val jsonObject = if (sharesJson != null) JSONObject(sharesJson) else null
                val sharesArray = jsonObject?.getJSONArray("SHARES")
                // The stored shares are replaced only by a list the API returned; without one they stay.
                if (sharesArray != null) {
                    this.dbService.DeleteAllShares()
                    // Each share is written to the database and kept in memory, so the offline
                    // path in loadConnections later sees the same list.
                    for (item in sharesArray.iterator) {
                        val share = Share(item)
                        this.dbService.InsertShare(share)
                        this.connections.add(share)
                    }
                } else
                    loadConnections()
                Log.d(PresentToken::class.java.name,"Connections: ${this.connections}")

                loadGroups()

                Log.d(PresentToken::class.java.name,"Groups: ${this.groups}")
            }
        } catch (exc: Exception) {
            // Synchronization failures are ignored.
        }

    }

    /**
     * Writes the encrypted file as a header of wrapped key blocks, followed by the AES-CTR
     * ciphertext of the whole plain file. The personal block is always added first. A contact or
     * group block that fails is skipped rather than failing the call. Any exception returns
     * UnknownError, and by then cipherFile may already hold a written header.
     */
    suspend fun encryptFile(plainFile: File, cipherFile: File, shareList: ArrayList<Pair<Enums.EncryptTarget, UUID>>): Enums.EncryptDecryptResult {

        try {
            // Generate AES keys
            val encryptionKey: ByteArray? = generateRandomBytes(32)
            // The 32-byte key and the 16-byte IV come from the token's random generator; if either
            // call fails, nothing is written.
            val iv: ByteArray? = generateRandomBytes(16)
            if(encryptionKey == null || iv == null){
                return Enums.EncryptDecryptResult.UnknownError
            }

            val fileHeader = FileHeader()

            // Store encryption key for the account owner
            var keyAndIv = encryptionKey.concatKeyAndIV(iv)
            // Wrapped with the token's KRYPTOS key, so only this token can open the Personal
            // block.
            var encryptedKeyAndIv = RSAEncryption.encrypt(keyAndIv, "KRYPTOS")
               ?: return Enums.EncryptDecryptResult.UnknownError

            var keyBlock = EncryptedKeyBlock(Enums.KeyType.Personal, account.guid, encryptedKeyAndIv)
            fileHeader.keys.add(keyBlock)

            if (shareList.size > 0) {
                // Only contacts named in shareList with target Person are used; GUIDs in shareList
                // that match no contact are ignored.
                var cons = connections.filter { conn -> shareList.any { it.first == Enums.EncryptTarget.Person && it.second == conn.OtherGuid.uuid } }
                for (conn in cons) {
                    try {
                        // extract rsa key
                        val publicKeyBytes = Base64.decode(conn.PublicKey, Base64.DEFAULT)
                        // The contact key is Base64 of a little-endian 16-bit modulus length, the
                        // modulus, a 16-bit exponent length and the exponent, each number
                        // unsigned. Example: a length of 256 puts the modulus at bytes 2-257, the
                        // exponent length at bytes 258-259 and the exponent from byte 260 on.
                        val modulusLength = ByteBuffer.wrap(publicKeyBytes).order(ByteOrder.LITTLE_ENDIAN).getShort(0).toInt()
                        val modulus = BigInteger(1, publicKeyBytes.drop(2).take(modulusLength).toByteArray())
                        val publicExponentLength =
                            ByteBuffer.wrap(publicKeyBytes.drop(2 + modulusLength).toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
                                .getShort(0).toInt()
                        val publicExponent =
                            BigInteger(1, publicKeyBytes.drop(4 + modulusLength).take(publicExponentLength).toByteArray())

                        var encryptedKeyAndIV = keyAndIv.rsaEncrypt(publicExponent, modulus) ?: continue

                        keyBlock = EncryptedKeyBlock(Enums.KeyType.Individual, conn.OtherGuid.uuid, encryptedKeyAndIV)
                        fileHeader.keys.add(keyBlock)

                    } catch (e: Exception) {
                        continue
                    }
                }


                // A group or folder is taken when shareList names it and it is Offline, or Online
                // while this session is online; prepareGroupKeys returns null for online groups
                // when the session is offline.
                var grps = groups.filter { group ->
                    shareList.any {
                        (it.first == Enums.EncryptTarget.Group || it.first == Enums.EncryptTarget.Folder) && it.second == group.guid.uuid
                                && (group.mode == Enums.GroupMode.Offline.value || (account.online && group.mode == Enums.GroupMode.Online.value))
                    }
                }
                for (grp in grps) {
                    try {
                        // Any group type other than SHARED_FOLDER gets a Group block; decryptFile
                        // treats both block types in one branch.
                        val keyType: Enums.KeyType =
                            if (grp.type != Enums.GroupType.SHARED_FOLDER.value) Enums.KeyType.Group else Enums.KeyType.SharedFolder

                        // prepareGroupKeys returns a copy whose private key is already unwrapped;
                        // the RSA numbers for wrapping the file key are read from that private key
                        // structure.
                        val decodedGroupKeys = prepareGroupKeys(grp) ?: continue

                        val privateKey = decodedGroupKeys.privateKey

                        val privateKeyBytes = privateKey.decodeBase64 ?: continue

                        val privateKeyParam = getPrivateCertKeyParameter(privateKeyBytes)

                        val encryptedKeyAndIV : ByteArray = keyAndIv.rsaEncrypt(privateKeyParam.modulus, privateKeyParam.publicExponent) ?: continue

                        keyBlock = EncryptedKeyBlock(keyType, grp.guid.uuid, encryptedKeyAndIV)
                        fileHeader.keys.add(keyBlock)
                    }
                    catch (e : Exception){
                        continue
                    }
                }
            }

            // With no key blocks, or a header that fails to write, the call ends with UnknownError
            // before any plain data is read.
            if (fileHeader.keys.size <= 0 || !fileHeader.writeTo(cipherFile))
                return Enums.EncryptDecryptResult.UnknownError

            // Read plain data
            val plainFilePath = URLDecoder.decode(plainFile.path, "UTF-8")
            val plainFileTmp = File(plainFilePath)
            val inputs = FileInputStream(plainFileTmp)
            val plainDataByte = IOUtils.toByteArray(inputs)
            // The whole plain file is held in memory and encrypted in one call.
            val cipherData = AESEncryption.CTREncrypt(encryptionKey, iv, plainDataByte)
                ?: return Enums.EncryptDecryptResult.UnknownError
            inputs.close()

            // Write cipher.
            FileOutputStream(cipherFile, true).use { output ->
                output.write(cipherData)
            }
            return Enums.EncryptDecryptResult.Success
        } catch (e: Exception) {
            return  Enums.EncryptDecryptResult.UnknownError
        }

    }

    /**
     * Reverses encryptFile. It reads the FileHeader, unwraps the first key block this account can
     * open, and AES-CTR decrypts everything after the first 4096 bytes into plainFile, overwriting
     * it. Only IOException is caught here.
     */
    suspend fun decryptFile(cipherFile: File, plainFile: File): Enums.EncryptDecryptResult {
        try {
            // Read file header and check validation.
            val fileHeader = FileHeader()
            val cipherFilePath = URLDecoder.decode(cipherFile.path, "UTF-8")
            val cipherFileTmp = File(cipherFilePath)
            // The URL-decoded file is used both for the header here and later for the ciphertext
            // bytes.
            if (!fileHeader.readFrom(cipherFileTmp))
                return Enums.EncryptDecryptResult.FileHeaderError
            // Find associated key block and retrieve encryption key and iv to decrypt cipher.
            var keyFound = false
            var encryptionKey = ByteArray(32)
            var iv = ByteArray(16)
            // Blocks are tried in header order. A block whose unwrap returns null continues to the
            // next one, and the first success ends the loop.
            for (keyBlock in fileHeader.keys) {
                val bKeyFound = when (keyBlock.type) {
                    Enums.KeyType.Personal -> {
                        // The header identifier goes through uuidToByteArrayForCSharp, while the
                        // account GUID goes through uuidToByteArray; the match depends on these
                        // two conversions giving equal bytes.
                        val ident = keyBlock.identifier.uuidToByteArrayForCSharp
                        if (ident.isEqual(account.guid.uuidToByteArray)) {
                            // Decrypt symmetric key and iv
                            val decryptedKeyAndIV: ByteArray =
                                RSAEncryption.decrypt(keyBlock.keyAndIV, "KRYPTOS") ?: continue
                            // The unwrapped blob is read as a length byte, the key, a length byte
                            // and the IV. Example: for a 32-byte key and a 16-byte IV, byte 0 is
                            // 32, the key is bytes 1-32, byte 33 is 16 and the IV is bytes 34-49.
                            val keyLength = decryptedKeyAndIV[0].toInt()
                            encryptionKey =
                                decryptedKeyAndIV.copyOfRange(1, keyLength + 1)
                            val ivlen = decryptedKeyAndIV[keyLength + 1].toInt()
                            iv = decryptedKeyAndIV.copyOfRange(
                                keyLength + 2,
                                keyLength + 2 + ivlen
                            )
                            true
                        }
                        else
                            false
                    }
                    // Individual blocks must also carry the account GUID, and they are unwrapped
                    // with the token key exactly as Personal blocks are.
                    Enums.KeyType.Individual -> {
                        val ident = keyBlock.identifier.uuidToByteArrayForCSharp
                        if (ident.isEqual(account.guid.uuidToByteArray)) {
                            // Decrypt symmetric key and iv
                            val decryptedKeyAndIV: ByteArray =
                                RSAEncryption.decrypt(keyBlock.keyAndIV, "KRYPTOS") ?: continue
                            val keyLength = decryptedKeyAndIV[0].toInt()
                            encryptionKey =
                                decryptedKeyAndIV.copyOfRange(1, keyLength + 1)
                            val ivlen = decryptedKeyAndIV[keyLength + 1].toInt()
                            iv = decryptedKeyAndIV.copyOfRange(
                                keyLength + 2,
                                keyLength + 2 + ivlen
                            )
                            true
                        }
                        else
                            false
                    }
                    // The group must be in the loaded groups list, and its unwrapped private key
                    // opens the block, so groups have to be loaded before a group-shared file is
                    // decrypted.
                    Enums.KeyType.Group, Enums.KeyType.SharedFolder -> {
                        val group = this.groups.filter { keyBlock.identifier.uuidToByteArrayForCSharp.isEqual(it.guid.uuid.uuidToByteArray) }.firstOrNull()
                            ?: continue

                        val decodedGroupKeys = prepareGroupKeys(group) ?: continue

                        val privateKey = decodedGroupKeys.privateKey

                        val privateKeyBytes = privateKey.decodeBase64 ?: continue

                        val privateKeyParam = getPrivateCertKeyParameter(privateKeyBytes)

                        val decryptedKeyAndIV : ByteArray = keyBlock.keyAndIV.rsaDecrypt(privateKeyParam.modulus, privateKeyParam.exponent) ?: continue

                        val keyLength = decryptedKeyAndIV[0].toInt()
                        encryptionKey =
                            decryptedKeyAndIV.copyOfRange(1, keyLength + 1)
                        val ivlen = decryptedKeyAndIV[keyLength + 1].toInt()
                        iv = decryptedKeyAndIV.copyOfRange(
                            keyLength + 2,
                            keyLength + 2 + ivlen
                        )
                        true
                    }
                    else -> false
                }

                if (bKeyFound) {
                    keyFound = true
                    break
                }
            }
            if (!keyFound)
                return Enums.EncryptDecryptResult.KeyNotFound

            // Decrypt file
            val cipherByte = cipherFileTmp.bytes
            // The ciphertext starts at byte 4096; the region before it is skipped whatever number
            // of key blocks the header holds.
            val cipherByteOnly = ByteArray(cipherByte.size - 4096)
            System.arraycopy(
                cipherByte,
                4096,
                cipherByteOnly,
                0,
                cipherByte.size - 4096
            )

            val plainData = AESEncryption.CTRDecrypt(
                encryptionKey,
                iv, cipherByteOnly
            )
            if (plainData != null) {
                val plainFilePath = URLDecoder.decode(plainFile.path, "UTF-8")
                val plainFileTmp = File(plainFilePath)
                // Opened with false, so an existing plain file is overwritten.
                val output = FileOutputStream(plainFileTmp, false)
                output.write(plainData)
                output.close()
                return Enums.EncryptDecryptResult.Success
            }
            else
                return Enums.EncryptDecryptResult.UnknownError
        }
        catch (e: IOException){
            return Enums.EncryptDecryptResult.UnknownError
        }
    }

    /**
     * Refills groups: offline from the database, online from two API lists, groups and shared
     * folders. These replace the stored rows only when both lists arrive. Exceptions are
     * swallowed, which can leave the list empty or partial.
     */
    private suspend fun loadGroups() {

        try {
            this.groups.clear()

            if (!this.account.online) {
                // Replaces the list object with the one from the database rather than filling the
                // cleared list.
                this.groups = this.dbService.GetAllGroups()
            } else {
                val jsonDataGroup = this.getMyGroups()
                val jsonObjectGroup = if (jsonDataGroup != null) JSONObject(jsonDataGroup) else null
                val groupArray = jsonObjectGroup?.getJSONArray("GROUP")
                val jsonDataSharedGroup = this.getMySharedFolders()
                val jsonObjectSharedGroup = if (jsonDataSharedGroup != null) JSONObject(jsonDataSharedGroup) else null
                val groupSharedArray = jsonObjectSharedGroup?.getJSONArray("SHARED_FOLDERS")
                // The stored groups and folders are replaced only when the API returned both lists.
                if (groupArray == null || groupSharedArray == null) {
                    this.groups = this.dbService.GetAllGroups()
                    return
                }
                // Stored groups are deleted only after both lists have been parsed.
                this.dbService.DeleteAllGroups()

                for (item in groupArray.iterator) {
                    // Regular groups take their INTERNAL flag from the JSON.
                    val group = Group(item, item.getBoolean("INTERNAL"))
                    this.dbService.InsertGroup(group)
                    this.groups.add(group)
                }

                for (item in groupSharedArray.iterator) {
                    val group = Group(item)
                    // A folder reached through a group keeps that group's GUID in memberGUID,
                    // which prepareGroupKeys needs to unwrap the folder key; its role is forced to
                    // NormalUser unless it is Authorized.
                    group.memberFrom = item.getInt("MEMBER_FROM")
                    if (group.memberFrom == Enums.GroupMemberType.Group.value) {
                        group.memberGUID = item.getString("MEMBER_GUID")
                        if (group.role != Enums.GroupMemberRole.Authorized.value) {
                            group.role = Enums.GroupMemberRole.NormalUser.value
                        }
                    }
                    // Each folder from this list is marked SHARED before it is stored.
                    group.folderType = Enums.FolderType.SHARED.value
                    this.dbService.InsertGroup(group)
                    this.groups.add(group)
                }

            }

        } catch (exc: java.lang.Exception) {
            // Loading errors are ignored.
        }
    }

    /**
     * Loads contacts from the database; used offline and when the API returns no share list.
     */
    private fun loadConnections() {

        this.connections.clear()

        var shares = this.dbService.GetAllShares()

        this.connections.addAll(shares)
    }

    /**
     * Tells whether the failed PIN attempts have reached the allowed limit. Attempts used are
     * maxRetry minus remainRetry. The limit comes from the server policy, else from the last
     * policy value cached under "pwd:<tokenSerial>" in the "krypto" preferences, else from the
     * token counter reaching zero. Example: max 10, remaining 7 and policy 3 gives 3 >= 3, so
     * true. A failed PIN query or any exception returns false.
     */
    suspend fun checkTokenLockState(guid: String, tokenSerial: String): Boolean {
        try {
            val maxRetryCNT = IntArray(1)
            val remainRetryCNT = IntArray(1)
            val defaultPin = IntArray(1)
            val sessionPINRet = sofApp.SOF_GetPINInfo(1, maxRetryCNT, remainRetryCNT, defaultPin)
            if (sessionPINRet == CKR_OK) {
                var maxTryCountInPolicyChange: String? = getMaxTryCountInPolicy(guid, tokenSerial)
                val sharedPreferences = Kryptos.getContext().getSharedPreferences("krypto", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()

                if (maxTryCountInPolicyChange != null) {
                    // A fresh policy value is cached so the check still works when the server
                    // cannot be reached.
                    editor.putString("pwd:$tokenSerial", maxTryCountInPolicyChange)
                    editor.apply()
                    return maxRetryCNT[0] - remainRetryCNT[0] >= Integer.parseInt(maxTryCountInPolicyChange)
                } else {
                    maxTryCountInPolicyChange = sharedPreferences.getString("pwd:$tokenSerial", null)
                    if (maxTryCountInPolicyChange != null) {
                        return maxRetryCNT[0]  - remainRetryCNT[0] >= Integer.parseInt(maxTryCountInPolicyChange)
                    } else {
                        return remainRetryCNT[0] == 0
                    }
                }
            }
            return false
        } catch (exc: Exception) {
            return false
        }

    }

    /**
     * Returns a copy of group whose private key is unwrapped and Base64-encoded, or null when any
     * step fails. Online groups first take fresh public and private keys from the server, written
     * into the passed group itself. A group joined through another group is unwrapped with that
     * group's key, found recursively. Any other group's key is unwrapped by the token's KRYPTOS
     * key.
     */
    private suspend fun prepareGroupKeys(group: Group): Group?{
        try {
            var groupNew  : Group? = null
            val oldGroup : Group?
            if (group.mode == Enums.GroupMode.Online.value) {
                if (!this.account.online)
                    return null

                val grpInfo = this.getGroupInfo(group.guid.uuid) ?: return null

                val gr = Group(grpInfo)

                group.publicKey = gr.publicKey
                group.privateKey = gr.privateKey
            }

            if (group.memberFrom == Enums.GroupMemberType.Group.value) {
                // The parent group must be present in groups; both GUIDs are compared after
                // uuidToByteArray.
                oldGroup = groups.firstOrNull { it.guid.uuid.uuidToByteArray.isEqual(group.memberGUID.uuid.uuidToByteArray)} ?: return null

                // The recursion climbs the membership chain until it reaches a group whose key the
                // token unwraps directly.
                val preparedGroup = this.prepareGroupKeys(oldGroup) ?: return null

                val privateKeyBytes = preparedGroup.privateKey.decodeBase64 ?: return null

                val privateKeyParam = getPrivateCertKeyParameter(privateKeyBytes)

                // The child's wrapped private key is RSA-decrypted with the parent's modulus and
                // private exponent and returned as Base64.
                val groupPrivateKey = group.privateKey.rsaDecryptToBase64(privateKeyParam.modulus, privateKeyParam.exponent)

                // A new Group is built so that the caller's group keeps its wrapped key and only
                // the copy holds the unwrapped one.
                groupNew = Group(group.guid, group.groupName, group.mode, group.role,group.date, group.publicKey, group.privateKey, group.type, group.isInternal, group.folderType, group.memberFrom, group.memberGUID)
                groupNew.privateKey =  groupPrivateKey?:return null
            }
            else{
                val privateKeyBytes = group.privateKey.decodeBase64 ?: return null

                val groupPrivateKey : ByteArray = RSAEncryption.decrypt(privateKeyBytes, "KRYPTOS") ?: return null

                val groupPrivateB64 = groupPrivateKey.toBase64String
                groupNew = Group(group.guid, group.groupName, group.mode, group.role,group.date, group.publicKey, group.privateKey, group.type, group.isInternal, group.folderType, group.memberFrom, group.memberGUID)
                groupNew.privateKey =  groupPrivateB64 ?: return null

            }
            return groupNew

        } catch (e: Exception) {
            Log.d(javaClass.name, e.message)
            return null
        }
    }

    /**
     * Parses an unwrapped group private key of eight fields, each a little-endian 16-bit length
     * followed by that many bytes. The field order is public exponent, modulus, private exponent,
     * prime1, prime2, exponent1, exponent2 and coefficient, and each is read as an unsigned
     * number. Input that is too short throws an index exception.
     */
    private fun getPrivateCertKeyParameter(privateKeyBytes: ByteArray): RSAPrivateCrtKeyParameters {
        // idx and pubIdx take turns marking the end of the field just read, which is also where
        // the next length prefix starts.
        var idx = 0
        var pubIdx: Int

        // Each component is stored as a little-endian 16-bit length followed by its bytes.
        pubIdx = ByteBuffer.allocate(2).put(privateKeyBytes[0]).put(privateKeyBytes[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0) + 2
        val publicExponent = Arrays.copyOfRange(privateKeyBytes, idx + 2, pubIdx)

        idx = pubIdx + ByteBuffer.allocate(2).put(privateKeyBytes[pubIdx]).put(privateKeyBytes[pubIdx + 1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0) + 2
        val modulus = Arrays.copyOfRange(privateKeyBytes, pubIdx + 2, idx)

        pubIdx =idx + ByteBuffer.allocate(2).put(privateKeyBytes[idx]).put(privateKeyBytes[idx + 1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0) + 2
        val privateExponent = Arrays.copyOfRange(privateKeyBytes, idx + 2, pubIdx)

        // From here the length is read by wrapping the array at an offset instead of copying two
        // bytes; the value is the same.
        idx = ByteBuffer.wrap(privateKeyBytes, pubIdx, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() + pubIdx + 2
        val prime1 = Arrays.copyOfRange(privateKeyBytes, pubIdx + 2, idx)

        pubIdx = ByteBuffer.wrap(privateKeyBytes, idx, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() + idx + 2
        val prime2 = Arrays.copyOfRange(privateKeyBytes, idx + 2, pubIdx)

        idx = ByteBuffer.wrap(privateKeyBytes, pubIdx, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() + pubIdx + 2
        val exponent1 = Arrays.copyOfRange(privateKeyBytes, pubIdx + 2, idx)

        pubIdx = ByteBuffer.wrap(privateKeyBytes, idx, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() + idx + 2
        val exponent2 = Arrays.copyOfRange(privateKeyBytes, idx + 2, pubIdx)

        idx = ByteBuffer.wrap(privateKeyBytes, pubIdx, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() + pubIdx + 2
        val coefficient = Arrays.copyOfRange(privateKeyBytes, pubIdx + 2, idx)

        // The constructor order differs from the stored order: the modulus comes before the public
        // exponent.
        val privateKeyParam = RSAPrivateCrtKeyParameters(
            BigInteger(1, modulus),
            BigInteger(1, publicExponent),
            BigInteger(1, privateExponent),
            BigInteger(1, prime1),
            BigInteger(1, prime2),
            BigInteger(1, exponent1),
            BigInteger(1, exponent2),
            BigInteger(1, coefficient)
        )
        return privateKeyParam
    }

    /**
     * Fetches the share list as JSON text. The request body is a random token from
     * RandomAlphaNumeric(5, 10), AES-GCM encrypted with the session key and with the account GUID
     * bytes as the other GCM input. It is Base64-encoded and sent with the session ID. The reply
     * is decoded and decrypted with the same pair, and any failure gives null.
     */
    private suspend fun getMyShares(): String? {
        try {
            val sessionKey = this.account.sessionKey

            val aad = this.account.guid.uuidToByteArrayForCSharp

            val token = RandomAlphaNumeric(5, 10)

            val plainText = token.toByteArray()

            val cipherText = AESEncryption.GCMEncrypt(sessionKey, aad, plainText)

            val base64String = Base64.encodeToString(cipherText, Base64.DEFAULT)

            val encData = kapiService.GetMyShares(this.account.sessionID, base64String)

            if (encData != null) {

                val base64DecodeCipher = Base64.decode(encData, Base64.DEFAULT)

                val plain = AESEncryption.GCMDecrypt(
                    this.account.sessionKey,
                    this.account.guid.uuidToByteArrayForCSharp,
                    base64DecodeCipher
                )

                plain?.let {
                    return String(it, Charset.forName("UTF-8"))
                } ?:return null


            } else
                return null
        } catch (exc: java.lang.Exception) {
            return null
        }
    }

    /**
     * Same request and reply handling as getMyShares, here for the group list read by loadGroups.
     */
    private suspend fun getMyGroups(): String? {
        try {

            val sessionKey = this.account.sessionKey

            val aad = this.account.guid.uuidToByteArrayForCSharp

            val token = RandomAlphaNumeric(5, 10)

            val plainText = token.toByteArray()

            val cipherText = AESEncryption.GCMEncrypt(sessionKey, aad, plainText)

            val base64String = Base64.encodeToString(cipherText, Base64.DEFAULT)

            val encData = kapiService.GetMyGroups(this.account.sessionID, base64String)

            return if (encData != null) {

                val base64DecodeCipher = Base64.decode(encData, Base64.DEFAULT)

                val plain = AESEncryption.GCMDecrypt(
                    this.account.sessionKey,
                    this.account.guid.uuidToByteArrayForCSharp,
                    base64DecodeCipher
                )
                plain?.let { return String(it, Charset.forName("UTF-8")) }?:return null

            } else
                null

        } catch (exc: java.lang.Exception) {
            return null
        }

    }

    /**
     * Same handling again, for the shared folder list that loadGroups needs together with the
     * groups.
     */
    private suspend fun getMySharedFolders(): String? {
        try {
            val sessionKey = this.account.sessionKey

            val aad = this.account.guid.uuidToByteArrayForCSharp

            val token = RandomAlphaNumeric(5, 10)

            val plainText = token.toByteArray()

            val cipherText = AESEncryption.GCMEncrypt(sessionKey, aad, plainText)

            val base64String = Base64.encodeToString(cipherText, Base64.DEFAULT)

            val encData = kapiService.GetMySharedFolders(this.account.sessionID, base64String)

            if (encData != null) {

                val base64DecodeCipher = Base64.decode(encData, Base64.DEFAULT)

                val plain = AESEncryption.GCMDecrypt(
                    this.account.sessionKey,
                    this.account.guid.uuidToByteArrayForCSharp,
                    base64DecodeCipher
                )

                plain?.let{
                    return String(it, Charset.forName("UTF-8"))
                }?:return null


            } else
                return null
        } catch (exc: java.lang.Exception) {
            return null
        }
    }

    /**
     * Asks the server for MAX_PASSWORD_TRY_COUNT after a failed login, when no session key exists.
     * The GCM key and nonce are built instead from the serial and GUID strings, joined in opposite
     * orders. The reply is decrypted with the same pair and the policy value is returned as text;
     * failures return null.
     */
    private suspend fun getMaxTryCountInPolicy (guid: String, tokenSerial: String): String? {

        try {
            val key = tokenSerial + guid
            val nonce = guid + tokenSerial
            val plainText = "{\n" +
                    "  \"POLICY_CODES\": [\n" +
                    "    \"MAX_PASSWORD_TRY_COUNT\"\n" +
                    "  ]\n" +
                    "}"

            val encryptedGetMaxRetryCountMessage =
                AESEncryption.GCMEncrypt(key.toByteArray(), nonce.toByteArray(), plainText.toByteArray())

            val encryptedGetMaxRetryCountMessageBase64 = Base64.encodeToString(encryptedGetMaxRetryCountMessage,
                Base64.DEFAULT)

            val retCode = this.kapiService.GetMaxTryCountInPolicy(this.authorityIdentifierKey, tokenSerial, encryptedGetMaxRetryCountMessageBase64)

            if (retCode != null) {
                val encDecodedData = Base64.decode(retCode, Base64.DEFAULT)

                val resultPlainData = AESEncryption.GCMDecrypt(key.toByteArray(), nonce.toByteArray(), encDecodedData)

                resultPlainData?.let {
                    val rsJSONObj =  JSONObject(String(it, Charset.forName("UTF-8")))

                    // Returned as a string, which checkTokenLockState parses with parseInt.
                    return rsJSONObj[Enums.PasswordPolicies.MAX_PASSWORD_TRY_COUNT.toString()].toString()
                }?:return null

            }
            else
                return null

        } catch (exc: java.lang.Exception) {
            return null
        }
    }

    /**
     * Requests one group's details by GUID over the session channel; prepareGroupKeys uses it to
     * refresh the keys of online groups. Returns the decrypted JSON, or null on any failure.
     */
    private suspend fun getGroupInfo(groupGuid : UUID): JSONObject?{
        try{

            val jsonObj = JSONObject()

            jsonObj.put("GROUP_GUID", groupGuid.toString())

            val key = this.account.sessionKey
            val nonce: ByteArray = this.account.guid.uuidToByteArrayForCSharp
            val data = jsonObj.toString()

            val encryptedGroupInfoByte = AESEncryption.GCMEncrypt(key, nonce, data.toByteArray())

            val encryptedGroupInfoString = Base64.encodeToString(encryptedGroupInfoByte, Base64.DEFAULT)

            val retCode = this.kapiService.GetGroupInfo(this.account.sessionID, encryptedGroupInfoString)

            if(retCode != null) {

                val cipherDecodeByte = Base64.decode(retCode, Base64.DEFAULT)

                val result = AESEncryption.GCMDecrypt(key, nonce, cipherDecodeByte)
                result?.let{
                    return JSONObject(String(it, Charset.forName("UTF-8")))
                }?:return null

            }
            else
                return null

        }catch (exc: java.lang.Exception){
            return null
        }
    }

    /**
     * Uses the token's random generator and returns null unless that call succeeds.
     */
    private fun generateRandomBytes(length: Int): ByteArray? {
        val arr = ByteArray(length)
        return if (SOF_DeviceLib.SOF_GenRandom(length, arr) == CKR_OK) arr else null
    }

    /**
     * Marks the account unauthenticated if one exists and logs out the token instance found by
     * sofName; groups and connections stay in memory.
     */
    fun logout(){
        val sof = SOF_DeviceLib.SOF_GetInstance(sofName)
        if (isAccountInit()) {
            this.account.authenticationStatus = false
        }
        if(sof != null)
            sof.SOF_Logout()
    }

    /**
     * The token counts as connected when an instance exists for sofName; an exception counts as
     * not connected.
     */
    fun isTokenConnected(): Boolean{
        return try{
            SOF_DeviceLib.SOF_GetInstance(sofName)!= null
        }
        catch (e: Exception){
            false
        }
    }

    /**
     * True once openLongTermSession has assigned account.
     */
    fun isAccountInit() = ::account.isInitialized
}
