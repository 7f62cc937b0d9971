/*
 * Each public method reloads every live contact (contact documents not tagged extinct), so no
 * state is kept between calls and results follow the store as it is now. Aliases are matched
 * against NICKNAME values, trimmed and ignoring case, and the first matching contact in load order
 * wins. expand then walks a contact. A card adds its own docid and all of its e-mail addresses. A
 * list walks its members, recursing into aliases, and for a plain address adds that address plus
 * the docid of every contact holding it. A shared seen set of lower-cased nicknames stops lists
 * that refer to each other from looping.
 */
package st.ata.mc.applimpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactUtil;
import st.ata.mc.contact.FieldValue;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Resolves aliases (contact and list nicknames) and e-mail addresses against the live contacts of
 * a document store. A list (X-WPMAIL-CONTACTTYPE LIST) names its members in X-WPMAIL-DL; a member
 * is either another alias, expanded in turn, or an e-mail address.
 */
class AddressResolver {
    private static final Logger LOGGER = Logger.getLogger(AddressResolver.class.getName());

    /**
     * Extinct contacts are left out, so aliases and addresses on them never resolve.
     */
    private static final String CONTACT_QUERY = "doctype:contact -tag:extinct";

    private final DocumentStoreImpl mDS;

    AddressResolver(DocumentStoreImpl ds) {
        mDS = ds;
    }

    /**
     * @return null when no contact has the alias, else an AList with "Name", "Type" (CARD or
     * LIST), "Addresses" (the e-mail addresses, lists expanded) and "Docids" (the contacts used)
     */
    AList expandAlias(String alias) {
        List contacts = loadContacts();
        Contact c = findAlias(contacts, alias);
        if (c == null) {
            return null;
        }
        Set addrs = new LinkedHashSet();
        Set docids = new LinkedHashSet();
        expand(contacts, c, addrs, docids, new HashSet());
        AList result = new HashtableAList();
        result.putString("Name", alias);
        result.putString("Type", ContactUtil.getType(c));
        result.putStringArray("Addresses", (String[])addrs.toArray(new String[addrs.size()]));
        result.putStringArray("Docids", (String[])docids.toArray(new String[docids.size()]));
        return result;
    }

    boolean isAliasAssigned(String alias) {
        return findAlias(loadContacts(), alias) != null;
    }

    /**
     * A member is valid for a list when it is an e-mail address or an assigned alias, and adding
     * it would not make the list contain itself.
     */
    boolean isValidListMember(String listName, String memberName) {
        if (memberName == null || memberName.trim().length() == 0 || memberName.equalsIgnoreCase(listName)) {
            return false;
        }
        List contacts = loadContacts();
        Contact member = findAlias(contacts, memberName);
        if (member == null) {
            // An unknown name counts as an address only when it has an '@' after its first
            // character, so "@host" is rejected.
            return memberName.indexOf('@') > 0;
        }
        Set seen = new HashSet();
        // Every nickname reached from the member ends up in seen; if the list's own name is among
        // them, adding the member would make the list contain itself.
        expand(contacts, member, new LinkedHashSet(), new LinkedHashSet(), seen);
        return !seen.contains(listName.trim().toLowerCase());
    }

    /**
     * The docids of the contacts an alias stands for: the card itself, or the members of a list.
     */
    String[] resolveToDocids(String name) {
        List contacts = loadContacts();
        Contact c = findAlias(contacts, name);
        if (c == null) {
            return new String[0];
        }
        Set docids = new LinkedHashSet();
        expand(contacts, c, new LinkedHashSet(), docids, new HashSet());
        return (String[])docids.toArray(new String[docids.size()]);
    }

