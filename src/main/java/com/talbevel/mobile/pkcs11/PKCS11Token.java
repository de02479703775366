/*
 * Adapts one device, reached through the SOF device and application libraries, to a PKCS#11-style
 * token. connect opens the device, takes an application instance and fills the object manager with
 * key and certificate objects for each container; Login, PIN changes and value loading then go
 * through that instance. Key and certificate objects start without values, and the Load...Value
 * methods fetch public keys and certificates from the device on demand and store them as
 * attributes. Cryptographic calls follow the PKCS#11 order of Init, then a one-shot call or Update
 * and Final, with each operation's state held in one of three mechanism slots built by the
 * factory.
 */
package com.talbevel.mobile.pkcs11;

import com.talbevel.security.plugin.SOF_AppLib;
import com.talbevel.security.plugin.SOF_DeviceLib;
import com.talbevel.security.plugin.util.Int2Bytes;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_VERSION;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PKCS11Token {
	
    /**
     * Passed to SOF_Connect, and copied into both the serial number and the label in GetInfo.
     */
    private String		_devName = null;
    /**
     * Fixed auth code that every connect passes to SOF_Connect.
     */
    private String		_authCode = "12345678";
    /**
     * Application name requested from the device library after a successful connect.
     */
    private String		_appName = "K5RSA";
    /**
     * Holds the key and certificate objects found on connect; the Init methods look up the handles
     * they receive here.
     */
    private PKCS11ObjectMgr _objMgr;
    /**
     * Current encrypt or decrypt operation; the two share this one slot, so starting a decrypt
     * drops an unfinished encrypt and the reverse.
     */
    private IMechnism	_cypherMechnism;
    private IMechnism	_digestMechnism;
    /**
     * Shared by sign and verify in the same way as the cipher slot.
     */
    private IMechnism	_digitalSignatureMechnism;
    /**
     * Non-null only between a successful connect and disconnect; the device-facing methods check
     * it before use.
     */
    private SOF_AppLib _k5App;

    PKCS11ObjectMgr GetObjMgr(){
        return _objMgr;	
    }
    SOF_AppLib GetApplication(){
        return _k5App;	
    }
    public PKCS11Token(){
        _objMgr = new PKCS11ObjectMgr();
        _cypherMechnism = null;
        _digestMechnism = null;
        _digitalSignatureMechnism = null;
        _k5App = null;
    }
    public PKCS11Token(String devName){
        _devName = devName;
        _objMgr = new PKCS11ObjectMgr();
        _cypherMechnism = null;
        _digestMechnism = null;
        _digitalSignatureMechnism = null;
        _k5App = null;	
    }
    /**
     * Returns 0 at once when an application instance is already held, so a second connect neither
     * reconnects nor reloads objects.
     */
    public long connect(){
        if(_k5App != null){
            return 0;
        }
        long ret = 0;
        ret = SOF_DeviceLib.SOF_Connect(_devName, _authCode);
        // On a failed connect the status from SOF_Connect itself is returned; the last-error call
        // does not change ret.
        if(ret != 0){
            SOF_DeviceLib.SOF_GetLastError();	
        }else{
            _k5App = SOF_DeviceLib.SOF_GetInstance(_appName);
            // Without an application instance the device is disconnected again, so a failed
            // connect leaves no open session, and the library's last error is returned.
            if(_k5App  == null){
                ret = SOF_DeviceLib.SOF_GetLastError();
                SOF_DeviceLib.SOF_Disconnect();		
            }
            else{
                // Objects are rebuilt on each fresh connect; the status from LoadObjects is not
                // passed back.
                LoadObjects();
                ret = 0;
            }
        }
        return ret;
    }
    /**
     * Clears the instance before disconnecting, so later calls see the token as closed; returns 0
     * in every case.
     */
    public long disconnect(){
        _k5App = null;
        SOF_DeviceLib.SOF_Disconnect();
        return 0;
    }


    /**
     * userType is narrowed to int for the library, and iRetryCount is passed straight to
     * SOF_Login. Any nonzero library result becomes 1, so callers learn only success or failure.
     */
    public long Login(long userType, char[] pPin, int[]iRetryCount){
        // With no application instance, the device is disconnected and the library's last error is
        // returned.
        if(_k5App == null){
            	SOF_DeviceLib.SOF_Disconnect();
               
                return SOF_DeviceLib.SOF_GetLastError();
         	
        }
    	String szPin = new String(pPin);
        int ret = _k5App.SOF_Login((int) userType,szPin,iRetryCount);
        
        if(ret != 0){
            return 0x1;
        }
    	
        return 0;
	
    }
    public long Logout(){
        if(_k5App != null)
         _k5App.SOF_Logout();
        return 0;	
    }
    /**
     * Returns 1 when not connected, otherwise the library's status code unchanged.
     */
    public long ChangeUserPin(char[] szOldPin, char[] szNewPiN, int[] iRetryCount){
        if(_k5App == null)
            return 0x1;
    	String strOldPIN = new String(szOldPin);
    	String strNewPIN = new String(szNewPiN);
        return _k5App.SOF_ChanegPassWd(strOldPIN, strNewPIN, iRetryCount);
    }
    public String GetDevName(){
        return _devName;	
    }
    /**
     * Builds token information from fixed values and the device name rather than from the device;
     * both versions are reported as 1.0.
     */
    public CK_TOKEN_INFO GetInfo(){
    	  CK_TOKEN_INFO tokenInfo = new CK_TOKEN_INFO();
          tokenInfo.firmwareVersion = new CK_VERSION();
          tokenInfo.hardwareVersion = new CK_VERSION();
          tokenInfo.firmwareVersion.major = 1;
          tokenInfo.firmwareVersion.minor = 0;
          tokenInfo.hardwareVersion.major = 1;
          tokenInfo.hardwareVersion.minor = 0;
          tokenInfo.serialNumber = _devName.toCharArray();
          tokenInfo.label = _devName.toCharArray();
          tokenInfo.manufacturerID = "Talbevel".toCharArray();
          tokenInfo.model = "mToken K5".toCharArray();
          return tokenInfo;
    }

    /**
     * Rebuilds the object list from the device: clears the manager, enumerates containers, then
     * for each container adds key pair objects for the exchange and sign keys and certificate
     * objects where the container reports them. Returns 1 if enumeration fails and 2 if a
     * container query fails; objects already added for earlier containers stay in the manager.
     */
    private long LoadObjects(){
        long rv = 0;
        if(_k5App == null)
        {
            SOF_DeviceLib.SOF_Disconnect();
            rv = SOF_DeviceLib.SOF_GetLastError();
            return rv;
        }
        _objMgr.Clear();
        List<String> containerList = new ArrayList<String>();
        int ret = 0;
        ret = _k5App.SOF_EnumContainers(containerList);
        if(ret != 0){
            return 0x1;
        }

        // One-element arrays serve as output parameters for SOF_GetContainerInfo and are reused
        // for every container.
        int[] containerType =new int[1];
        int[] signKeyBits =new int[1];
        int[] exchangeKeyBits =new int[1];
        int[] bSignCert =new int[1];
        int[] bExchangeCert =new int[1];
        for (String containerName : containerList) {
            ret = _k5App.SOF_GetContainerInfo(containerName, containerType, signKeyBits, exchangeKeyBits, bSignCert, bExchangeCert);
            if(ret != 0){
                return 0x2;
            }
                // Containers of type 0 get no objects.
                if(containerType[0] == 0){
                    continue;
                }
            // keyUsage 0 is the exchange key and 1 the sign key; each call adds nothing when that
            // key's bit length is 0.
            InitContainerKeyPairObjects(containerName, containerType[0], 0, exchangeKeyBits[0]);
            InitContainerKeyPairObjects(containerName, containerType[0], 1, signKeyBits[0]);
            // A certificate object is made only when its flag equals exactly 1.
            if(bExchangeCert[0] == 1)
                InitContainerCertObject(containerName, containerType[0], 0);
            if(bSignCert[0] == 1)
                InitContainerCertObject(containerName, containerType[0], 1);

        }
        return 0;
    }
    /**
     * Maps keyUsage to a container number, 2 for usage 1 and 1 for anything else, then adds a
     * public and private key object pair: type 1 gives RSA objects and any other type SM2. Public
     * key objects start without a value, which LoadPublicKeyObjectValue fills later.
     */
    private long InitContainerKeyPairObjects(String containerName, int containerType, int keyUsage, int keyLen){
        long containerNumber = 1;
        if(keyUsage == 1){
            containerNumber = 2;	
        }
        if(keyLen>0)
        {
            if(containerType == 1)
            {
                _objMgr.CreateRSAPublicKeyObject(containerName, containerNumber, keyLen, null, 0);
                _objMgr.CreateRSAPrivateKeyObject(containerName, containerNumber, keyLen);
            }
            else
            {
                _objMgr.CreateSM2PublicKeyObject(containerName, containerNumber, keyLen,null,0);
                _objMgr.CreateSM2PrivateKeyObject(containerName, containerNumber, keyLen);
           }
        }
        return 0;
    }
    /**
     * Uses the same container-number mapping and adds the object with no value;
     * LoadCertObjectValue reads the certificate later.
     */
    private long InitContainerCertObject(String containerName, int containerType, int keyUsage){
        byte[] certValue = null;
        int containerNumber = 1;
        if(keyUsage == 1){
            containerNumber = 2;	
        }
        _objMgr.CreateCertObject(containerName, containerNumber, certValue);
        return 0;
    }
    /**
     * Returns 0 without a device call when the object already has a value, and
     * CKR_TEMPLATE_INCONSISTENT for anything other than a public key object. Throws
     * CKR_TEMPLATE_INCOMPLETE when the object carries no container name.
     */
    public long LoadPublicKeyObjectValue(PKCS11Object keyObject)throws PKCS11Exception{
        long ret = 0;
        if(_k5App == null)
        {
            SOF_DeviceLib.SOF_Disconnect();
            ret = SOF_DeviceLib.SOF_GetLastError();
            return ret;
        }
        if(keyObject.GetObjectValue() != null)
            return 0;

        if(keyObject.GetClass() != PKCS11Constants.CKO_PUBLIC_KEY)
               return PKCS11Constants.CKR_TEMPLATE_INCONSISTENT;

        int[] containerType = new int[1];
        String containerName = keyObject.GetContainerInfo(containerType);
        if(containerName.length() == 0)
            throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);
        // The export writes the blob into this fixed 1024-byte buffer and its length into blobLen.
        byte[] pubKeyBlob = new byte[1024];
        int[] blobLen = new int[1];
        ret = _k5App.SOF_ExportPublicKeyBlob(containerName,containerType[0], pubKeyBlob, blobLen);
        if(ret == 0)
        {
        	/*
        	 * Convert the exported key blob into PKCS#11 modulus and exponent attributes.
        	 */
	        	RSAPublicKey rsapublickey = (RSAPublicKey)getPublicKey(pubKeyBlob,blobLen[0]);
	        	// A blob that is not an RSA blob of 1024 or 2048 bits, or that the key factory
	        	// rejects, is reported as CKR_DEVICE_ERROR.
	        	if(rsapublickey == null)
	        	    return PKCS11Constants.CKR_DEVICE_ERROR;
	        	
	            CK_ATTRIBUTE[] keyAttrList = new CK_ATTRIBUTE[2];
	            keyAttrList[0] = new CK_ATTRIBUTE();
	            keyAttrList[0].type = PKCS11Constants.CKA_PUBLIC_EXPONENT;
	            // toByteArray gives big-endian two's-complement bytes; the exponent 65537, for
	            // example, becomes the 3 bytes 01 00 01.
	            keyAttrList[0].pValue = rsapublickey.getPublicExponent().toByteArray();  //CK_BYTE[]
	            
	            keyAttrList[1] = new CK_ATTRIBUTE();
	            keyAttrList[1].type = PKCS11Constants.CKA_MODULUS;
	            // When the modulus has its top bit set, a leading zero is added, so a 1024-bit key
	            // yields 129 bytes here.
	            keyAttrList[1].pValue = rsapublickey.getModulus().toByteArray();   //CK_BYTE[]
	            keyObject.SetAttributes(keyAttrList);
	            return 0;
        }

        return ret;
    }
    /**
     * Lazy like the public key load. If the export fails, its error is returned and the object stays
     * without a value, so a later call tries again.
     */
    public long LoadCertObjectValue(PKCS11Object keyObject) throws PKCS11Exception{
        long ret = 0;
        if(_k5App == null)
        {
            SOF_DeviceLib.SOF_Disconnect();
            ret = SOF_DeviceLib.SOF_GetLastError();
            return ret;
        }

        if(keyObject.GetObjectValue() != null)
            return 0;

        if(keyObject.GetClass() != PKCS11Constants.CKO_CERTIFICATE)
        return  PKCS11Constants.CKR_TEMPLATE_INCONSISTENT;

        int[] containerType = new int[1];
        String containerName = keyObject.GetContainerInfo(containerType);
        if(containerName.length() == 0)
            throw new PKCS11Exception(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE);

        // certLen starts at the 8 KiB buffer size, and after a successful export it gives the
        // certificate length used to trim the copy.
        byte[] certValue = new byte[1024 * 8];
        int[] certLen = new int[1];
        certLen[0] = 1024 * 8;
        ret = _k5App.SOF_ExportUserCert(containerName, containerType[0], certValue, certLen);
        if(ret == 0)
        {
            // Keeps only the exported bytes: a 1200-byte certificate yields a 1200-byte value, not
            // the 8192-byte buffer.
            byte[] cert = Arrays.copyOf(certValue, certLen[0]);
            CK_ATTRIBUTE[] keyAttrList = new CK_ATTRIBUTE[1];
            keyAttrList[0] = new CK_ATTRIBUTE();
            keyAttrList[0].type = PKCS11Constants.CKA_VALUE;
            keyAttrList[0].pValue = cert;  //CK_BYTE[]      	
            keyObject.SetAttributes(keyAttrList);
        }
        
        return ret;
    }

    /**
     * Looks up the key handle, builds a mechanism for it and starts encryption in the cipher slot;
     * an unknown handle throws CKR_OBJECT_HANDLE_INVALID and a mechanism the factory cannot build
     * throws CKR_MECHANISM_INVALID.
     */
    public long EncryptInit(CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception{
        PKCS11Object pKeyObj = _objMgr.FindObject(hKey);
        if(pKeyObj == null)
            throw new PKCS11Exception(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID) ;

        _cypherMechnism = MechnismFactory.CreateMechnism(pMechanism, pKeyObj, this);
        if(_cypherMechnism == null) 
            throw new PKCS11Exception(PKCS11Constants.CKR_MECHANISM_INVALID) ;

        _cypherMechnism.EncryptInit(pMechanism, pKeyObj);
        return 0;
    }
    /**
     * Single-part encryption ends the operation: the slot is cleared after a result, so another
     * Encrypt needs a new EncryptInit. If the mechanism throws, the slot is kept.
     */
    public byte[] Encrypt(byte[] pData) throws PKCS11Exception
    {
        if(_cypherMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        byte[] pEncrypted = _cypherMechnism.Encrypt(pData);
        _cypherMechnism = null;
        return pEncrypted;
    }
    /**
     * Leaves the slot set so further parts or a final call can follow.
     */
    public byte[] EncryptUpdate(byte[] pData) throws PKCS11Exception{
        if(_cypherMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        byte[] pEncryptedPart = _cypherMechnism.EncryptUpdate(pData);
        return pEncryptedPart;
    }
    public byte[] EncryptFinal() throws PKCS11Exception{
        if(_cypherMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        byte[] pEncryptedPart = _cypherMechnism.EncryptFinal();
        _cypherMechnism = null;
        return pEncryptedPart;
    }
    /**
     * Same lookup and checks as EncryptInit, and it replaces any encryption in progress.
     */
    public void DecryptInit(CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception{
    	
        PKCS11Object pKeyObj = _objMgr.FindObject(hKey);
        if(pKeyObj == null)
            throw new PKCS11Exception(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID) ;

        _cypherMechnism = MechnismFactory.CreateMechnism(pMechanism, pKeyObj, this);
        if(_cypherMechnism == null) 
            throw new PKCS11Exception(PKCS11Constants.CKR_MECHANISM_INVALID) ;

        _cypherMechnism.DecryptInit(pMechanism, pKeyObj);

        return;
    }
    /**
     * Like Encrypt, clears the slot only after the mechanism returns a result.
     */
    public byte[] Decrypt(byte[] pData) throws PKCS11Exception{
        if(_cypherMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        byte[] pDecrypted = _cypherMechnism.Decrypt(pData);
        _cypherMechnism = null;
        return pDecrypted;
    }

    public byte[] DecryptUpdate(byte[] pData) throws PKCS11Exception{
        if(_cypherMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        byte[] pDecryptedPart = _cypherMechnism.DecryptUpdate(pData);
        return pDecryptedPart;
    }

    public byte[]  DecryptFinal() throws PKCS11Exception{
        if(_cypherMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        byte[] pDecryptedPart = _cypherMechnism.DecryptFinal();
        _cypherMechnism = null;
        return pDecryptedPart;
    }

    /**
     * Digests need no key, so the factory gets a null key object; the digest slot is separate, so
     * a digest can run alongside a cipher or signature operation.
     */
    public void DigestInit(CK_MECHANISM pMechanism) throws PKCS11Exception{
        _digestMechnism = MechnismFactory.CreateMechnism(pMechanism, null, this);
        if(_digestMechnism == null) 
        {
            throw new PKCS11Exception(PKCS11Constants.CKR_MECHANISM_INVALID) ;
        }
        _digestMechnism.DigestInit(pMechanism);
        return ;
    }
    /**
     * Clears the digest slot after a result, as DigestFinal does.
     */
    public byte[] Digest(byte[] pData) throws PKCS11Exception{
        if(_digestMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        byte[] pDigest = _digestMechnism.Digest(pData);
        _digestMechnism = null;
        return pDigest; 
    }
    public void DigestUpdate(byte[] pData) throws PKCS11Exception{
        if(_digestMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        _digestMechnism.DigestUpdate(pData);
        return ;
    }
    public byte[]  DigestFinal() throws PKCS11Exception{
        if(_digestMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        byte[] pDigest = _digestMechnism.DigestFinal();
        _digestMechnism = null;
        return pDigest; 
    }
    /**
     * Starts signing in the signature slot, with the same handle and mechanism checks as the
     * cipher Init methods.
     */
    public void SignInit(CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception{
        PKCS11Object pKeyObj = _objMgr.FindObject(hKey);
        if(pKeyObj == null)
            throw new PKCS11Exception(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID);

        _digitalSignatureMechnism = MechnismFactory.CreateMechnism(pMechanism, pKeyObj, this);
        if(_digitalSignatureMechnism == null) 
            throw new PKCS11Exception( PKCS11Constants.CKR_MECHANISM_INVALID) ;

        _digitalSignatureMechnism.SignInit(pMechanism, pKeyObj);
        return;

    }
    public byte[] Sign(byte[] pData) throws PKCS11Exception{
        // Without a prior SignInit or VerifyInit, this and the other sign/verify calls throw
        // CKR_OPERATION_NOT_INITIALIZED.
        if(_digitalSignatureMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        // Clearing the slot means another signature needs a new SignInit.
        byte[] pSignature = _digitalSignatureMechnism.Sign(pData);
        _digitalSignatureMechnism = null;
        return pSignature;
    }
    public void SignUpdate(byte[] pPart) throws PKCS11Exception{
        if(_digitalSignatureMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        _digitalSignatureMechnism.SignUpdate(pPart);
        return;
    }
    public byte[] SignFinal() throws PKCS11Exception{
        if(_digitalSignatureMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        byte[] pSignature = _digitalSignatureMechnism.SignFinal();
        _digitalSignatureMechnism = null;
        return pSignature;
    }
    /**
     * Uses the same slot as SignInit, so it replaces any signing in progress.
     */
    public void VerifyInit(CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception{
        PKCS11Object pKeyObj = _objMgr.FindObject(hKey);
        if(pKeyObj == null)
            throw new PKCS11Exception(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID);

        _digitalSignatureMechnism = MechnismFactory.CreateMechnism(pMechanism, pKeyObj, this);
        if(_digitalSignatureMechnism == null) 
            throw new PKCS11Exception(PKCS11Constants.CKR_MECHANISM_INVALID)  ;

        _digitalSignatureMechnism.VerifyInit(pMechanism, pKeyObj);

        return;

    }
    /**
     * Returns 0 whenever the mechanism's Verify returns without throwing, and the slot is then
     * cleared.
     */
    public long Verify(byte[] pData, byte[] pSignature) throws PKCS11Exception{
        if(_digitalSignatureMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        _digitalSignatureMechnism.Verify(pData,pSignature);
        _digitalSignatureMechnism = null;
        return 0;
    }
    public void  VerifyUpdate(byte[] pPart) throws PKCS11Exception{
        if(_digitalSignatureMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        _digitalSignatureMechnism.VerifyUpdate(pPart);
        return;
    }
    /**
     * Clears the slot once the mechanism's VerifyFinal returns without throwing.
     */
    public void VerifyFinal(byte[] pSignature) throws PKCS11Exception{
        if(_digitalSignatureMechnism == null )
            throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED) ;

        _digitalSignatureMechnism.VerifyFinal(pSignature);
        _digitalSignatureMechnism = null;
        return;

    }
    /**
     * The array's length sets how many random bytes the device library is asked to write into it;
     * the library status is returned.
     */
    public long GenerateRandom(byte[] pRandomData){
        return SOF_DeviceLib.SOF_GenRandom(pRandomData.length, pRandomData);
    }
    public long GenerateKey(CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate){
        return 0;
    }
    /**
     * Builds a keyless mechanism, lets it create both keys, and returns the two object handles in
     * the order the mechanism returns the objects.
     */
    public long[] GenerateKeyPair(CK_MECHANISM pMechanism,CK_ATTRIBUTE[] pPublicKeyTemplate,CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception{
        IMechnism mechObj = MechnismFactory.CreateMechnism(pMechanism, null, this);
        if(mechObj == null)
            throw new PKCS11Exception(PKCS11Constants.CKR_MECHANISM_INVALID);

        PKCS11Object[] keyObj = mechObj.GenerateKeyPair(pMechanism, pPublicKeyTemplate, pPrivateKeyTemplate);
        long[] rv = new long[2];
        rv[0] = keyObj[0].GetHandle();
        rv[1] = keyObj[1].GetHandle();

        return rv;
    }

	/**
	 * Parses an exported blob into an RSA public key, returning null when the blob is not an RSA
	 * blob, the bit length is neither 1024 nor 2048, or the key factory fails.
	 */
	private PublicKey getPublicKey(byte[] pubKeyBlob, int keyLen) {
		
		int keyType = Int2Bytes.bytes2int(new byte[] {pubKeyBlob[0],pubKeyBlob[1],pubKeyBlob[2],pubKeyBlob[3]},false);
		// 0x10000 identifies an RSA key blob
		if(keyType != 0x10000)
		{
			return null;
		}
		
		byte[] modulusBytes = null;
		// The second 4-byte field gives the modulus length in bits.
		int moduleLen = Int2Bytes.bytes2int(new byte[] {pubKeyBlob[4],pubKeyBlob[5],pubKeyBlob[6],pubKeyBlob[7]},false);	

		if(moduleLen == 1024)
		{
			// A zero byte is placed ahead of the 128 modulus bytes copied from offset 136, so
			// BigInteger reads them as positive; for 2048 bits, 256 bytes come from offset 8 into
			// a 257-byte array.
			modulusBytes = new byte[129];
	        System.arraycopy(pubKeyBlob, 136, modulusBytes, 1, 128);
		}else if(moduleLen == 2048)
		{
	        modulusBytes = new byte[257];
	        System.arraycopy(pubKeyBlob, 8, modulusBytes, 1, 256);
		}
		else
		{
			return null;
		}
		
		// The exponent is taken from offsets 265 to 267, whatever the modulus length.
		byte[] exponentBytes = new byte[3];
        exponentBytes[0] = pubKeyBlob[265];
        exponentBytes[1] = pubKeyBlob[266];
        exponentBytes[2] = pubKeyBlob[267];
		
        BigInteger modulus= new BigInteger(modulusBytes);
		
		BigInteger exponent=new BigInteger( exponentBytes);
		
		
		RSAPublicKeySpec rsaPublicKeySpec=new RSAPublicKeySpec(modulus, exponent);
		KeyFactory keyFactory=null;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		PublicKey publicKey=null;
		try {
			// A rejected spec leaves publicKey null, which the caller reports as CKR_DEVICE_ERROR.
			publicKey=keyFactory.generatePublic(rsaPublicKeySpec);
		} catch (InvalidKeySpecException e) {
		}
		return publicKey;
	}    

}
