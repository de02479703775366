package com.talbevel.mobile.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_DATE;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps an object in memory as a list of CK_ATTRIBUTE entries plus a handle. Reads and writes go
 * through FindAttribute, a linear scan that returns the first entry of a given type. The class and
 * key-type values are recovered from the stored pValue objects, either by parsing their string
 * form or by casting to Long. Template calls fill in caller attributes, update or add stored ones,
 * or test that all of them match. Copy builds a new object from cloned attributes, which also gets
 * its own handle.
 */
public class PKCS11Object {
	/**
	 * Kept in insertion order; InitAttributes can store several entries of one type, and lookups
	 * then see only the first.
	 */
	List<CK_ATTRIBUTE> _attributes;
	long _handle;
	
	public PKCS11Object()
	{
		_attributes = new ArrayList<CK_ATTRIBUTE>();
		// The identity hash code widened to long, which Java does not guarantee to be unique
		// between objects.
		_handle = this.hashCode();
	}
	
	static long GetTemplateClass(CK_ATTRIBUTE[] pTemplate)
	{
		for(int i=0;i<pTemplate.length;i++)
		{
			CK_ATTRIBUTE attribute = pTemplate[i];
			if(attribute.type == PKCS11Constants.CKA_CLASS)
			{
				// The value is parsed from its string form, so a Long 3 gives "3" and then 3; a
				// non-numeric value throws NumberFormatException.
				return Long.parseLong(attribute.pValue.toString());
			}
		}
		return -1;
	}
	
	long GetHandle()
	{
		return _handle;
	}

	long InitAttributes(CK_ATTRIBUTE[] attributes)
	{
		// Replaces all attributes; the caller's CK_ATTRIBUTE instances are stored themselves, not
		// copies.
		_attributes.clear();
		for(CK_ATTRIBUTE attribute:attributes)
		{
			_attributes.add(attribute);
		}
    	return 0;
	}
	long SetAttributes(CK_ATTRIBUTE[] attributes)
	{
		for(int i=0;i<attributes.length;i++){
			UpdateAttribute(attributes[i]);
		}
		return 0;
	}
	
	long UpdateAttribute(CK_ATTRIBUTE attribute)
	{
		// A new type stores the caller's instance; an existing one keeps its instance and only
		// takes the new pValue.
		CK_ATTRIBUTE attr = FindAttribute(attribute.type);
		if(attr == null)
		{
			attr = attribute;
			_attributes.add(attr);
		}

		attr.pValue = attribute.pValue;
		return 0;
	}
	CK_ATTRIBUTE FindAttribute(long attrType)
	{
		for(int i=0;i<_attributes.size();i++)
		{
			CK_ATTRIBUTE attribute = _attributes.get(i);
			if(attribute.type == attrType)
				return attribute;			   
		}
		return null;
	}
	long GetClass()
	{
		for(int i=0;i<_attributes.size();i++)
		{
			CK_ATTRIBUTE attribute = _attributes.get(i);
			if(attribute.type == PKCS11Constants.CKA_CLASS)
			{
				return Long.parseLong(attribute.pValue.toString());
			}
		}
	    return -1;
	}
	Object GetObjectValue()
	{
		for(int i=0;i<_attributes.size();i++)
		{
			CK_ATTRIBUTE attribute = _attributes.get(i);
			if(attribute.type == PKCS11Constants.CKA_VALUE)
			{
				return attribute.pValue;	
			}
		}
		return null;
	}
	/**
	 * Always reports 0.
	 */
	long GetSize()
	{
		return 0;
	}
	
	// Returns the key type and stores the modulus bits in values[0]
	long GetKeyType(long[] values)
	{
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[2];
        attributes[0] = new CK_ATTRIBUTE();
        attributes[0].type = PKCS11Constants.CKA_KEY_TYPE;
        attributes[1] = new CK_ATTRIBUTE();
        attributes[1].type = PKCS11Constants.CKA_MODULUS_BITS;
        
        // values needs at least one slot. Both attributes are cast to Long, so values of any other
        // type throw ClassCastException.
        GetAttributeValue(attributes);
        if((attributes[0].pValue != null) && (attributes[1].pValue != null))
        {
        	long keyType = (Long)attributes[0].pValue;
        	values[0] = (Long)attributes[1].pValue;
            return keyType;
        }
		return -1;
	}
	
