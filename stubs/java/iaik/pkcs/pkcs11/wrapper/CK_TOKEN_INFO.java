// Stand-in for the PKCS#11 wrapper type CK_TOKEN_INFO, written from the callers in
// com.talbevel.mobile.pkcs11.
package iaik.pkcs.pkcs11.wrapper;

public class CK_TOKEN_INFO {
    public char[] label;
    public char[] manufacturerID;
    public char[] model;
    public char[] serialNumber;
    public CK_VERSION hardwareVersion;
    public CK_VERSION firmwareVersion;
}
