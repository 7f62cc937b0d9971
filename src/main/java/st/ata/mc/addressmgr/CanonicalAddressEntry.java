package st.ata.mc.addressmgr;

import java.io.PrintStream;

/**
 * One address (or nickname) of the address table, in the form it is shown. The date carries
 * flag bits 60 (contact), 61 (sent more than once) and 62 (outgoing).
 */
class CanonicalAddressEntry {

    String address;
    long date;
    boolean isRemoved;
    boolean mIsAddress;

    /**
     * The normal form has angle brackets only when it has a display name.
     */
    boolean hasDisplayName() {
        // A nickname never counts as having a display name.
        return mIsAddress && address.indexOf('<') >= 0;
    }

    /**
     * Writes the line AddressGuesserImpl.load reads: the date, a space, then the address, or
     * '@' and the nickname.
     */
    void save(PrintStream p) {
        // The '@' marks a nickname: date 5 with the nickname "bob" writes "5 @bob".
        p.println(date + " " + (mIsAddress ? address : "@" + address));
    }

    public String toString() {
        return address + " (" + date + ")";
    }
}
