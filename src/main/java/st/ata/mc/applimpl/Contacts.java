/*
 * Serializes a Contact through SaveContactImporter into bytes and stores them as a new "contact"
 * document or as a replacement for an existing one, then sets its tags. Both methods return the
 * resulting doc id, or 0 when the repository returns no document; updateContact also returns 0
 * when the old id is unknown.
 */
package st.ata.mc.applimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import st.ata.mc.contact.Contact;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.UnknownDocumentException;

class Contacts
{
    public static long updateContact(Repository rep, Contact c, long olddocid, String[] newTags) 
    {
        try {
	    byte[] ba = getByteArray(c);
	    ByteArrayInputStream in = new ByteArrayInputStream(ba);

	    DocPlusPlus dpp = rep.updateDocument(in, ba.length, olddocid);
	    // The old id is tagged "extinct" even when updateDocument returns null.
	    rep.addTags(olddocid, new String[] { "extinct" });

	    if(dpp != null) {
		dpp.removeTags(new String[] { "*" });
		dpp.addTags(newTags);
	    }  
	
	    return (dpp != null) ? (dpp.getDocid()) : (0);
        } catch (UnknownDocumentException e) {
            return 0;

        }
	
    }

    static long insertContact(Repository rep, Contact c, String[] tags) 
    {
	byte[] ba = getByteArray(c);
	ByteArrayInputStream in = new ByteArrayInputStream(ba);
	DocPlusPlus dpp = rep.newDocument(in, "contact", "default", ba.length, "vcf", "", Long.MIN_VALUE);
	if(dpp != null) {
	    // Clears whatever tags the new document was created with, so it ends up with exactly the
	    // given tags.
	    dpp.removeTags(dpp.getTags());
	    dpp.addTags(tags);
	    return dpp.getDocid();
	}
	return 0;
    }


    private static byte[] getByteArray(Contact c) 
    {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	SaveContactImporter.writeDoc(out, c);
	byte[] ba = out.toByteArray();
	return ba;
    }
}
