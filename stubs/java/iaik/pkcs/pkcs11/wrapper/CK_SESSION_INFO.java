// Stand-in for the PKCS#11 wrapper type CK_SESSION_INFO, written from the callers in
// com.talbevel.mobile.pkcs11. The callers only pass it around (no field is read or written).
package iaik.pkcs.pkcs11.wrapper;

public class CK_SESSION_INFO {
}
