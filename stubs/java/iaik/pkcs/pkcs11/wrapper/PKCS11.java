// Stand-in for the PKCS#11 wrapper type PKCS11 (the Cryptoki function interface), written from
// the callers in com.talbevel.mobile.pkcs11: exactly the methods BasicPKCS11 and mTokenPKCS11
// implement. It extends PKCS11Constants so implementations see the CKR_/CKO_ constants unqualified.
package iaik.pkcs.pkcs11.wrapper;

/**
 * Declares the Cryptoki functions as Java methods that return their outputs and signal failure by
 * throwing PKCS11Exception; C_GenerateRandom instead fills the array it is given, and
 * C_GetAttributeValue takes a template array of attributes.
 */
public interface PKCS11 extends PKCS11Constants {

    // General purpose
    void C_Initialize(Object pInitArgs) throws PKCS11Exception;

    void C_Finalize(Object pReserved) throws PKCS11Exception;

    CK_INFO C_GetInfo() throws PKCS11Exception;

    // Slot and token management
    long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception;

    CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception;

    CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception;

    long C_WaitForSlotEvent(long flags, Object pReserved) throws PKCS11Exception;

    long[] C_GetMechanismList(long slotID) throws PKCS11Exception;

    CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception;

    void C_InitToken(long slotID, char[] pPin, char[] pLabel) throws PKCS11Exception;

    void C_InitPIN(long hSession, char[] pPin) throws PKCS11Exception;

    void C_SetPIN(long hSession, char[] pOldPin, char[] pNewPin) throws PKCS11Exception;

    // Session management
    long C_OpenSession(long slotID, long flags, Object pApplication, CK_NOTIFY notify)
            throws PKCS11Exception;

    void C_CloseSession(long hSession) throws PKCS11Exception;

    void C_CloseAllSessions(long slotID) throws PKCS11Exception;

    CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception;

    byte[] C_GetOperationState(long hSession) throws PKCS11Exception;

    void C_SetOperationState(long hSession, byte[] pOperationState, long hEncryptionKey,
            long hAuthenticationKey) throws PKCS11Exception;

    void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception;

    void C_Logout(long hSession) throws PKCS11Exception;

    // Object management
    long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

    long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception;

    void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception;

    long C_GetObjectSize(long hSession, long hObject) throws PKCS11Exception;

    void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception;

    void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception;

    void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

    long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception;

    void C_FindObjectsFinal(long hSession) throws PKCS11Exception;

    // Encryption
    void C_EncryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception;

    byte[] C_Encrypt(long hSession, byte[] pData) throws PKCS11Exception;

    byte[] C_EncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

    byte[] C_EncryptFinal(long hSession) throws PKCS11Exception;

    // Decryption
    void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception;

    byte[] C_Decrypt(long hSession, byte[] pEncryptedData) throws PKCS11Exception;

    byte[] C_DecryptUpdate(long hSession, byte[] pEncryptedPart) throws PKCS11Exception;

    byte[] C_DecryptFinal(long hSession) throws PKCS11Exception;

    // Message digesting
    void C_DigestInit(long hSession, CK_MECHANISM pMechanism) throws PKCS11Exception;

    byte[] C_Digest(long hSession, byte[] pData) throws PKCS11Exception;

    void C_DigestUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

    void C_DigestKey(long hSession, long hKey) throws PKCS11Exception;

    byte[] C_DigestFinal(long hSession) throws PKCS11Exception;

    // Signing and MACing
    void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception;

    byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception;

    void C_SignUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

    byte[] C_SignFinal(long hSession) throws PKCS11Exception;

    void C_SignRecoverInit(long hSession, CK_MECHANISM pMechanism, long hKey)
            throws PKCS11Exception;

    byte[] C_SignRecover(long hSession, byte[] pData) throws PKCS11Exception;

    // Verifying signatures and MACs
    void C_VerifyInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception;

    void C_Verify(long hSession, byte[] pData, byte[] pSignature) throws PKCS11Exception;

    void C_VerifyUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

    void C_VerifyFinal(long hSession, byte[] pSignature) throws PKCS11Exception;

    void C_VerifyRecoverInit(long hSession, CK_MECHANISM pMechanism, long hKey)
            throws PKCS11Exception;

    byte[] C_VerifyRecover(long hSession, byte[] pSignature) throws PKCS11Exception;

    // Dual-function cryptographic operations
    byte[] C_DigestEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

    byte[] C_DecryptDigestUpdate(long hSession, byte[] pEncryptedPart) throws PKCS11Exception;

    byte[] C_SignEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

    byte[] C_DecryptVerifyUpdate(long hSession, byte[] pEncryptedPart) throws PKCS11Exception;

    // Key management
    long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception;

    long[] C_GenerateKeyPair(long hSession, CK_MECHANISM pMechanism,
            CK_ATTRIBUTE[] pPublicKeyTemplate, CK_ATTRIBUTE[] pPrivateKeyTemplate)
            throws PKCS11Exception;

    byte[] C_WrapKey(long hSession, CK_MECHANISM pMechanism, long hWrappingKey, long hKey)
            throws PKCS11Exception;

    long C_UnwrapKey(long hSession, CK_MECHANISM pMechanism, long hUnwrappingKey,
            byte[] pWrappedKey, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

    long C_DeriveKey(long hSession, CK_MECHANISM pMechanism, long hBaseKey,
            CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

    // Random number generation
    void C_SeedRandom(long hSession, byte[] pSeed) throws PKCS11Exception;

    void C_GenerateRandom(long hSession, byte[] randomData) throws PKCS11Exception;

    // Parallel function management
    void C_GetFunctionStatus(long hSession) throws PKCS11Exception;

    void C_CancelFunction(long hSession) throws PKCS11Exception;

    // BasicPKCS11 declares finalize() public, as this declaration requires of implementations.
    void finalize() throws Throwable;
}
