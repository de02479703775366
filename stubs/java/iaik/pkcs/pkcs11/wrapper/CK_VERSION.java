// Stand-in for the PKCS#11 wrapper type CK_VERSION, written from the callers in
// com.talbevel.mobile.pkcs11.
package iaik.pkcs.pkcs11.wrapper;

public class CK_VERSION {
    public byte major;
    public byte minor;
}
