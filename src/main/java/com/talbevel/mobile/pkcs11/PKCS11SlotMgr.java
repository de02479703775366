/*
 * Rebuilds the slot list from the devices the device library enumerates and looks slots up by ID.
 */
package com.talbevel.mobile.pkcs11;

import android.content.Context;

import com.talbevel.security.plugin.SOF_DeviceLib;

import java.util.ArrayList;
import java.util.List;

public class PKCS11SlotMgr {
	List<PKCS11Slot> _slots = new ArrayList<PKCS11Slot>();
	
	/**
	 * Clears the slots and disconnects before enumerating, so a failed enumeration leaves no
	 * slots. A nonzero result is returned unchanged. Otherwise one slot is made per returned
	 * string, with IDs 0 to n-1 in list order, and n is returned (0 when nothing is found).
	 */
	long EnumAllTokens(Context context)
	{
		_slots.clear();
		SOF_DeviceLib.SOF_Disconnect();
		
		List<String> Certs = new ArrayList<String>();
		long nRet = SOF_DeviceLib.SOF_EnumDevices(context, Certs, 1000);
		if (nRet != 0)
			return nRet;
		
		if(Certs.size()<=0)
			return 0;
		
		for(int i = 0; i < Certs.size(); i++)
		{
			PKCS11Slot slot = new PKCS11Slot(i);
			slot.SetToken(new PKCS11Token(Certs.get(i)));
			_slots.add(slot);
		}
		
		return Certs.size();
	}
	
	long[] GetAllSlots()
	{
		long[] slotIds = new long[_slots.size()];
		
		for(int i = 0; i < _slots.size(); i++)
		{
			slotIds[i] = _slots.get(i).GetSlotId();
		}
		
		return slotIds;
	}
	
	PKCS11Slot GetSlot(long slotId)
	{
		for(int i = 0; i < _slots.size(); i++)
		{
			PKCS11Slot slot = _slots.get(i);
			
			if (slot.GetSlotId() == slotId)
				return slot;
		}
	
		return null;
	}
}
