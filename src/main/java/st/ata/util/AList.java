package st.ata.util;

import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * A typed key/value record. The type of a value is given by its class; getType returns one of the
 * T_ codes below, 0 when the key is absent.
 */
public interface AList extends Cloneable {

    int T_UNDEFINED = 0;

    int T_ALIST = 1;

    int T_DATE = 2;

    int T_INT = 3;

    int T_LONG = 4;

    int T_STRING = 5;

    int T_OBJECT = 6;

    int T_INPUTSTREAM = 7;

    /**
     * Added to an element code to mark an array of it, so T_ARRAY + T_INT = 131 for int[].
     */
    int T_ARRAY = 128;

    /**
     * An array of string arrays: 128 + 128 + 5 = 261.
     */
    int T_STRINGARRAYARRAY = T_ARRAY + T_ARRAY + T_STRING;

    Object clone();

    /** Closes the input streams held in this list and in nested lists. */
    void close();

    boolean containsKey(String key);

    void remove(String key);

    Iterator getKeys();

    String[] getKeyArray();

    int getType(String key);

    void importProperties(Properties p);

    AList getAList(String key);

    AList[] getAListArray(String key);

    Date getDate(String key);

    Date[] getDateArray(String key);

    InputStream getInputStream(String key);

    int getInt(String key);

    int[] getIntArray(String key);

    long getLong(String key);

    long[] getLongArray(String key);

    Object getObject(String key);

    String getString(String key);

    String[] getStringArray(String key);

    String[][] getStringArrayArray(String key);

    void putAList(String key, AList v);

    void putAListArray(String key, AList[] v);

    void putDate(String key, Date v);

    void putDateArray(String key, Date[] v);

    void putInputStream(String key, InputStream v);

    void putInt(String key, int v);

    void putIntArray(String key, int[] v);

    void putLong(String key, long v);

    void putLongArray(String key, long[] v);

    void putObject(String key, Object v);

    void putString(String key, String v);

    void putStringArray(String key, String[] v);

    void putStringArrayArray(String key, String[][] v);
}
