/*
 * Contract for a single cryptographic mechanism bound to a token, implemented by BasicMechnism
 * subclasses and created through MechnismFactory. Operations follow the init, single-part or
 * update, and final pattern for encryption, decryption, digesting, signing and verification. Keys
 * are passed as PKCS11Object instances rather than raw handles. Key pair generation takes separate
 * attribute templates for the public and private halves.
 */
package com.talbevel.mobile.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public interface IMechnism {
	/**
	 * Each Init call sets the mechanism and key that the later single-part, update and final calls
	 * of the same group depend on.
	 */
	void            EncryptInit(CK_MECHANISM mechanism,PKCS11Object key) throws PKCS11Exception;	
	byte[]          Encrypt(byte[] data) throws PKCS11Exception;
	byte[]          EncryptUpdate(byte[] data) throws PKCS11Exception;
	byte[]          EncryptFinal() throws PKCS11Exception;

	void            DecryptInit(CK_MECHANISM mechanism,PKCS11Object key) throws PKCS11Exception;
	byte[]          Decrypt(byte[] data) throws PKCS11Exception;
	byte[]          DecryptUpdate(byte[] data) throws PKCS11Exception;
	byte[]          DecryptFinal() throws PKCS11Exception;

	void            DigestInit(CK_MECHANISM mechanism) throws PKCS11Exception;
	byte[]          Digest(byte[] data) throws PKCS11Exception;
	void            DigestUpdate(byte[] data) throws PKCS11Exception;
	/**
	 * Feeds a key object into the running digest, between DigestInit and DigestFinal.
	 */
	void            DigestKey(PKCS11Object key) throws PKCS11Exception;
	byte[]          DigestFinal() throws PKCS11Exception;

	void            SignInit(CK_MECHANISM mechanism,PKCS11Object key) throws PKCS11Exception;
	byte[]          Sign(byte[] data) throws PKCS11Exception;
	void            SignUpdate(byte[] data) throws PKCS11Exception;
	byte[]          SignFinal() throws PKCS11Exception;

	void            VerifyInit(CK_MECHANISM mechanism,PKCS11Object key) throws PKCS11Exception;
	void            Verify(byte[] data,byte[] signature) throws PKCS11Exception;
	void            VerifyUpdate(byte[] data) throws PKCS11Exception;
	void            VerifyFinal(byte[] data) throws PKCS11Exception;
	
	/**
	 * Returns the created objects as an array built from the two templates.
	 */
	PKCS11Object[]  GenerateKeyPair(CK_MECHANISM mechanism,CK_ATTRIBUTE[] publicTemplate,CK_ATTRIBUTE[] privateTemplate) throws PKCS11Exception;
}
