/*
 * Maps a mechanism code to a mechanism implementation bound to the given token, or rejects the
 * code with CKR_MECHANISM_INVALID.
 */
package com.talbevel.mobile.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class MechnismFactory {
	static IMechnism CreateMechnism(CK_MECHANISM mechanism,PKCS11Object key,PKCS11Token token) throws PKCS11Exception
	{
		BasicMechnism mechObj = null;
		// The long code is cast to int before the switch; the codes handled here are small enough
		// to survive the cast.
		switch ((int)mechanism.mechanism) {
		// Key pair generation matches but creates nothing, so null is returned for this code. For
		// example, 0x00000001 yields an mTokenRSAPKCS1 and 0x00000000 yields null.
		case 0x00000000:	//CKM_RSA_PKCS_KEY_PAIR_GEN
			break;
        case 0x00000001: // CKM_RSA_PKCS
        	mechObj = new mTokenRSAPKCS1(token);
        	break;
        case 0x00000003: // CKM_RSA_X_509
        	mechObj = new mTokenRSAX509(token);
        	break;
        default:
        	throw new PKCS11Exception(PKCS11Constants.CKR_MECHANISM_INVALID);
        
		}
        return mechObj;
	}
}
