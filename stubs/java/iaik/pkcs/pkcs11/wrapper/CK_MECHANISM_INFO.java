// Stand-in for the PKCS#11 wrapper type CK_MECHANISM_INFO, written from the callers in
// com.talbevel.mobile.pkcs11.
package iaik.pkcs.pkcs11.wrapper;

public class CK_MECHANISM_INFO {
    public long ulMinKeySize;
    public long ulMaxKeySize;
    public long flags;
}
