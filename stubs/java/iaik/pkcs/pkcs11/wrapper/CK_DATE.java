// Stand-in for the PKCS#11 wrapper type CK_DATE, written from the callers in
// com.talbevel.mobile.pkcs11. The callers compare two dates by toString(), so toString() is
// built from the date fields (YYYYMMDD) rather than the object identity.
package iaik.pkcs.pkcs11.wrapper;

public class CK_DATE {
    public char[] year;
    public char[] month;
    public char[] day;

    @Override
    public String toString() {
        return str(year) + str(month) + str(day);
    }

    private static String str(char[] c) {
        return c == null ? "" : new String(c);
    }
}
