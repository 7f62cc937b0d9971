package st.ata.mc.addressmgr;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import st.ata.util.X;

/**
 * Maps addr-spec or nickname to CanonicalAddressEntry; the date long carries flag bits 60
 * (contact), 61 (sent more than once) and 62 (outgoing).
 */
class CanonicalTable extends Hashtable {

    /**
     * Note that we lookup by a key (addrSpec), instead of the whole address.
     * we use key for lookup by addrspec (and also nickname), but still use the whole a in creation.
     */
    public synchronized CanonicalAddressEntry lookupOrAdd(String addrSpec, String canonical, boolean isAddress, long date) {
        X.checkargs(addrSpec != null);
        CanonicalAddressEntry e = (CanonicalAddressEntry) get(addrSpec);
        long raw_date = date;
        if (e == null) {
            e = new CanonicalAddressEntry();
            e.address = canonical;
            e.mIsAddress = isAddress;
            put(addrSpec, e);
        } else {
            // For a non-outgoing update the stored date is kept, so received mail does not refresh
            // recency.
            if ((date & (1L << 62)) == 0) { 
                raw_date = e.date;
                // A contact-tagged date or a stored form without display name lets the new display
                // form win.
                if (((date & (1L << 60)) != 0) || (!e.hasDisplayName())) {
                    // the new address replaces the stored one if it comes from a contact
                    // or if the stored one has no display name.
                    e.address = canonical;
                }
            } else {
                // if this is sending, overwrite, since it could have been received before sent
                e.address = canonical;
            }

            // both outgoing: mark as sent more than once
            if (((e.date & (1L << 62)) != 0) && ((date & (1L << 62)) != 0))
                raw_date |= (1L<<61);

            // if either came from a contact, then keep the tag
            if (((date & (1L << 60)) != 0) || ((e.date & (1L << 60)) != 0)) {
                // Flags only accumulate; once set on an entry, merging never clears them.
                raw_date |= (1L << 60);
            }

            // if either was outgoing, keep the outgoing tag
            if (((date & (1L << 62)) != 0) || ((e.date & (1L << 62)) != 0)) {
                raw_date |= (1L << 62);
            }
        }
        // For a new entry the passed date is stored as given, flags included.
        e.date = raw_date;
        return e;
    }

    public synchronized CanonicalAddressEntry removeEntry(String addressSpec) {
        return (CanonicalAddressEntry) remove(addressSpec);
    }

    

    void zDump(PrintStream out) {
        CanonicalAddressEntry[] entries = new CanonicalAddressEntry[size()];
        Enumeration e = elements();

        for (int i=0;e.hasMoreElements();++i) {
            entries[i] = (CanonicalAddressEntry) e.nextElement();
        }

        java.util.Arrays.sort(entries, new Comparator() {
            public int compare(Object o1, Object o2) {
                CanonicalAddressEntry e1 = (CanonicalAddressEntry) o1;
                CanonicalAddressEntry e2 = (CanonicalAddressEntry) o2;
                // Sort is by the raw date, so flag bits dominate and outgoing entries list after
                // received ones.
                return Long.compare(e1.date, e2.date);
            }
        });

        
        for (int i=0; i < entries.length; ++i) {
            out.println(entries[i].date + " " + entries[i].address);
        }    
        out.flush();
    }
}