	PKCS11Object Copy()
	{
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[_attributes.size()];
		for(int i=0;i<_attributes.size();i++)
		{
			CK_ATTRIBUTE atrib = _attributes.get(i);
			// Each attribute is cloned, so later UpdateAttribute calls on the copy do not replace
			// values in this object's entries.
			attributes[i] = (CK_ATTRIBUTE)atrib.clone();
		}
		PKCS11Object rv = new PKCS11Object();
		rv.InitAttributes(attributes);
		return rv;
	}
	long GetAttributeValue(CK_ATTRIBUTE[] pTemplate)
	{
		for(int i=0;i<pTemplate.length;i++)
		{
			CK_ATTRIBUTE attribute = pTemplate[i];
			// Null template entries are skipped, and missing attributes are reported by setting
			// pValue to null instead of raising an error.
			if(attribute != null)
			{
				CK_ATTRIBUTE attr = FindAttribute(attribute.type);
				if(attr == null)
					attribute.pValue = null;
				else
					attribute.pValue = attr.pValue;
			}
		}
		return 0;
		
	}
	long SetAttributeValue(CK_ATTRIBUTE[] pTemplate)
	{
		for(int i=0;i<pTemplate.length;i++)
		{
			UpdateAttribute(pTemplate[i]);
		}
		return 0;
	}
	
	boolean IsMatch(CK_ATTRIBUTE[] pTemplate)
	{
		// An empty template matches any object; otherwise every entry must exist here and be equal
		// under IsEqual.
		for(int i=0;i<pTemplate.length;i++)
		{
			CK_ATTRIBUTE atrib = pTemplate[i];
			CK_ATTRIBUTE attr = FindAttribute(atrib.type);
			if(attr == null)
				return false;
			if(!IsEqual(attr.pValue,atrib.pValue))
				return false;
		}
		return true;
	}	
	
	// Returns the container name; privateValue[0] is 1 for a private container
	String GetContainerInfo(int[] privateValue)
	{
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[2];
		attributes[0] =  new CK_ATTRIBUTE();
		attributes[1] =  new CK_ATTRIBUTE();
		attributes[0].type = mTokenConstants.MCOS_CKA_CONATINER_NAME;
		attributes[1].type = mTokenConstants.MCOS_CKA_KEY_SPEC;
		GetAttributeValue(attributes);
		if((attributes[0].pValue != null) && (attributes[1].pValue != null))
		{
			// A key spec of 2 sets the flag to 1, and any other value sets it to 0; for example, 1
			// gives 0.
			if((Long)attributes[1].pValue == 2L)
			{
				privateValue[0] = 1;
			}
			else
			{
				privateValue[0] = 0;
			}
			return (String)attributes[0].pValue; 
		}
		else
			return "";
	}
	
	boolean IsEqual(Object value1,Object value2)
	{
		// Both values must be non-null, since getClass on null throws NullPointerException; values
		// of different classes never match.
		if(value1.getClass() != value2.getClass())
			return false;
		if(value1 instanceof byte[])
		{
			return Arrays.equals((byte[])value1,(byte[])value2);
		}
		else if (value1 instanceof char[])
		{
			return Arrays.equals((char[])value1,(char[])value2);
		}
		else if (value1 instanceof CK_DATE)
		{
			CK_DATE date1 = (CK_DATE)value1;
			CK_DATE date2 = (CK_DATE)value2;
			// Dates are compared by their string form.
			return date1.toString().equals(date2.toString());
		}
		else if (value1 instanceof int[])
		{
			return Arrays.equals((int[])value1,(int[])value2);
		}
		else if (value1 instanceof long[])
		{
			return Arrays.equals((long[])value1,(long[])value2);
		}
		// Any other type falls back to comparing string forms, so two Long values of 5 compare
		// equal.
		return value1.toString().equals(value2.toString());
	}
}