    /**
     * Each contact is listed at most once, thanks to the break. The input is reduced to its bare
     * address, but each stored EMAIL value is compared whole after trimming.
     */
    String[] emailToDocids(String email) {
        String addr = bareAddress(email);
        List result = new ArrayList();
        List contacts = loadContacts();
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact)contacts.get(i);
            String[] emails = getEmails(c);
            for (int j = 0; j < emails.length; j++) {
                if (emails[j].equalsIgnoreCase(addr)) {
                    result.add(c.getDocid());
                    break;
                }
            }
        }
        return (String[])result.toArray(new String[result.size()]);
    }

    private void expand(List contacts, Contact c, Set addrs, Set docids, Set seen) {
        // Nicknames are marked before the members are walked, so a list that names itself,
        // directly or through another list, skips that member instead of recursing forever.
        String[] nicks = getNicknames(c);
        for (int i = 0; i < nicks.length; i++) {
            seen.add(nicks[i].trim().toLowerCase());
        }
        if (!Contact.TYPE_LIST.equals(ContactUtil.getType(c))) {
            docids.add(c.getDocid());
            String[] emails = ContactUtil.getAllEmailAddresses(c);
            for (int i = 0; i < emails.length; i++) {
                addAddress(addrs, emails[i]);
            }
            return;
        }
        String[] members = ContactUtil.getListMembers(c);
        if (members == null) {
            return;
        }
        for (int i = 0; i < members.length; i++) {
            String m = members[i] == null ? "" : members[i].trim();
            // Members that are blank or already seen are skipped. A member that is neither an
            // alias nor has an '@' after its first character is dropped silently.
            if (m.length() == 0 || seen.contains(m.toLowerCase())) {
                continue;
            }
            Contact mc = findAlias(contacts, m);
            if (mc != null) {
                expand(contacts, mc, addrs, docids, seen);
            } else if (m.indexOf('@') > 0) {
                addAddress(addrs, m);
                String bare = bareAddress(m);
                // Every contact whose EMAIL matches the member's bare address is added, so several
                // docids can come from one member.
                for (int j = 0; j < contacts.size(); j++) {
                    Contact other = (Contact)contacts.get(j);
                    String[] emails = getEmails(other);
                    for (int k = 0; k < emails.length; k++) {
                        if (emails[k].equalsIgnoreCase(bare)) {
                            docids.add(other.getDocid());
                        }
                    }
                }
            }
        }
    }

    /**
     * Duplicates are judged by bare address, ignoring case, and the first form kept wins: after
     * "Bob <B@x>", a later "b@x" is not added. Each add scans the whole set.
     */
    private static void addAddress(Set addrs, String addr) {
        for (Iterator it = addrs.iterator(); it.hasNext();) {
            if (bareAddress((String)it.next()).equalsIgnoreCase(bareAddress(addr))) {
                return;
            }
        }
        addrs.add(addr);
    }

    private static Contact findAlias(List contacts, String alias) {
        if (alias == null) {
            return null;
        }
        String a = alias.trim();
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact)contacts.get(i);
            String[] nicks = getNicknames(c);
            for (int j = 0; j < nicks.length; j++) {
                if (nicks[j].trim().equalsIgnoreCase(a)) {
                    return c;
                }
            }
        }
        return null;
    }

    private static String[] getNicknames(Contact c) {
        List result = new ArrayList();
        if (c.containsField("NICKNAME")) {
            FieldValue[] fv = c.getContactField("NICKNAME").getFieldValues();
            for (int i = 0; i < fv.length; i++) {
                String[] vals = fv[i].getValues();
                for (int j = 0; vals != null && j < vals.length; j++) {
                    if (vals[j] != null && vals[j].trim().length() != 0) {
                        result.add(vals[j]);
                    }
                }
            }
        }
        return (String[])result.toArray(new String[result.size()]);
    }

    private static String[] getEmails(Contact c) {
        List result = new ArrayList();
        if (c.containsField("EMAIL")) {
            FieldValue[] fv = c.getContactField("EMAIL").getFieldValues();
            for (int i = 0; i < fv.length; i++) {
                String[] vals = fv[i].getValues();
                for (int j = 0; vals != null && j < vals.length; j++) {
                    if (vals[j] != null && vals[j].trim().length() != 0) {
                        result.add(vals[j].trim());
                    }
                }
            }
        }
        return (String[])result.toArray(new String[result.size()]);
    }

    /**
     * "Name <a@b>" gives a@b.
     */
    private static String bareAddress(String s) {
        // The last '<' and last '>' are used, so "a <b> <c>" gives c. Input with no '<' before a
        // '>' is only trimmed.
        int lt = s.lastIndexOf('<');
        int gt = s.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            s = s.substring(lt + 1, gt);
        }
        return s.trim();
    }

    private List loadContacts() {
        long[] docids;
        try {
            docids = mDS.getDocids(CONTACT_QUERY);
        } catch (InterruptedException e) {
            // An interrupted query surfaces as an unchecked TaskInterruptedException to every
            // caller.
            throw new TaskInterruptedException(0, e);
        }
        List result = new ArrayList(docids.length);
        for (int i = 0; i < docids.length; i++) {
            try {
                result.add(mDS.getContact(String.valueOf(docids[i])));
            } catch (MailClientException e) {
                // A contact that fails to load is only logged, so it is missing from every result
                // of this call.
                LOGGER.log(Level.WARNING, "Skipping contact " + docids[i], e);
            }
        }
        return result;
    }
}
