/*
 * Base class for IMechnism implementations in which every operation throws PKCS11Exception with
 * CKR_FUNCTION_NOT_SUPPORTED. A subclass overrides only the operations its mechanism supports, and
 * callers get the standard unsupported-function error for the rest. GenerateKeyPair from the
 * interface is not implemented here, so the class stays abstract and each concrete subclass must
 * supply it. The operations come in init, single-part, update and final groups; this base class
 * keeps no state between them, so any sequencing rules belong to the subclass.
 */
package com.talbevel.mobile.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public abstract class BasicMechnism implements IMechnism {
	/**
	 * A subclass that overrides an Init method normally overrides the matching single-part, update
	 * and final methods too; otherwise the later calls still fail with the unsupported error.
	 */
	public void EncryptInit(CK_MECHANISM mechanism,PKCS11Object key) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
	public byte[] Encrypt(byte[] data) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
	public byte[] EncryptUpdate(byte[] data) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
	public byte[] EncryptFinal() throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}

	public void DecryptInit(CK_MECHANISM mechanism,PKCS11Object key) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
	public byte[] Decrypt(byte[] data) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
	public byte[] DecryptUpdate(byte[] data) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
	public byte[] DecryptFinal() throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
	
	/**
	 * Digest initialisation takes no key, unlike the other Init methods; a key enters a digest
	 * only through DigestKey.
	 */
	public void DigestInit(CK_MECHANISM mechanism) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
	public byte[] Digest(byte[] data) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);	
	}
	public void DigestUpdate(byte[] data) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
	public void DigestKey(PKCS11Object key) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
	public byte[] DigestFinal() throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}

	public void SignInit(CK_MECHANISM mechanism,PKCS11Object key) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
    public byte[] Sign(byte[] data) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);	
		
	}
    public void SignUpdate(byte[] data) throws PKCS11Exception
    {
    	throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
    }
	public byte[] SignFinal() throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}

	public void VerifyInit(CK_MECHANISM mechanism,PKCS11Object key) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);	
	}
	/**
	 * Verify returns nothing, so an overriding implementation can report a failed check only by
	 * throwing PKCS11Exception.
	 */
	public void Verify(byte[] data,byte[] signature) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);	
	}
    public void VerifyUpdate(byte[] data) throws PKCS11Exception
    {
    	throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
    }
	public void VerifyFinal(byte[] data) throws PKCS11Exception
	{
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}
}
