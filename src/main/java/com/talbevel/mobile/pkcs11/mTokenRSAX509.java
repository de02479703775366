/*
 * Performs RSA operations by calling SOF_Public for encrypt and verify and SOF_Private for decrypt
 * and sign, on the key's container in the token's SOF_AppLib. Each Init call stores the key object
 * in _keyObject, which the next Encrypt, Decrypt, Sign or Verify reads, so an Init must come
 * first. Sign takes input exactly as long as the key in bytes. Verify recovers data from the
 * signature with the public operation and compares it with the data it is given.
 */
package com.talbevel.mobile.pkcs11;

import com.talbevel.security.plugin.SOF_AppLib;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.Arrays;

public class mTokenRSAX509 extends BasicMechnism {

	private PKCS11Token _token = null;
	
	/**
	 * Set by the latest Init call and shared by all operations, so a new Init replaces the key of
	 * any operation in progress.
	 */
	private PKCS11Object _keyObject = null;
	
	mTokenRSAX509(PKCS11Token token) {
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
		String szContName = _keyObject.GetContainerInfo(uiContIndex);
		if (szContName.length() == 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		byte[] pOut = new byte[1024];
		int[] uiOutLength = new int[1];
		// The result length comes back through uiOutLength and is used to trim the fixed 1024-byte
		// buffer.
		int iRet = _token.GetApplication().SOF_Public(szContName, uiContIndex[0], pData, pData.length, pOut, uiOutLength);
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
		// Decrypt and Sign both use this private operation, so a signature here is the private-key
		// transform of the input.
		int iRet = _token.GetApplication().SOF_Private(szContName, uiContIndex[0], pEncryptedData, pEncryptedData.length, pOut, uiOutLength);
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
	}

	@Override
	public byte[] Sign(byte[] pData) throws PKCS11Exception {
		
		int[] uiContIndex = new int[1];
		String szContName = _keyObject.GetContainerInfo(uiContIndex);
		if (szContName.length() == 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		long[] ullKeyBits = new long[1];
		long ullKeyType = _keyObject.GetKeyType(ullKeyBits);
		if (ullKeyType == -1) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		// Shorter input is rejected with CKR_DATA_INVALID rather than padded, so a 2048-bit key
		// needs exactly 256 bytes of input.
		if (pData.length != ullKeyBits[0] / 8) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DATA_INVALID);
		}
		
		byte[] pSignature = new byte[1024];
		int[] uiSiglength = new int[1];
		// The output length comes back through uiSiglength and is used to trim the 1024-byte
		// buffer.
		int iRet = _token.GetApplication().SOF_Private(szContName, uiContIndex[0], pData, pData.length, pSignature, uiSiglength);
		if (iRet != 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DEVICE_ERROR);
		}		
		
		return Arrays.copyOf(pSignature, uiSiglength[0]);
	}

	@Override
	public void VerifyInit(CK_MECHANISM pMechanism, PKCS11Object pObject)
			throws PKCS11Exception {
		
		int[] uiContIndex = new int[1];
		// Only the container name is checked here, not the object class.
		String szContName = pObject.GetContainerInfo(uiContIndex);
		if (szContName.length() == 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		_keyObject = pObject;
	}

	@Override
	public void Verify(byte[] pData, byte[] pSignature) throws PKCS11Exception {
		
		int[] uiContIndex = new int[1];
		String szContName = _keyObject.GetContainerInfo(uiContIndex);
		if (szContName.length() == 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		long[] ullKeyBits = new long[1];
		long ullKeyType = _keyObject.GetKeyType(ullKeyBits);
		if (ullKeyType == -1) {
			throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
		}
		
		// For example, a 1024-bit key needs a 128-byte signature.
		if (pSignature.length != ullKeyBits[0] / 8) {
			throw new PKCS11Exception(PKCS11Constants.CKR_SIGNATURE_LEN_RANGE);
		}
		
		SOF_AppLib  app = _token.GetApplication();
		byte[] pbEncode  = new byte[2048];
		int[] uiEncodeLen = new int[1];
		// The export must succeed before verification goes on, and a failure is reported as a
		// device error.
		int iRet = app.SOF_ExportPublicKeyBlob(szContName, uiContIndex[0], pbEncode, uiEncodeLen);
		if (iRet != 0) {
			throw new PKCS11Exception(PKCS11Constants.CKR_DEVICE_ERROR);
		}
		
		byte[] pbBuffer = new byte[1024];
		int[] uiEncLen = new int[1];
		// The public-key operation is applied to pSignature, and its output is compared byte for
		// byte with pData.
		iRet = app.SOF_Public(szContName, uiContIndex[0], pSignature, pSignature.length, pbBuffer, uiEncLen);
		
		// A failed native call and a mismatch are both reported as an invalid signature; the
		// comparison is exact in length and content, so 256 recovered bytes match only 256
		// identical bytes of pData.
		if (iRet != 0 || Arrays.equals(pData, Arrays.copyOf(pbBuffer, uiEncLen[0])) != true) {
			throw new PKCS11Exception(PKCS11Constants.CKR_SIGNATURE_INVALID);
		}
	}

	@Override
	public PKCS11Object[] GenerateKeyPair(CK_MECHANISM pMechanism,
			CK_ATTRIBUTE[] pPublicKeyTemplate,
			CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception {

		// Key pair generation is refused for this mechanism.
		throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
	}

}
