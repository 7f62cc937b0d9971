/*
 * Holds an immutable name and value pair, with the name upper-cased on construction.
 */
package st.ata.util;

public class Parameter {
    public final String name;
    public final String value;
    
    public Parameter(String n, String v) {
        this.name = n.toUpperCase();
        this.value = v;
    }

}
