/*
 * Opens sessions by appending them to a list and finds them by ID. Each ID is the list size plus
 * 1000 at open time, so the first session gets 1000 and the next 1001.
 */
package com.talbevel.mobile.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_NOTIFY;

import java.util.ArrayList;
import java.util.List;

public class PKCS11SessionMgr {
	private long _sessionIdBase = 1000;
	List<PKCS11Session> _sessions = new ArrayList<PKCS11Session>();
	
	PKCS11Session OpenSession(PKCS11Slot slot,
							    long flags,
							    Object pApplication,
							    CK_NOTIFY notify)
	{		
		long index = _sessions.size() + _sessionIdBase;
		PKCS11Session session = new PKCS11Session(index, slot);

		_sessions.add(session);

		return session;
	}
	
	long CloseAllSessions(long slotID)
	{
		// Closed sessions stay in the list.
		for (int i = 0; i < _sessions.size(); i++)
		{
			_sessions.get(i).Close();
		}
		return 0L;
	}
	
	PKCS11Session GetSession(long sessionId)
	{
		for(int i = 0; i < _sessions.size(); i++)
		{
			PKCS11Session session = _sessions.get(i);

			if (session.GetID() == sessionId)
				return session;
		}

		return null;
	}
	
}
