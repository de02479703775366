/*
 * Abstract adapter over the wrapper's PKCS11 interface that gives default bodies for the less used
 * calls, so a subclass implements only the rest of the interface. Some defaults throw
 * PKCS11Exception with CKR_FUNCTION_NOT_SUPPORTED. Others return null or 0, or do nothing, without
 * raising any error. Callers therefore see an error from some calls but a quiet empty result from
 * others.
 */
package com.talbevel.mobile.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public abstract class BasicPKCS11 implements PKCS11{
	
	/**
	 * Empty body, so no cleanup runs here when an instance is garbage collected.
	 */
	public void finalize() throws Throwable { };
	
	public byte[] C_GetOperationState(long hSession) throws PKCS11Exception
	{
		// The constant is used unqualified because it is inherited through the PKCS11 interface;
		// PKCS11Constants is not imported here.
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	public void C_SetOperationState(long hSession,
            byte[] pOperationState,
            long hEncryptionKey,
            long hAuthenticationKey) throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	
	public void C_DigestKey(long hSession, long hKey) throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	
	public void C_SignRecoverInit(long hSession,
                CK_MECHANISM pMechanism,
                long hKey) throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	public byte[] C_SignRecover(long hSession, byte[] pDigest) throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	public void C_VerifyRecoverInit(long hSession,
                  CK_MECHANISM pMechanism,
                  long hKey) throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	public byte[] C_VerifyRecover(long hSession, byte[] pSignature) throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	
	public byte[] C_WrapKey(long hSession,
		 CK_MECHANISM pMechanism,
         long hWrappingKey,
         long hKey) throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	public long C_UnwrapKey(long hSession,
		   CK_MECHANISM pMechanism,
           long hUnwrappingKey,
           byte[] pWrappedKey,
           CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	
	public void C_GetFunctionStatus(long hSession) throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	public void C_CancelFunction(long hSession) throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
	}
	
	/**
	 * Unlike the calls above, this returns null instead of throwing, so a caller gets no output
	 * and no error.
	 */
	public byte[] C_DecryptDigestUpdate(long hSession,
            byte[] pEncryptedPart) throws PKCS11Exception
    {
    	return null;
    }
	public byte[] C_DecryptVerifyUpdate(long hSession,
            byte[] pEncryptedPart) throws PKCS11Exception
    {
    	return null;
    }
	
	public long C_DeriveKey(long hSession,
      CK_MECHANISM pMechanism,
      long hBaseKey,
      CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception
	{
		// Returns 0 as the new key handle without creating any object.
		return 0;
	}
	
	public byte[] C_DigestEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception
    {
    	return null;
    }
	
	/**
	 * Ignores the seed and returns normally.
	 */
	public void C_SeedRandom(long hSession, byte[] pSeed) throws PKCS11Exception
	{
		
	}
	
	public byte[] C_SignEncryptUpdate(long hSession,
            byte[] pEncryptedPart) throws PKCS11Exception
    {
    	return null;
    }
    
	/**
	 * Returns 0 at once instead of blocking for an event, whatever flags are given.
	 */
	public long C_WaitForSlotEvent(long flags, Object pReserved) throws PKCS11Exception
	{
		return 0;
	}
}
