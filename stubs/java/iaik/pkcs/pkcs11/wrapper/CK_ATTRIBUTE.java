// Stand-in for the PKCS#11 wrapper type CK_ATTRIBUTE, written from the callers in
// com.talbevel.mobile.pkcs11.
package iaik.pkcs.pkcs11.wrapper;

public class CK_ATTRIBUTE implements Cloneable {
    public long type;
    public Object pValue;

    /** Copies the attribute; byte[] and char[] values are copied too, other values are shared. */
    @Override
    public Object clone() {
        CK_ATTRIBUTE copy;
        try {
            copy = (CK_ATTRIBUTE) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        if (pValue instanceof byte[]) {
            copy.pValue = ((byte[]) pValue).clone();
        } else if (pValue instanceof char[]) {
            copy.pValue = ((char[]) pValue).clone();
        }
        return copy;
    }
}
