/*
 * Implements the PKCS#11 calls for a Bluetooth token on Android as one shared instance, passing
 * each call through slot, session, token and object managers. C_Initialize stores the Android
 * Context, checks that a Bluetooth adapter exists and is enabled, then loads the device library;
 * C_GetSlotList later passes that stored context to token enumeration. Slot-level calls look up a
 * PKCS11Slot in _SlotMgr. Most session-level calls resolve a handle through _SessionMgr, take the
 * session's PKCS11Token and forward to it or to its object manager, checking first for an unknown
 * handle and then for a missing token. Opening a session connects the token and closing it
 * disconnects it.
 */
package com.talbevel.mobile.pkcs11;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.talbevel.security.plugin.SOF_DeviceLib;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_NOTIFY;
import iaik.pkcs.pkcs11.wrapper.CK_SESSION_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class mTokenPKCS11 extends BasicPKCS11 {

    /**
     * Single shared instance, created lazily by getInstance; it is typed as the base class, so
     * callers see only the BasicPKCS11 API.
     */
    private static BasicPKCS11 pkcs11 = null;

    /**
     * Maps session handles to PKCS11Session objects; nearly every call after C_OpenSession starts
     * with a lookup here, and an unknown handle becomes CKR_SESSION_HANDLE_INVALID.
     */
    private PKCS11SessionMgr _SessionMgr = new PKCS11SessionMgr();
    /**
     * Holds the slots found by enumeration; C_GetSlotInfo, C_GetTokenInfo and C_OpenSession
     * resolve slot IDs through it and turn an unknown ID into CKR_SLOT_ID_INVALID.
     */
    private PKCS11SlotMgr _SlotMgr = new PKCS11SlotMgr();

    /**
     * Null until C_Initialize sets it; this is the context handed to token enumeration in
     * C_GetSlotList.
     */
    Context _ctx = null;


    /**
     * Private so that instances come only from getInstance.
     */
    private mTokenPKCS11() {
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances; every later call returns the same object.
     */
    public static synchronized BasicPKCS11 getInstance() {
        if (pkcs11 == null) {
            pkcs11 = new mTokenPKCS11();
        }
        return pkcs11;
    }

    @Override
    public void C_Initialize(Object pInitArgs) throws PKCS11Exception {

        // A null argument also fails instanceof, so both null and non-Context values end in
        // CKR_ARGUMENTS_BAD before any state is changed.
        if (!(pInitArgs instanceof Context)) {
            throw new PKCS11Exception(CKR_ARGUMENTS_BAD);
        }

        Context ctx = (Context) pInitArgs;
        // Stored before the Bluetooth checks, so a failed check below still leaves the context
        // set.
        _ctx = ctx;

        BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);

        // A missing Bluetooth system service is handled the same way as a missing adapter and
        // falls into the check below.
        BluetoothAdapter blueadp = manager == null ? null : manager.getAdapter();
        // vendor-defined error: no Bluetooth adapter
        if (blueadp == null) {
            throw new PKCS11Exception(2147483649L);
        }

        // vendor-defined error: Bluetooth disabled
        if (!blueadp.isEnabled()) {
            throw new PKCS11Exception(2147483650L);
        }

        // Reached only when an adapter exists and is enabled; the library is loaded with the
        // stored context and fixed arguments, and a second C_Initialize call runs SOF_LoadLibrary
        // again with the same values.
        SOF_DeviceLib.SOF_LoadLibrary(_ctx, "0", "mToken K5 Bluetooth", "com.talbevel.security.plugin.driver.ble.BLEDriver", "K5RSA");
    }

    /**
     * Does nothing; nothing set up by C_Initialize is released here.
     */
    @Override
    public void C_Finalize(Object pReserved) throws PKCS11Exception {
    }

    @Override
    public CK_INFO C_GetInfo() throws PKCS11Exception {
        // Fixed library description; no device is queried, so this answer does not depend on
        // C_Initialize.
        CK_INFO info = new CK_INFO();
        info.cryptokiVersion.major = 2;
        info.cryptokiVersion.minor = 1;
        info.libraryVersion.major = 1;
        info.libraryVersion.minor = 0;
        // Padded with spaces because CK_INFO text fields in PKCS#11 are fixed-width, blank-padded
        // strings.
        info.manufacturerID = "Talbevel Technology             ".toCharArray();
        return info;
    }

    @Override
    public long[] C_GetSlotList(boolean bTokenPresent) throws PKCS11Exception {
        //只有一个。
        if (bTokenPresent) {
            // Only the token-present branch enumerates devices, using the context saved by
            // C_Initialize; the slots it returns come from the same _SlotMgr that later lookups
            // use.
            _SlotMgr.EnumAllTokens(_ctx);
            return _SlotMgr.GetAllSlots();
        } else {
            // Without the token-present filter the list is fixed: count 1 gives the array {0}, a
            // single slot with ID 0, and nothing is enumerated.
            long count = 1;
            long[] slotlist = new long[(int) count];
            for (int i = 0; i < count; i++) {
                slotlist[i] = i;
            }

            return slotlist;
        }
    }

    @Override
    public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {

        // Slot info needs only the slot, so unlike C_GetTokenInfo this succeeds even when the slot
        // holds no token.
        PKCS11Slot slot = _SlotMgr.GetSlot(slotID);

        if (null == slot) {
            throw new PKCS11Exception(CKR_SLOT_ID_INVALID);
        }

        return slot.GetInfo();
    }

    @Override
    public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
        PKCS11Slot slot = _SlotMgr.GetSlot(slotID);

        if (null == slot) {
            throw new PKCS11Exception(CKR_SLOT_ID_INVALID);
        }

        // A known slot without a token is reported as CKR_DEVICE_REMOVED and not as an invalid
        // slot.
        PKCS11Token token = slot.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        return token.GetInfo();
    }

    @Override
    public long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
        // Fixed list that does not depend on slotID; C_GetMechanismInfo accepts exactly these two
        // type values and rejects any other with CKR_MECHANISM_INVALID.
        long[] mechList = {0L, 3L};
        return mechList;
    }

    @Override
    public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID,
                                                long type) throws PKCS11Exception {
        CK_MECHANISM_INFO info = new CK_MECHANISM_INFO();

        // slotID is not consulted; only the mechanism type selects the entry.
        switch ((int) type) {
            case 0:
                // Both accepted mechanisms report the same key-size range, 1024 to 2048, and
                // differ only in their flags.
                info.ulMinKeySize = 1024;
                info.ulMaxKeySize = 2048;
                info.flags = 65537L;
                break;
            case 3:
                info.ulMinKeySize = 1024;
                info.ulMaxKeySize = 2048;
                info.flags = 11009L;
                break;
            default:
                throw new PKCS11Exception(CKR_MECHANISM_INVALID);
        }

        return info;
    }

    @Override
    public void C_InitToken(long slotID, char[] pPin,
                            char[] pLabel) throws PKCS11Exception {
        // Token initialisation is not offered; the call always fails without looking at its
        // arguments.
        throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
    }

    @Override
    public void C_InitPIN(long hSession, char[] pPin) throws PKCS11Exception {
        // Likewise always fails with CKR_FUNCTION_NOT_SUPPORTED, without resolving the session.
        throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
    }

    @Override
    public void C_SetPIN(long hSession, char[] pOldPin,
                         char[] pNewPin) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();

        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // The user type recorded on the session by C_Login or C_Logout gates the change: a value
        // of 0 is rejected with the code below before the token is asked.
        if (session.GetUserType() == 0) {
            throw new PKCS11Exception(512L);
        }

        int[] result = new int[1];
        // A zero return from the token means success; otherwise result[0], filled by the token,
        // picks the error, so a nonzero return with result[0] == 0 ends in CKR_PIN_LOCKED and one
        // with result[0] == 2 ends in CKR_PIN_INCORRECT.
        if (0L != token.ChangeUserPin(pOldPin, pNewPin, result)) {
            if (result[0] == 0) {
                throw new PKCS11Exception(CKR_PIN_LOCKED);
            } else {
                throw new PKCS11Exception(CKR_PIN_INCORRECT);
            }
        }
    }

    @Override
    public long C_OpenSession(long slotID, long flags, Object pApplication, CK_NOTIFY Notify) throws PKCS11Exception {
        PKCS11Slot slot = _SlotMgr.GetSlot(slotID);
        if (null == slot) {
            throw new PKCS11Exception(CKR_SLOT_ID_INVALID);
        }

        // The token is connected before the session is registered, so a failed connect leaves no
        // session behind; a slot without a token still gets a session.
        if (slot.GetToken() != null && 0L != slot.GetToken().connect()) {
            throw new PKCS11Exception(CKR_DEVICE_ERROR);
        }

        PKCS11Session session = _SessionMgr.OpenSession(slot, flags, pApplication, Notify);

        // This is the handle that later calls pass back to _SessionMgr.GetSession.
        return session.GetID();
    }

    @Override
    public void C_CloseSession(long hSession) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        // Disconnect comes first, so if it fails CKR_DEVICE_ERROR is thrown and session.Close is
        // not reached; a session whose token is gone is closed without any disconnect.
        if (session.GetToken() != null && 0L != session.GetToken().disconnect()) {
            throw new PKCS11Exception(CKR_DEVICE_ERROR);
        }

        session.Close();
    }

    @Override
    public void C_CloseAllSessions(long slotID) throws PKCS11Exception {
        // Handled wholly by the session manager; no slot lookup or token disconnect happens in
        // this class.
        _SessionMgr.CloseAllSessions(slotID);
    }

    @Override
    public CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        // There is no token check here, so session info can be read even after the token is gone.
        return session.GetInfo();
    }

    @Override
    public void C_Login(long hSession, long userType,
                        char[] pPin) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();

        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        //对传入的PIN 进行校验
        int[] result = new int[1];
        // Same result convention as C_SetPIN: a zero return is success, otherwise result[0] == 0
        // means CKR_PIN_LOCKED and any other value means CKR_PIN_INCORRECT.
        if (0L != token.Login(userType, pPin, result)) {
            if (result[0] == 0) {
                throw new PKCS11Exception(CKR_PIN_LOCKED);
            } else {
                throw new PKCS11Exception(CKR_PIN_INCORRECT);
            }
        }

        // Recorded only after the token accepts the PIN, so a failed login leaves the session's
        // previous user type unchanged.
        session.SetUserType(userType);
    }

    @Override
    public void C_Logout(long hSession) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();

        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        } else {
            // The token is logged out first; then the session's user type is set to the fixed
            // value 2 instead of the value C_Login stored.
            token.Logout();
            session.SetUserType(2L);
        }
    }

    @Override
    public long C_CreateObject(long hSession,
                               CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Object obj = null;
        PKCS11Token token = session.GetToken();

        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // The template goes unchanged to the token's object manager, which builds the object and
        // supplies its handle; the session serves only to reach the token.
        obj = token.GetObjMgr().CreateObject(pTemplate);

        return obj.GetHandle();
    }

    @Override
    public long C_CopyObject(long hSession, long hObject,
                             CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        PKCS11Object obj = token.GetObjMgr().FindObject(hObject);

        if (null == obj) {
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        }

        // The copy is kept by the token's object manager like a created object; the handle
        // returned is the one of the copy, not the source object.
        PKCS11Object copy = obj.Copy();
        token.GetObjMgr()._objects.add(copy);
        return copy.GetHandle();
    }

    @Override
    public void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        PKCS11Object obj = token.GetObjMgr().FindObject(hObject);

        if (null == obj) {
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        }

        // The lookup above makes an unknown handle fail with CKR_OBJECT_HANDLE_INVALID, so only an
        // object that was found is passed to RemoveObject.
        token.GetObjMgr().RemoveObject(obj);
    }

    @Override
    public long C_GetObjectSize(long hSession,
                                long hObject) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        PKCS11Object obj = token.GetObjMgr().FindObject(hObject);

        if (null == obj) {
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        }

        // The size comes from the object itself, with none of the certificate or public-key
        // loading that C_GetAttributeValue performs.
        return obj.GetSize();
    }

    @Override
    public void C_GetAttributeValue(long hSession, long hObject,
                                    CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        PKCS11Object obj = token.GetObjMgr().FindObject(hObject);

        if (null == obj) {
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        }

        // Certificate and public-key values are loaded from the device only when requested; a failed
        // load is thrown. All other classes answer from the attributes already held by the object.
        long rv = 0;
        if (obj.GetClass() == CKO_CERTIFICATE) {
            rv = token.LoadCertObjectValue(obj);
        } else if (obj.GetClass() == CKO_PUBLIC_KEY) {
            rv = token.LoadPublicKeyObjectValue(obj);
        }
        if (rv != 0) {
            throw new PKCS11Exception(rv);
        }

        // Runs after any load above, so for certificates and public keys the template is filled
        // from the values just read from the device.
        obj.GetAttributeValue(pTemplate);
    }

    @Override
    public void C_SetAttributeValue(long hSession, long hObject,
                                    CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        PKCS11Object obj = token.GetObjMgr().FindObject(hObject);

        if (null == obj) {
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        }

        // Goes straight to the object; unlike C_GetAttributeValue, nothing is loaded from the
        // token first.
        obj.SetAttributeValue(pTemplate);
    }

    @Override
    public void C_FindObjectsInit(long hSession,
                                  CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Search state sits behind the token's object manager and not the session, since no
        // session is passed on; C_FindObjects and C_FindObjectsFinal continue whatever search that
        // manager last started.
        token.GetObjMgr().FindObjectsInit(pTemplate);
    }

    @Override
    public long[] C_FindObjects(long hSession,
                                long ulMaxObjectCount) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // ulMaxObjectCount is passed through unchanged; the object manager decides how many
        // handles each call returns.
        return token.GetObjMgr().FindObjects(ulMaxObjectCount);
    }

    @Override
    public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Ends the search that C_FindObjectsInit started on the same token's object manager.
        token.GetObjMgr().FindObjectsFinal();
    }

    @Override
    public void C_EncryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Like every crypto call below, this only resolves session and token and forwards the
        // call; no session is passed on, so operation state lives behind the token, and this class
        // checks no login state.
        token.EncryptInit(pMechanism, hKey);
    }

    @Override
    public byte[] C_Encrypt(long hSession,
                            byte[] pEncData) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Single-part call; it relies on the state that C_EncryptInit set up on the same token.
        return token.Encrypt(pEncData);
    }

    @Override
    public byte[] C_EncryptUpdate(long hSession,
                                  byte[] pPart) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Multi-part form: C_EncryptInit, then any number of C_EncryptUpdate calls, then
        // C_EncryptFinal, all reaching the same token.
        return token.EncryptUpdate(pPart);
    }

    @Override
    public byte[] C_EncryptFinal(long hSession) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        return token.EncryptFinal();
    }

    @Override
    public void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Decryption follows the same pattern as encryption: init, then either the single call or
        // updates and a final call, with state again held by the token.
        token.DecryptInit(pMechanism, hKey);
    }

    @Override
    public byte[] C_Decrypt(long hSession,
                            byte[] pEncrypted) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        return token.Decrypt(pEncrypted);
    }

    @Override
    public byte[] C_DecryptUpdate(long hSession,
                                  byte[] pEncryptedPart) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        return token.DecryptUpdate(pEncryptedPart);
    }

    @Override
    public byte[] C_DecryptFinal(long hSession) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        return token.DecryptFinal();
    }

    @Override
    public void C_DigestInit(long hSession, CK_MECHANISM pMechanism) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Takes no key handle, because digesting needs only the mechanism.
        token.DigestInit(pMechanism);
    }

    @Override
    public byte[] C_Digest(long hSession, byte[] pData) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        return token.Digest(pData);
    }

    @Override
    public void C_DigestUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Unlike the encrypt and decrypt updates, this returns nothing; the digest comes only from
        // C_DigestFinal.
        token.DigestUpdate(pPart);
    }

    @Override
    public byte[] C_DigestFinal(long hSession) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        return token.DigestFinal();
    }

    @Override
    public void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // The key handle given here serves the whole operation, through C_Sign or through
        // C_SignUpdate and C_SignFinal.
        token.SignInit(pMechanism, hKey);
    }

    @Override
    public byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        return token.Sign(pData);
    }

    @Override
    public void C_SignUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        token.SignUpdate(pPart);
    }

    @Override
    public byte[] C_SignFinal(long hSession) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        return token.SignFinal();
    }

    @Override
    public void C_GenerateRandom(long hSession, byte[] RandomData) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // The caller's array goes to the token to be filled in place, since nothing is returned.
        token.GenerateRandom(RandomData);
    }

    @Override
    public long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Returns the handle that the token assigns to the new key.
        return token.GenerateKey(pMechanism, pTemplate);
    }

    @Override
    public long[] C_GenerateKeyPair(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate,
                                    CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // The token returns the handles of the generated pair as an array.
        return token.GenerateKeyPair(pMechanism, pPublicKeyTemplate, pPrivateKeyTemplate);
    }

    @Override
    public void C_VerifyInit(long hSession, CK_MECHANISM pMechanism,
                             long hKey) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Verification mirrors signing: the key is chosen here, then C_Verify or C_VerifyUpdate
        // and C_VerifyFinal follow.
        token.VerifyInit(pMechanism, hKey);
    }

    @Override
    public void C_Verify(long hSession, byte[] pData, byte[] pSignature) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // Nothing is returned, so a signature that does not match can only be reported by the
        // token throwing.
        token.Verify(pData, pSignature);
    }


    @Override
    public void C_VerifyUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        token.VerifyUpdate(pPart);
    }

    @Override
    public void C_VerifyFinal(long hSession, byte[] pSignature) throws PKCS11Exception {
        PKCS11Session session = _SessionMgr.GetSession(hSession);

        if (null == session) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }

        PKCS11Token token = session.GetToken();
        if (null == token) {
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
        }

        // The signature arrives only at this final step, after all parts have gone through
        // C_VerifyUpdate.
        token.VerifyFinal(pSignature);
    }
}
