/*
 * Keeps an in-memory list of token objects, builds attribute templates for certificates and RSA
 * and SM2 keys, and pages through the objects that match a search template. Every Create method
 * fills a CK_ATTRIBUTE array with the object class, an "appName:container" label, the container
 * number, the app name and values specific to the object type. It then passes the array to
 * CreateObject, which initialises a PKCS11Object and appends it. A search runs as FindObjectsInit,
 * then FindObjects until it returns an empty array, then FindObjectsFinal, with _findTemplate and
 * _findPosition shared across those calls.
 */
package com.talbevel.mobile.pkcs11;

import com.talbevel.security.plugin.util.Int2Bytes;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PKCS11ObjectMgr {
	/**
	 * Holds objects in creation order; FindObjects reports handles in this order and FindObject
	 * returns the first one whose handle matches.
	 */
	List<PKCS11Object> _objects = new ArrayList<PKCS11Object>();
	
	/**
	 * Search state: the template to match and how many matching handles have already been
	 * returned.
	 */
	CK_ATTRIBUTE[] _findTemplate = null;
	int _findPosition = 0;
	
	/**
	 * Expects a 4-byte key type at offset 0, a 4-byte modulus bit length at offset 4, a 256-byte
	 * modulus field at offset 8 and a 4-byte exponent field at offset 264, so the buffer needs at
	 * least 268 bytes. Returns null for any other key type or bit length.
	 */
	private PublicKey getPublicKey(byte[] buffer,int length){
        long keyType = Int2Bytes.bytes2int(new byte[] { buffer[0], buffer[1], buffer[2], buffer[3] }, false);
        
		// Only key type 0x10000 is accepted, and no other bytes are read before this check.
		if(keyType != 0x10000) return null;
		byte[] modulus; 
			
		long modulusBitLength = Int2Bytes.bytes2int(new byte[] { buffer[4], buffer[5], buffer[6], buffer[7] }, false);
		// Each modulus array gets one extra leading zero byte so BigInteger reads it as positive
		// even when the top bit is set.
		if (modulusBitLength == 1024) {
			// 1024
			modulus = new byte[1 + (1024/8)];
			// A 1024-bit modulus sits in the last 128 bytes of the 256-byte field, so the copy
			// starts at 8 + 128 = 136.
			System.arraycopy(buffer, (8+128), modulus, 1, 128);
		}
		else
		{
			if (modulusBitLength == 2048) {
				modulus = new byte[1 + (2048/8)];
				System.arraycopy(buffer, 8, modulus, 1, 256);
			}
			else
				return null;
		}
		
		// exponent: low three bytes of the 4-byte field after the 256-byte modulus field
		byte[] exponent = new byte[] {buffer[(8+256+1)], buffer[(8+256+2)], buffer[(8+256+3)] };
		BigInteger m = new BigInteger(modulus);
		BigInteger e = new BigInteger(exponent);
        
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
		KeyFactory keyFactory;
		// Both a missing RSA provider and a rejected spec reach callers only as a null key.
		try {
			keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e1) {
			return null;
		}
		PublicKey key = null;
		try {
			key = keyFactory.generatePublic(keySpec);
		} catch (InvalidKeySpecException e1) {
			return null;
		}
		return key;
	}
	
	/**
	 * Every object made here is kept in _objects until RemoveObject or Clear.
	 */
	PKCS11Object CreateObject(CK_ATTRIBUTE[] objectTemplate)
	{
		PKCS11Object obj = new PKCS11Object();
		obj.InitAttributes(objectTemplate);
		
		_objects.add(obj);
		return obj;
	}
	
	/**
	 * A second call for the same container adds a second entry rather than replacing the first; a
	 * null cert gives a null value attribute.
	 */
	PKCS11Object CreateCertObject(String appName, //应用名
			                      long  containerNumber,     //容器ID
			                      byte [] cert)             //证书
	{
		CK_ATTRIBUTE[] objectTemplate = new CK_ATTRIBUTE[7];
		
		// 证书
		objectTemplate[0] = new CK_ATTRIBUTE();
		objectTemplate[0].type = PKCS11Constants.CKA_CLASS;
		objectTemplate[0].pValue = PKCS11Constants.CKO_CERTIFICATE;
		
		// 应用名:容器ID
		String label = appName + ":" + Long.toString(containerNumber);
		objectTemplate[1] = new CK_ATTRIBUTE();
		objectTemplate[1].type = 258L;
		objectTemplate[1].pValue = label.toCharArray();
		
		objectTemplate[2] = new CK_ATTRIBUTE();
		objectTemplate[2].type = 1L;
		objectTemplate[2].pValue = true;
		
		//证书类型
		objectTemplate[3] = new CK_ATTRIBUTE();
		objectTemplate[3].type = 128L;
		objectTemplate[3].pValue = 0L;

		//容器ID
		objectTemplate[4] = new CK_ATTRIBUTE();
		objectTemplate[4].type = mTokenConstants.MCOS_CKA_KEY_SPEC;
		objectTemplate[4].pValue = containerNumber;
	
		//应用名
		objectTemplate[5] = new CK_ATTRIBUTE();
		objectTemplate[5].type = mTokenConstants.MCOS_CKA_CONATINER_NAME;
		objectTemplate[5].pValue = appName;
		
		//证书
		objectTemplate[6] = new CK_ATTRIBUTE();
		objectTemplate[6].type = PKCS11Constants.CKA_VALUE;
		objectTemplate[6].pValue = null;
		if(cert != null){
			objectTemplate[6].pValue = cert;
		}
		
		return CreateObject(objectTemplate);
	}
	
	/**
	 * Stores keyBitLen as given, separately from the bit length read from the buffer.
	 */
	PKCS11Object CreateRSAPublicKeyObject(String appName,   //应用名
			                              long containerNumber, //容器ID
			                              long keyBitLen,     //公钥位数
			                              byte [] publicKey,
			                              int length)  //公钥
	{
		RSAPublicKey pKey = null;
		if(publicKey != null){
			// If the buffer cannot be parsed, pKey stays null and the exponent and modulus
			// attributes stay null instead of the call failing.
			pKey = (RSAPublicKey)this.getPublicKey(publicKey, length);
		}
		
		CK_ATTRIBUTE[] objectTemplate = new CK_ATTRIBUTE[9];
		
		// 公钥[2]
		objectTemplate[0] = new CK_ATTRIBUTE();
		objectTemplate[0].type = PKCS11Constants.CKA_CLASS;
		objectTemplate[0].pValue = PKCS11Constants.CKO_PUBLIC_KEY;
		
		// 应用名:容器ID
		String label = appName + ":" + Long.toString(containerNumber);
		objectTemplate[1] = new CK_ATTRIBUTE();
		objectTemplate[1].type = 258L;
		objectTemplate[1].pValue = label.toCharArray();
		
		objectTemplate[2] = new CK_ATTRIBUTE();
		objectTemplate[2].type = 1L;
		objectTemplate[2].pValue = true;
		
		//密钥类型
		objectTemplate[3] = new CK_ATTRIBUTE();
		objectTemplate[3].type = PKCS11Constants.CKA_KEY_TYPE;
		objectTemplate[3].pValue = 0L;
		
		//公钥位数
		objectTemplate[4] = new CK_ATTRIBUTE();
		objectTemplate[4].type = PKCS11Constants.CKA_MODULUS_BITS;
		objectTemplate[4].pValue = keyBitLen;
		
		//容器ID
		objectTemplate[5] = new CK_ATTRIBUTE();
		objectTemplate[5].type = mTokenConstants.MCOS_CKA_KEY_SPEC;
		objectTemplate[5].pValue = containerNumber;
		
		//应用名
		objectTemplate[6] = new CK_ATTRIBUTE();
		objectTemplate[6].type = mTokenConstants.MCOS_CKA_CONATINER_NAME;
		objectTemplate[6].pValue = appName;
		
		//E
		objectTemplate[7] = new CK_ATTRIBUTE();
		objectTemplate[7].type = PKCS11Constants.CKA_PUBLIC_EXPONENT;
		objectTemplate[7].pValue = null;
		if(pKey != null){
			// Example: an exponent of 65537 becomes the three bytes 01 00 01.
			objectTemplate[7].pValue = pKey.getPublicExponent().toByteArray();
		}
		
		//M
		objectTemplate[8] = new CK_ATTRIBUTE();
		objectTemplate[8].type = PKCS11Constants.CKA_MODULUS;
		objectTemplate[8].pValue =null;
		if(pKey != null){
			// toByteArray uses signed form, so a 2048-bit modulus with its top bit set comes out
			// as 257 bytes with a leading zero.
			objectTemplate[8].pValue = pKey.getModulus().toByteArray();
		}
		
		return CreateObject(objectTemplate);
	}
	
	/**
	 * Holds only metadata for a key kept on the device and carries no key values.
	 */
	PKCS11Object CreateRSAPrivateKeyObject(String appName,//应用名
			                               long containerNumber,//容器ID
			                               long keyBitLen)      //公钥位数
	{
		CK_ATTRIBUTE[] objectTemplate = new CK_ATTRIBUTE[7];
		
		// 私钥[3]
		objectTemplate[0] = new CK_ATTRIBUTE();
		objectTemplate[0].type = PKCS11Constants.CKA_CLASS;
		objectTemplate[0].pValue = PKCS11Constants.CKO_PRIVATE_KEY;
		
		// 应用名:容器ID
		String label = appName + ":" + Long.toString(containerNumber);
		objectTemplate[1] = new CK_ATTRIBUTE();
		objectTemplate[1].type = 258L;
		objectTemplate[1].pValue = label.toCharArray();
		
		objectTemplate[2] = new CK_ATTRIBUTE();
		objectTemplate[2].type = 1L;
		objectTemplate[2].pValue = true;
		
		//密钥类型
		objectTemplate[3] = new CK_ATTRIBUTE();
		objectTemplate[3].type = PKCS11Constants.CKA_KEY_TYPE;
		objectTemplate[3].pValue = 0L;
		
		//公钥位数
		objectTemplate[4] = new CK_ATTRIBUTE();
		objectTemplate[4].type = PKCS11Constants.CKA_MODULUS_BITS;
		objectTemplate[4].pValue = keyBitLen;
		
		//容器ID
		objectTemplate[5] = new CK_ATTRIBUTE();
		objectTemplate[5].type = mTokenConstants.MCOS_CKA_KEY_SPEC;
		objectTemplate[5].pValue = containerNumber;
		
		//应用名
		objectTemplate[6] = new CK_ATTRIBUTE();
		objectTemplate[6].type = mTokenConstants.MCOS_CKA_CONATINER_NAME;
		objectTemplate[6].pValue = appName;
		
		
		return CreateObject(objectTemplate);
	}
	
	
	/**
	 * Differs from the RSA public key object in key type 3 and in storing the raw key bytes as one
	 * value attribute.
	 */
	PKCS11Object CreateSM2PublicKeyObject(String appName,   //应用名
                                          long containerNumber, //容器ID
                                          long keyBitLen,     //公钥位数
                                          byte [] publicKey,
                                          int length)  //公钥
	{
		CK_ATTRIBUTE[] objectTemplate = new CK_ATTRIBUTE[8];
		
		// 公钥[2]
		objectTemplate[0] = new CK_ATTRIBUTE();
		objectTemplate[0].type = PKCS11Constants.CKA_CLASS;
		objectTemplate[0].pValue = PKCS11Constants.CKO_PUBLIC_KEY;
		
		// 应用名:容器ID
		String label = appName + ":" + Long.toString(containerNumber);
		objectTemplate[1] = new CK_ATTRIBUTE();
		objectTemplate[1].type = 258L;
		objectTemplate[1].pValue = label.toCharArray();
		
		objectTemplate[2] = new CK_ATTRIBUTE();
		objectTemplate[2].type = 1L;
		objectTemplate[2].pValue = true;
		
		//密钥类型
		objectTemplate[3] = new CK_ATTRIBUTE();
		objectTemplate[3].type = PKCS11Constants.CKA_KEY_TYPE;
		objectTemplate[3].pValue = 3L;
		
		//公钥位数
		objectTemplate[4] = new CK_ATTRIBUTE();
		objectTemplate[4].type = PKCS11Constants.CKA_MODULUS_BITS;
		objectTemplate[4].pValue = keyBitLen;
		
		//容器ID
		objectTemplate[5] = new CK_ATTRIBUTE();
		objectTemplate[5].type = mTokenConstants.MCOS_CKA_KEY_SPEC;
		objectTemplate[5].pValue = containerNumber;
		
		//应用名
		objectTemplate[6] = new CK_ATTRIBUTE();
		objectTemplate[6].type = mTokenConstants.MCOS_CKA_CONATINER_NAME;
		objectTemplate[6].pValue = appName;
		
		//公钥值
		objectTemplate[7] = new CK_ATTRIBUTE();
		objectTemplate[7].type = PKCS11Constants.CKA_VALUE;
		objectTemplate[7].pValue = null;
		if(publicKey != null){
			// A length longer than the array pads with zero bytes, and a negative length throws.
			objectTemplate[7].pValue = Arrays.copyOf(publicKey, length);
		}
		
		return CreateObject(objectTemplate);
	}
	

	
	/**
	 * Differs from CreateRSAPrivateKeyObject only in the key type value.
	 */
	PKCS11Object CreateSM2PrivateKeyObject(String appName,//应用名
                                           long containerNumber,//容器ID
                                           long keyBitLen)      //公钥位数
	{
		CK_ATTRIBUTE[] objectTemplate = new CK_ATTRIBUTE[7];
		
		// 私钥[3]
		objectTemplate[0] = new CK_ATTRIBUTE();
		objectTemplate[0].type = PKCS11Constants.CKA_CLASS;
		objectTemplate[0].pValue = PKCS11Constants.CKO_PRIVATE_KEY;
		
		// 应用名:容器ID
		String label = appName + ":" + Long.toString(containerNumber);
		objectTemplate[1] = new CK_ATTRIBUTE();
		objectTemplate[1].type = 258L;
		objectTemplate[1].pValue = label.toCharArray();
		
		objectTemplate[2] = new CK_ATTRIBUTE();
		objectTemplate[2].type = 1L;
		objectTemplate[2].pValue = true;
		
		//密钥类型
		objectTemplate[3] = new CK_ATTRIBUTE();
		objectTemplate[3].type = PKCS11Constants.CKA_KEY_TYPE;
		objectTemplate[3].pValue = 3L;
		
		//公钥位数
		objectTemplate[4] = new CK_ATTRIBUTE();
		objectTemplate[4].type = PKCS11Constants.CKA_MODULUS_BITS;
		objectTemplate[4].pValue = keyBitLen;
		
		//容器ID
		objectTemplate[5] = new CK_ATTRIBUTE();
		objectTemplate[5].type = mTokenConstants.MCOS_CKA_KEY_SPEC;
		objectTemplate[5].pValue = containerNumber;
		
		//应用名
		objectTemplate[6] = new CK_ATTRIBUTE();
		objectTemplate[6].type = mTokenConstants.MCOS_CKA_CONATINER_NAME;
		objectTemplate[6].pValue = appName;
		
		
		return CreateObject(objectTemplate);
	}
	
	/**
	 * Removes the first entry equal to obj. An object that is not listed leaves the list
	 * unchanged, and 0 is returned either way.
	 */
	long RemoveObject(PKCS11Object obj)
	{
		_objects.remove(obj);
		return 0L;
	}
	
	void Clear()
	{
		_objects.clear();
	}
	
	/**
	 * Returns null when no handle matches.
	 */
	PKCS11Object FindObject(long handle)
	{
		Iterator<PKCS11Object> iterator = _objects.iterator();
		while (iterator.hasNext())
		{
			PKCS11Object obj = iterator.next();
			if(obj.GetHandle() == handle)
				return obj;
		}
		return null;
	}
	
	
	long FindObjectsInit(CK_ATTRIBUTE[] pTemplate)
	{		
		// Copies the array so later changes to the caller's slots don't affect the search; the
		// CK_ATTRIBUTE elements are shared. A null template throws. Resetting the position starts
		// the search from the first match.
		_findTemplate = pTemplate.clone();
		_findPosition = 0;

		return 0L;
	}
	
	/**
	 * Returns the next handles, at most ulMaxObjectCount, of the objects matching the template set
	 * by FindObjectsInit, in creation order; an empty array once all have been returned.
	 */
	long[] FindObjects(long ulMaxObjectCount)
	{
		List<Long> results = new ArrayList<Long>();
		
		// 检查
		for(PKCS11Object obj : _objects)
		{
			// Each call rescans the whole list, and _findPosition counts matches, not objects, so
			// objects created or removed between calls shift which handles come next.
			if (obj.IsMatch(_findTemplate)) {
				results.add(obj.GetHandle());
			}
		}
		// Example: with five matches and a maximum of 2, the calls return slices [0,2), [2,4) and
		// [4,5), then an empty array. Clamping keeps from at 5 so subList stays valid.
		int from = Math.min(_findPosition, results.size());
		// The end is capped at the list size, so the int cast is exact; a negative maximum puts
		// the end below from and subList throws.
		results = results.subList(from, (int) Math.min(results.size(), from + ulMaxObjectCount));
		_findPosition = from + results.size();
		
		long[] hSObject = new long[results.size()];

		int i = 0;
		for (Long item : results) {
		   hSObject[i++] = item;
		}
	
		return hSObject;
	}
	
	/**
	 * Leaves _findPosition as it is; the next FindObjectsInit resets it.
	 */
	long FindObjectsFinal()
	{
		_findTemplate = null;

		return 0L;
	}
	
}
