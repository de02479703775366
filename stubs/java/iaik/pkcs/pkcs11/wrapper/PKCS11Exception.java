// Stand-in for the PKCS#11 wrapper type PKCS11Exception, written from the callers in
// com.talbevel.mobile.pkcs11: a checked exception carrying a PKCS#11 CK_RV error code.
package iaik.pkcs.pkcs11.wrapper;

public class PKCS11Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final long errorCode;

    public PKCS11Exception(long errorCode) {
        super(String.format("CKR 0x%08X", errorCode));
        this.errorCode = errorCode;
    }

    /** The PKCS#11 return value (CKR_*) this exception reports. */
    public long getErrorCode() {
        return errorCode;
    }
}
