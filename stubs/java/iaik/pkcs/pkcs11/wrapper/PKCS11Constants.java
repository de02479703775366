// Stand-in for the PKCS#11 wrapper type PKCS11Constants, written from the callers in
// com.talbevel.mobile.pkcs11. Only the constants that package uses; values are those of the
// PKCS#11 standard (v2.20/v2.40).
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11Constants {

    // Object classes (CKO_*)
    long CKO_CERTIFICATE = 0x00000001L;
    long CKO_PUBLIC_KEY = 0x00000002L;
    long CKO_PRIVATE_KEY = 0x00000003L;

    // Attribute types (CKA_*)
    long CKA_CLASS = 0x00000000L;
    long CKA_VALUE = 0x00000011L;
    long CKA_KEY_TYPE = 0x00000100L;
    long CKA_MODULUS = 0x00000120L;
    long CKA_MODULUS_BITS = 0x00000121L;
    long CKA_PUBLIC_EXPONENT = 0x00000122L;
    long CKA_VENDOR_DEFINED = 0x80000000L;

    // Return values (CKR_*)
    long CKR_HOST_MEMORY = 0x00000002L;
    long CKR_SLOT_ID_INVALID = 0x00000003L;
    long CKR_ARGUMENTS_BAD = 0x00000007L;
    long CKR_DATA_INVALID = 0x00000020L;
    long CKR_DATA_LEN_RANGE = 0x00000021L;
    long CKR_DEVICE_ERROR = 0x00000030L;
    long CKR_DEVICE_REMOVED = 0x00000032L;
    long CKR_FUNCTION_NOT_SUPPORTED = 0x00000054L;
    long CKR_MECHANISM_INVALID = 0x00000070L;
    long CKR_OBJECT_HANDLE_INVALID = 0x00000082L;
    long CKR_OPERATION_ACTIVE = 0x00000090L;
    long CKR_OPERATION_NOT_INITIALIZED = 0x00000091L;
    long CKR_PIN_INCORRECT = 0x000000A0L;
    long CKR_PIN_LOCKED = 0x000000A4L;
    long CKR_SESSION_HANDLE_INVALID = 0x000000B3L;
    long CKR_SIGNATURE_INVALID = 0x000000C0L;
    long CKR_SIGNATURE_LEN_RANGE = 0x000000C1L;
    long CKR_TEMPLATE_INCOMPLETE = 0x000000D0L;
    long CKR_TEMPLATE_INCONSISTENT = 0x000000D1L;
}
