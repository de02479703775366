// Stand-in for the PKCS#11 wrapper type CK_INFO, written from the callers in
// com.talbevel.mobile.pkcs11. The version fields are created here because C_GetInfo writes
// into them right after construction.
package iaik.pkcs.pkcs11.wrapper;

public class CK_INFO {
    public CK_VERSION cryptokiVersion = new CK_VERSION();
    public char[] manufacturerID;
    public CK_VERSION libraryVersion = new CK_VERSION();
}
