/*
 * Enumerates a sequence of primitive long values, like Enumeration but unboxed.
 */
package st.ata.util;

public interface LongEnumeration {

    boolean hasMoreElements();

    long nextElement();
}
