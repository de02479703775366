// Stand-in for the PKCS#11 wrapper type CK_NOTIFY (the session notification callback), written
// from the callers in com.talbevel.mobile.pkcs11, which only pass it through and never call it.
package iaik.pkcs.pkcs11.wrapper;

public interface CK_NOTIFY {
}
