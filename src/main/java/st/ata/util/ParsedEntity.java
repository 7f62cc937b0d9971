/*
 * Holds a parsed entity: an upper-cased name, an ordered parameter array and a value. toString
 * renders it as NAME;P1=v1;P2=v2:value.
 */
package st.ata.util;

public class ParsedEntity {
    public final String name;
    public final Parameter[] params;
    public final String value;
 
    public ParsedEntity(String n, Parameter[] p, String v) {
        this.name = n.toUpperCase();
        this.params = p;
        this.value = v;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof ParsedEntity))
            return false;

        ParsedEntity e = (ParsedEntity) o;
        // Parameters are compared position by position, so the same parameters in a different
        // order make two entities unequal.
        if (!name.equals(e.name) || !value.equals(e.value) ||
                params.length != e.params.length)
            return false;

        for (int i = 0; i < params.length; i++) {
            // Parameter names are both upper-cased at construction, so names differing only in
            // case compare equal here, but values are compared exactly.
            if (!params[i].name.equals(e.params[i].name) ||
                    !params[i].value.equals(e.params[i].value))
                return false;
        }

        return true;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();

        b.append(name);
        for (int i = 0; i < params.length; i++) {
            b
                    .append(';')
                    .append(params[i].name)
                    .append('=')
                    .append(params[i].value);
        }

        b.append(':').append(value);

        return b.toString();
    }
}
