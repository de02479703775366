/*
 * Records a session's ID, the slot it was opened on and a user type that starts at 2. GetToken
 * goes through the slot, so it needs the constructor that takes a slot.
 */
package com.talbevel.mobile.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_SESSION_INFO;

public class PKCS11Session {
	private long _sessionId = 0;
	private PKCS11Slot _slot = null;
	private long _userType = 2L;
	
	public PKCS11Session(){}
	
	public PKCS11Session(long sessionId, PKCS11Slot slot){
		_sessionId = sessionId;
		_slot = slot;
	}
	
	long GetID()
	{
		return _sessionId;
	}
	
	PKCS11Token GetToken()
	{
		return _slot.GetToken();
	}
	
	void SetUserType(long userType)
	{
		_userType = userType;
	}
	
	long GetUserType()
	{
		return _userType;
	}
	
	long Close(){
		return 0;
	}
	
	CK_SESSION_INFO GetInfo(){
		return null;
	}
	
	long Open(){
		return 0;
	}
}
