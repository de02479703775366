// Stand-in for the PKCS#11 wrapper type CK_SLOT_INFO, written from the callers in
// com.talbevel.mobile.pkcs11.
package iaik.pkcs.pkcs11.wrapper;

public class CK_SLOT_INFO {
    public char[] manufacturerID;
    public long flags;
    public CK_VERSION hardwareVersion;
    public CK_VERSION firmwareVersion;
}
