package st.ata.mc.exim.vcf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds vCard properties grouped by name, each name mapped to an ArrayList of its properties in
 * the order they were added, and writes them out as a version 2.1 card. Copies share the property
 * objects but not the lists. equals compares each name's properties as a multiset, and hashCode is
 * the number of names, so equal cards hash alike. The address-book helpers use the first
 * X-WPMAIL-ADDRESSBOOK property.
 */
public class VCard implements Cloneable
{
  private final static String CRLF = "\r\n";
  private final Map mProps;
  private final static String ABOOK_TAG_PREFIX = "$A_";
  private static final String X_WPMAIL_ABOOK = "X-WPMAIL-ADDRESSBOOK";

  public VCard()
  {
    mProps = new HashMap();
  }

  public VCard(VCard vc)
  {
    // Each name gets its own list copy, so adding to one card's list does not change the other;
    // the property objects themselves are shared.
    mProps = new HashMap();
    Iterator iter = vc.mProps.keySet().iterator();
    while (iter.hasNext())
    {
      Object key = iter.next();
      mProps.put(key, new ArrayList((ArrayList) vc.mProps.get(key)));
    }
  }

  /**
   * The first property with a given name creates that name's list, and later ones are appended to
   * it.
   */
  public void addProperty(VCardProperty property)
  {
    String type = property.getName();

    ArrayList l  = (ArrayList) mProps.get(type);
    if (l == null)
      l = new ArrayList();

    l.add(property);
    mProps.put(type, l);
  }

  // Debug
  public String toString()
  {
    return "VCard properties {" + mProps + "}";
  }

  /**
   * Writes BEGIN, a fixed VERSION:2.1 line, every property grouped by name in HashMap key order,
   * then END; writeConfidential is passed on to each property.
   */
  public void save(OutputStream out, boolean writeConfidential) throws IOException
  {
    // start card
    VCFParser.write(out, "BEGIN:VCARD" + CRLF);

    // version
    removeProperty("VERSION");
    VCFParser.write(out, "VERSION:2.1" +CRLF);

    VCardProperty[] props = getAllProperties();

    for (int i = 0 ; i < props.length ; i++)
    {
      VCardProperty prop = props[i];
      prop.save(out, writeConfidential);
    }

    // end card
    VCFParser.write(out, "END:VCARD" + CRLF);
  }

  /**
   * Returns a new array, or null when the name is absent; the array can be empty if every property
   * was removed by the two-argument removeProperty.
   */
  public VCardProperty[] getProperty(String type)
  {
    ArrayList l  = (ArrayList) mProps.get(type);
    if (l != null)
      return (VCardProperty[]) l.toArray(new VCardProperty[l.size()]);
    else
      return null;
  }

  public boolean containsProperty(String type)
  {
    return mProps.containsKey(type);
  }

  public void removeProperty(String type)
  {
    mProps.remove(type);
  }

  /**
   * The name must be present; removing the last property leaves an empty list, and the name still
   * counts as present.
   */
  public void removeProperty(String type, VCardProperty prop)
  {
    ArrayList l  = (ArrayList) mProps.get(type);
    l.remove(prop);
  }

  private VCardProperty[] getAllProperties()
  {
    ArrayList l  = new ArrayList();

    Iterator iter = mProps.keySet().iterator();
    while (iter.hasNext())
    {
      String key = (String) iter.next();
      l.addAll((ArrayList) mProps.get(key));
    }

    return (VCardProperty[]) l.toArray(new VCardProperty[l.size()]);
  }


  /**
   * Returns the live map, so changes made through it change this card.
   */
  public Map getProperties()
  {
    return mProps;
  }

  public int hashCode()
  {
    // Matches equals, since equal cards always have the same number of names.
    return mProps.size();
  }

  public boolean equals(Object obj)
  {
    if (obj == null || !obj.getClass().equals(getClass()))
      return false;

    VCard card = (VCard) obj;
    if (mProps.size() != card.mProps.size())
      return false;

    Iterator iter = mProps.keySet().iterator();
    while (iter.hasNext())
    {
      String key = (String) iter.next();

      ArrayList list1 =  (ArrayList) mProps.get(key);

      if (!card.mProps.containsKey(key))
        return false;

      ArrayList list2 = (ArrayList) card.mProps.get(key);
      if (list1.size() != list2.size())
        return false;

      // Records which entries of list2 are already matched, so a duplicate must occur equally
      // often on both sides; [A, A] against [A, B] fails at the second A.
      ArrayList indexes = new ArrayList();
      for (int i = 0; i < list1.size(); i++)
      {
        VCardProperty self = (VCardProperty) list1.get(i);
        int idx = -1;
        for (int j = 0; j < list2.size() && idx == -1; j++)
          if (!indexes.contains(new Integer(j)) && self.equals(list2.get(j)))
            idx = j;
        if (idx == -1)
          return false;

        indexes.add(new Integer(idx));
      }
    }

    return true;
  }

  public void setXWPMailAddressBook(String abook) {
    VCardProperty[] vps = getProperty(X_WPMAIL_ABOOK);
    VCardProperty vp = null;
    if (vps == null || vps.length == 0) {
      vp = new VCardProperty();
      vp.setName(X_WPMAIL_ABOOK);
      addProperty(vp);
    }else {
      vp = vps[0];
    }

    // The value is stored as bytes in the platform's default charset.
    vp.setValue(abook.getBytes());
  }

  public String getXWPMailAddressBook() {
    VCardProperty[] vp = getProperty(X_WPMAIL_ABOOK);
    if (vp != null && vp.length > 0) {
     return vp[0].getValue();
    }

    // Gives an empty string when the card has no such property.
    return "";
  }

  public Object clone() {
    return new VCard(this);
  }
}
