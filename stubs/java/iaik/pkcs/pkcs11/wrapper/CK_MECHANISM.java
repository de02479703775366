// Stand-in for the PKCS#11 wrapper type CK_MECHANISM, written from the callers in
// com.talbevel.mobile.pkcs11.
package iaik.pkcs.pkcs11.wrapper;

public class CK_MECHANISM {
    public long mechanism;
}
