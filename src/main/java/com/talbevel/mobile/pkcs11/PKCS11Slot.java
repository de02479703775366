/*
 * Pairs a slot ID with an optional token and reports fixed slot information.
 */
package com.talbevel.mobile.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_VERSION;

public class PKCS11Slot {
	
	long _slotId = 0;
	PKCS11Token _token = null;
			
	public PKCS11Slot(){}
		
	public PKCS11Slot(long slotId){
		_slotId = slotId;
	}
	
	long GetSlotId(){
		return _slotId;
	}
	
	public void SetToken(PKCS11Token token){
		_token = token;
	}

	public PKCS11Token GetToken(){
		return _token;
	}
	
	/**
	 * Versions are fixed at 1.0 and the manufacturer text is padded with spaces. flags becomes 1
	 * only when a token is set; otherwise it keeps the field's default of 0.
	 */
	public CK_SLOT_INFO GetInfo(){
		CK_SLOT_INFO pInfo = new CK_SLOT_INFO();
		pInfo.firmwareVersion = new CK_VERSION();
		pInfo.hardwareVersion = new CK_VERSION();
		
		pInfo.firmwareVersion.major = 1;
		pInfo.firmwareVersion.minor = 0;
		pInfo.hardwareVersion.major = 1;
		pInfo.hardwareVersion.minor = 0;
		pInfo.manufacturerID = "Acme Security Corp             ".toCharArray();
		// token present
		if(_token != null)
			pInfo.flags = 1L;
		
		return pInfo;
	}
}
