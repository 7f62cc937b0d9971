/*
 * Keeps a contact as a VCard and ties it to a DocumentStore through a document id. A contact can
 * be parsed from a stream, created empty or wrapped around an existing card. Field access hands
 * out ContactField views that write through to that card. save() stores the contact in the
 * document store with its address-book tag and keeps the returned id, while save(String) and
 * saveAsVCF write the card as vCard text; alias and list-member checks are passed to the store.
 */
package st.ata.mc.contact;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.vcf.VCFParser;
import st.ata.mc.exim.vcf.VCard;
import st.ata.mc.exim.vcf.VCardProperty;
import st.ata.util.AList;
import st.ata.util.FileUtil;
import st.ata.util.HashtableAList;

/**
 * Contact implementation class for Contact interface.
 */
public class ContactImpl implements Contact {
    private static final Logger LOGGER = Logger.getLogger(ContactImpl.class
            .getName());

    private static final String[] INDEXABLE_HEADERS = {
            "X-WPMAIL-CONTACTTYPE", "N", "EMAIL", "TEL", "ORG", "ADR",
            "NICKNAME", "TITLE" };

    /**
     * Null until the contact has been stored or loaded with an id; clone resets it.
     */
    private String mDocid;
    private VCard mVcard;
    private DocumentStore mDS;

    public ContactImpl(VCard card) {
        mVcard = card;
    }

    public ContactImpl() {
        mVcard = new VCard();
    }

    /**
     * Reads only the first vCard in the stream. An empty or unparseable stream gives
     * MailClientException and an IOException becomes FileReadException. The parser is closed in
     * every case, and a close failure is only logged.
     */
    public ContactImpl(DocumentStore ds, String docid, InputStream is) {
        VCFParser parser = new VCFParser();
        try {
            parser.reset(is);
            mVcard = parser.getNext();
            if (mVcard == null) {
                throw new MailClientException(1, "Not a valid vcf.");
            }
        } catch (IOException e) {
            throw new FileReadException(0, e);
        } finally {
            try {
                parser.close();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to close contact parser", e);
            }
        }
        mDocid = docid;
        mDS = ds;
    }

    public ContactImpl(DocumentStore ds) {
        mDS = ds;
        mVcard = new VCard();
    }

    /**
     * 
     * @return string that identifies the document
     */
    public String save() {
        AList alist = new HashtableAList();
        alist.putString("doctype", "contact");
        alist.putObject("contact", this);
        // A contact without a docid is new, so it starts with no tags; one with a docid reuses its
        // stored tags. Needs mDS, which only the constructors taking a DocumentStore set.
        String[] tags = mDocid != null ? mDS.getTags(mDocid) : new String[0];
        if (mDocid != null) {
            alist.putString("docid", mDocid);
        }
        String abook = getAddressBook();
        if (abook != null && abook.length() > 0) {
            String abooktag = "$A_" + abook;
            boolean found = false;
            // The first "$A_" tag is overwritten so the contact carries one address-book tag. For
            // example, tags {"work", "$A_old"} with address book "home" become {"work",
            // "$A_home"}, and {"work"} becomes {"work", "$A_home"}.
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] != null && tags[i].startsWith("$A_")) {
                    tags[i] = abooktag;
                    found = true;
                    break;
                }
            }
            if (!found) {
                String[] newTags = new String[tags.length + 1];
                System.arraycopy(tags, 0, newTags, 0, tags.length);
                newTags[tags.length] = abooktag;
                tags = newTags;
            }
        }
        // The id returned by the store is kept, so a later save updates the same document.
        return (mDocid = mDS.saveDoc(alist, tags));
    }

    /**
     * saves contact to file in vcf format
     */
    public void save(String filename) throws MailClientException {
        FileOutputStream fos = null;
        try {
            fos = FileUtil.createFileOutputStream(new File(filename));
            saveAsVCF(fos, false);
        } catch (FileNotFoundException e) {
            throw new FileOpenException(1, e,
                    "Failed to open contact file: " + filename);
        } catch (IOException e) {
            throw new FileWriteException(1, e,
                    "Failed to write contact file: " + filename);
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                throw new FileCloseException(1, e,
                        "Failed to close contact file: " + filename);
            }
        }

    }

    /**
     * write contact as vcard to the given stream
     */
    public void saveAsVCF(OutputStream out, boolean writeConfidential)
            throws IOException {
        if (mVcard != null) {
            mVcard.save(out, writeConfidential);
        }
    }

    public ContactField getContactField(String fieldname) {
        // Each call builds a new ContactField over the card's current properties of that name. An
        // absent name gives an empty field whose add calls still write into the card.
        VCardProperty[] props = mVcard.getProperty(fieldname);
        if (props != null) {
            return new ContactField(fieldname, mVcard, props);
        } else {
            return new ContactField(fieldname, mVcard);
        }
    }

    public boolean containsField(String fieldname) {
        return mVcard.containsProperty(fieldname);
    }

    public String[] getAllContactFields() {
        Map m = mVcard.getProperties();
        Iterator it = m.keySet().iterator();
        String[] props = new String[m.size()];
        int i = 0;
        while (it.hasNext()) {
            props[i++] = (String) it.next();
        }
        return props;
    }

    public String[] getAllIndexableHeaders() {
        return INDEXABLE_HEADERS;
    }

    public String getDocid() {
        return mDocid;
    }

    public boolean isAliasAssigned(String alias) {
        return mDS.isAliasAssigned(alias);
    }

    public boolean isValidListMember(String listName, String memberName) {
        return mDS.isValidListMember(listName, memberName);
    }

    public String getType() {
        ContactField cf = getContactField("X-WPMAIL-CONTACTTYPE");
        FieldValue[] fv = cf.getFieldValues();
        // Returns "" when the card has no contact-type property; ContactUtil.getType treats that
        // case as a card.
        return fv.length > 0 ? fv[0].getValue() : "";
    }

    public void setAddressBook(String abook) {
        mVcard.setXWPMailAddressBook(abook);
    }

    public String getAddressBook() {
        return mVcard.getXWPMailAddressBook();
    }

    public Object clone() {
        try {
            ContactImpl result = (ContactImpl) super.clone();
            // The card is cloned so that edits to the copy do not reach the original's card. The
            // docid is dropped so saving the copy does not pass the original's id to the store;
            // the document store reference stays shared.
            result.mVcard = (VCard) mVcard.clone();
            result.mDocid = null;
            return result;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

}
