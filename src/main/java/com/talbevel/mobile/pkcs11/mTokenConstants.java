/*
 * Two vendor-defined PKCS#11 attribute type codes, set at fixed offsets above CKA_VENDOR_DEFINED.
 */
package com.talbevel.mobile.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class mTokenConstants {
    public static final long MCOS_CKA_CONATINER_NAME = (PKCS11Constants.CKA_VENDOR_DEFINED+0x66L);
    public static final long MCOS_CKA_KEY_SPEC = (PKCS11Constants.CKA_VENDOR_DEFINED+0x67L);
}
