/*
 * Carries out RSA encrypt, decrypt, sign and verify for a key object by passing each operation to
 * the token's SOF_AppLib application, which finds the key by its container name and index. Each
 * Init call checks the key object and stores it in _keyObject, and the next one-shot or Final call
 * reads it, so an Init must come first. Multi-part signing and verifying collect input in the
 * shared _memStream, which SignInit, VerifyInit and both Final calls reset. Data to sign or verify
 * is capped at the key's byte length minus 11, and a nonzero native result becomes a
 * PKCS11Exception.
 */
package com.talbevel.mobile.pkcs11;

import com.talbevel.security.plugin.SOF_AppLib;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class mTokenRSAPKCS1 extends BasicMechnism {

	/**
	 * Supplies, through GetApplication, the native library that every operation calls.
	 */
	private PKCS11Token _token = null;
	
	/**
	 * Set by the latest Init call and shared by all four operations, so a new Init replaces the
	 * key of any operation in progress.
	 */
	private PKCS11Object _keyObject = null;
	
	/**
	 * SignUpdate and VerifyUpdate append to this buffer, and SignFinal or VerifyFinal passes the
	 * whole buffer on and then clears it.
	 */
	ByteArrayOutputStream _memStream = new ByteArrayOutputStream();

	/**
	 * Passed unchanged as the hash identifier to SOF_SignData and SOF_VerifySignedData.
	 */
	private int _hash_id = 128;
	
	mTokenRSAPKCS1(PKCS11Token token) {
		_token = token;
	}

	@Override
	public void EncryptInit(CK_MECHANISM pMechanism, PKCS11Object pObject)
			throws PKCS11Exception {

		if (pObject.GetClass() != PKCS11Constants.CKO_PUBLIC_KEY) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCONSISTENT);
		}
		
		_keyObject = pObject;
	}

	@Override
	public byte[] Encrypt(byte[] pData) throws PKCS11Exception {
		
		int[] uiContIndex = new int[1];
		// The container index comes back through the one-element array; an empty name means the
		// key has no container on the device.
		String szContName = _keyObject.GetContainerInfo(uiContIndex);
		if (szContName.length() == 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		// The native call writes into this fixed 1024-byte buffer and reports the real length in
		// uiOutLength, and copyOf trims the result to that length.
		byte[] pOut = new byte[1024];
		int[] uiOutLength = new int[1];
		int iRet = _token.GetApplication().SOF_PublicEncrypt(szContName, uiContIndex[0], pData, pData.length, pOut, uiOutLength);
		if (iRet != 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DEVICE_ERROR);
		}		
		
		return Arrays.copyOf(pOut, uiOutLength[0]);
	}

	@Override
	public void DecryptInit(CK_MECHANISM pMechanism, PKCS11Object pObject)
			throws PKCS11Exception {

		if (pObject.GetClass() != PKCS11Constants.CKO_PRIVATE_KEY) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCONSISTENT);
		}
		
		_keyObject = pObject;
	}

	@Override
	public byte[] Decrypt(byte[] pEncryptedData) throws PKCS11Exception {
		
		int[] uiContIndex = new int[1];
		String szContName = _keyObject.GetContainerInfo(uiContIndex);
		if (szContName.length() == 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		byte[] pOut = new byte[1024];
		int[] uiOutLength = new int[1];
		int iRet = _token.GetApplication().SOF_PrivateDecrypt(szContName, uiContIndex[0], pEncryptedData, pEncryptedData.length, pOut, uiOutLength);
		if (iRet != 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DEVICE_ERROR);
		}		
		
		return Arrays.copyOf(pOut, uiOutLength[0]);
	}

	@Override
	public void SignInit(CK_MECHANISM pMechanism, PKCS11Object pObject)
			throws PKCS11Exception {
		
		if (pObject.GetClass() != PKCS11Constants.CKO_PRIVATE_KEY) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCONSISTENT);
		}
		
		_keyObject = pObject;
		
		_memStream.reset();
	}

	@Override
	public byte[] Sign(byte[] pData) throws PKCS11Exception {
		
		long[] ullKeyBits = new long[1];
		long ullKeyType = _keyObject.GetKeyType(ullKeyBits);
		if (ullKeyType == -1) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		// For example, a 1024-bit key allows 128 - 11 = 117 bytes, so 118 bytes are rejected
		// before the device is called.
		if (pData.length > ullKeyBits[0] / 8 - 11) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DATA_LEN_RANGE);
		}
		
		int[] uiContIndex = new int[1];
		String szContName = _keyObject.GetContainerInfo(uiContIndex);
		if (szContName.length() == 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		byte[] pSignature = new byte[1024];
		int[] uiSiglength = new int[1];
		int iRet = _token.GetApplication().SOF_SignData(szContName, uiContIndex[0], 
				_hash_id, pData, pData.length, pSignature, uiSiglength);
		if (iRet != 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DEVICE_ERROR);
		}		
		
		return Arrays.copyOf(pSignature, uiSiglength[0]);
	}

	@Override
	public void SignUpdate(byte[] pData) throws PKCS11Exception {
		
		long[] ullKeyBits = new long[1];
		long ullKeyType = _keyObject.GetKeyType(ullKeyBits);
		if (ullKeyType == -1) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		// The check counts the bytes already buffered plus the new ones, so the total never goes
		// past the limit in Sign; rejected data is not appended.
		if (_memStream.size() + pData.length > ullKeyBits[0] / 8 - 11) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DATA_LEN_RANGE);
		}
		
		try {
			_memStream.write(pData);
		} catch (IOException e) {
			throw new PKCS11Exception(PKCS11Constants.CKR_HOST_MEMORY);
		}
	}

	@Override
	public byte[] SignFinal() throws PKCS11Exception {
		
		// Sign checks the key and length again on the whole buffer; if it throws, the reset below
		// is skipped and the buffer keeps its contents.
		byte[] pSignature = Sign(_memStream.toByteArray());
		
		_memStream.reset();
		
		return pSignature;
	}

	@Override
	public void VerifyInit(CK_MECHANISM pMechanism, PKCS11Object pObject)
			throws PKCS11Exception {
		
		int[] uiContIndex = new int[1];
		// Only the container name is checked here, not the object class, so any key with a
		// container is accepted.
		String szContName = pObject.GetContainerInfo(uiContIndex);
		if (szContName.length() == 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		_keyObject = pObject;
		
		_memStream.reset();
	}

	@Override
	public void Verify(byte[] pData, byte[] pSignature) throws PKCS11Exception {
		
		long[] ullKeyBits = new long[1];
		long ullKeyType = _keyObject.GetKeyType(ullKeyBits);
		if (ullKeyType == -1) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		// The signature must be exactly the key's byte length, for example 256 bytes for a
		// 2048-bit key.
		if (pSignature.length != ullKeyBits[0] / 8) {
			throw new PKCS11Exception(PKCS11Constants.CKR_SIGNATURE_LEN_RANGE);
		}

		if (pData.length > ullKeyBits[0] / 8 - 11) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DATA_LEN_RANGE);
		}
		
		int[] uiContIndex = new int[1];
		String szContName = _keyObject.GetContainerInfo(uiContIndex);
		if (szContName.length() == 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		SOF_AppLib  app = _token.GetApplication();
		byte[] pbEncode  = new byte[2048];
		int[] uiEncodeLen = new int[1];
		// The public key is exported as a blob, and the check below runs against that blob rather
		// than against the container.
		int iRet = app.SOF_ExportPublicKeyBlob(szContName, uiContIndex[0], pbEncode, uiEncodeLen);
		if (iRet != 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DEVICE_ERROR);
		}
		
		// algorithm id for the exported blob: 0x10000 for key type 0, 0x20100 otherwise
		int uiKeyType = (ullKeyType == 0) ? 65536 : 131328;
		iRet = app.SOF_VerifySignedData(pbEncode, uiEncodeLen[0], uiKeyType, 
				_hash_id, pData, pData.length, pSignature, pSignature.length);
		if (iRet != 0) {
			// Any nonzero result is reported as an invalid signature, not as a device error.
			throw new PKCS11Exception(PKCS11Constants.CKR_SIGNATURE_INVALID);
		}
	}

	@Override
	public void VerifyUpdate(byte[] pData) throws PKCS11Exception {
		
		long[] ullKeyBits = new long[1];
		long ullKeyType = _keyObject.GetKeyType(ullKeyBits);
		if (ullKeyType == -1) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		if (_memStream.size() + pData.length > ullKeyBits[0] / 8 - 11) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DATA_LEN_RANGE);
		}
		
		try {
			_memStream.write(pData);
		} catch (IOException e) {
			throw new PKCS11Exception(PKCS11Constants.CKR_HOST_MEMORY);
		}		
	}

	@Override
	public void VerifyFinal(byte[] pSignature) throws PKCS11Exception {
		
		// Verify checks the buffered data as a whole; if it throws, the buffer is not reset.
		Verify(_memStream.toByteArray(), pSignature);
		
		_memStream.reset();
	}

	@Override
	public PKCS11Object[] GenerateKeyPair(CK_MECHANISM pMechanism,
			CK_ATTRIBUTE[] pPublicKeyTemplate,
			CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception {

		// Key pair generation is refused for this mechanism.
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}

}
