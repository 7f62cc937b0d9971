/*
 * Exposes a Netscape 4.x LDIF address book as a datastore that yields only contacts. Message
 * folders, accounts and SMTP servers come back empty, and events iterate to nothing. The single
 * contact folder gets a CardIterator. It parses the whole file up front with
 * Netscape4xContactsParser, turns each record into a Contact, then serializes the contacts one at
 * a time into Items through the shared mISF stream factory. The file length, read at construction,
 * serves as the total card byte count, and close releases mISF after the superclass.
 */
package st.ata.mc.exim.ns;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

public class Netscape4xContactsDatastoreReader extends FilesystemDatastoreReader {
	private static final Logger LOGGER = Logger.getLogger(Netscape4xContactsDatastoreReader.class.getName());

	private final ISFactoryOutputStream mISF;
	private final String mLdifFile;

	public Netscape4xContactsDatastoreReader(String ldifFile, OpNotifier notifier) {
		super(notifier, LOGGER);
		mLdifFile = ldifFile;
		mISF      = new ISFactoryOutputStream();
		// File.length() yields 0 for a missing file, so the card byte total becomes zero instead
		// of the constructor failing.
		mTotalCardItemBytes = getTotalContactsSize();
	}

	private long getTotalContactsSize() {
		return new File(mLdifFile).length();
	}

	protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder mailFolder) {
		return new EmptyIterator();
	}
	protected void obtainMessageFolders() {
		mItemContainers = new NetscapeLikeMessageFolder[] {};
	}
	public String getDatastoreClient () {
		return "netscape4x";
	}
	protected void obtainAccounts() {
		mAccounts = new Account[] {};
	}
	protected void obtainSmtpServers() {
		mSmtpServers = new SmtpServer[] {};
	}
	public int getItemCount(boolean messages, boolean cards, boolean events) {
		return -1;
	}

	public void close() {
		super.close();

		// An IOException from closing the stream factory is ignored, so close never throws from
		// here.
		try {
			mISF.close();
		} catch (IOException ioe) {
		}
	}

	protected void obtainContactFolders() {
		int commontype = 0x00000008;
		// Exactly one contact folder is created, so every card item the iterator produces is filed
		// under this container.
		NetscapeLikeContactFolder n4xContact = new NetscapeLikeContactFolder(null, "contact", null, commontype);
		mContactItemContainers = new NetscapeLikeContactFolder[] {n4xContact};
	}
	protected ClosableIterator createCardIterator(NetscapeLikeContactFolder mailFolder) {
		return new CardIterator(mailFolder);
	}
	protected ClosableIterator createEventIterator() {
		return new EmptyIterator();
	}

	/**
	 * A prefetching iterator: mNextResult holds the next item to hand out, or null once the
	 * contacts are used up, so hasNext only checks that field.
	 */
	private class CardIterator implements ClosableIterator {
		private final ItemContainer mContactFolder;
		/**
		 * Maps each built Contact to its parsed record size as a decimal string; iteration follows
		 * HashMap order, not the order of the file.
		 */
		private HashMap mRecords;
		private Iterator mContactIterator;
		private Item    mNextResult;

		public CardIterator(ItemContainer cf) {
			mContactFolder = cf;
			mRecords = new HashMap();
			// Parses the entire file eagerly; if reading fails partway, the notifier is told and
			// the contacts already collected are still iterated.
			try {
				Netscape4xContactsParser mParser = new Netscape4xContactsParser(mLdifFile, "LDIF");
				Netscape4xContactsParser.Netscape4xRecord record;
				while ((record = mParser.next()) != null) {
					Contact contact = buildContact(record);
					int cardSize = record.size;
					mRecords.put(contact, String.valueOf(cardSize));
				}
			} catch (IOException e) {
				mNotifier.notifyMinorProblem(1, "netscape4xAddressBook/contact", "Cannot import netscape 4x address book ( "+mLdifFile+")");
			}
			mContactIterator = mRecords.keySet().iterator();
			// Loads the first item so that hasNext answers correctly before any call to next.
			internalNext();
		}

		/**
		 * Maps a parsed record onto vCard-style properties. A "Contact" record gets name, address,
		 * phones, note, title, organisation, email, web and nickname. A "List" record gets
		 * nickname with display name, notes and the member strings the LDIF parser built. Any
		 * other type returns the contact of an untouched builder.
		 */
		private Contact buildContact(Netscape4xContactsParser.Netscape4xRecord rec) {
			ContactBuilder builder = new ContactBuilder();

			if (rec.type.equals("Contact")) {
				builder.setVal("X-WPMAIL-CONTACTTYPE", null, null, new String[]{"CARD"});
				builder.setName( rec.LastName, rec.FirstName
						       , null, null, null);
				builder.setVal("FN" , new String[] {}, null, new String[] {rec.DisplayName});
				builder.setAddress(new String[] {"PREF", "QUOTED-PRINTABLE", "HOME"}, null, null
						  , ContactBuilder.normalize(rec.Address)
						  , rec.City
						  , rec.State
						  , rec.Zip
						  , rec.Country
						  );
				builder.setVal    ("TEL",       new String[] {"WORK"}, null, new String[] {rec.WorkPhone});
				builder.setVal    ("TEL",       new String[] {"HOME"}, null, new String[] {rec.HomePhone});
				builder.setVal    ("TEL",       new String[] {"FAX"},  null, new String[] {rec.Fax});
				builder.setVal    ("TEL",       new String[] {"PAGER"}, null, new String[] {rec.Pager});
				builder.setVal    ("TEL",       new String[] {"CELL"}, null, new String[] {rec.Cell});
				builder.setVal    ("NOTE", new String [] {"QUOTED-PRINTABLE"}, null, new String[] {ContactBuilder.normalize(rec.Notes)});
				builder.setVal    ("TITLE",     new String[] {}, null, new String[] {rec.Title});
				String company    = rec.Organisation;
				// A missing organisation becomes an empty company, so ORG always has a first
				// value; the department slot is always null.
				company = company == null ? "" : company;
				String dept       = null;
				builder.setVal    ("ORG",       new String[] {}, null, new String[] {company, dept});
				builder.setVal    ("EMAIL",     new String[] {"PREF"}, null, new String[] {rec.Email});
				builder.setVal    ("X-WPMAIL-WEB",        new String[] {}, null, new String[] {rec.HomeUrl});
				builder.setVal    ("NICKNAME",  new String[] {}, null, new String[] {rec.Nickname});
			} else if (rec.type.equals("List")) {
				builder.setVal("X-WPMAIL-CONTACTTYPE", null, null, new String[] {"LIST"});
				builder.setVal("NICKNAME", null, null, new String[] {rec.Nickname, rec.DisplayName});
				builder.setVal("NOTE", new String[] {}, null, new String[] {rec.Notes});
				builder.setVal("X-WPMAIL-DL", null, null, (String[])rec.distList);
			}
			return builder.getContact();
		}

		public boolean hasNext() {
			return mNextResult != null;
		}
		public Object next () {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			Object result = mNextResult;
			internalNext();
			return result;
		}
		/**
		 * Serializes contacts until one succeeds. Each is written through mISF, and done() hands
		 * back its stream and byte count. A write failure is reported and the loop moves on to the
		 * next contact. The reportable size is the parsed record size when it parses as an int,
		 * otherwise the serialized size; for example, a record size of "412" wins over 530 written
		 * bytes.
		 */
		private void internalNext() {
			while (mContactIterator.hasNext()) {
				Contact contact = (Contact) mContactIterator.next();
				try {
					SaveContactImporter.writeDoc(mISF, contact);
					ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
					String cardSize = (String)mRecords.get(contact);
					int reporatbleSize = data.size;
					try {
						reporatbleSize = Integer.parseInt(cardSize);
					} catch (NumberFormatException nfe) {
						LOGGER.log(Level.WARNING, "Wrong reportable size", nfe);
					}
					mNextResult = new Item("contact", data.in, data.size
							, new ItemContainer[]{mContactFolder}
							, new String[]{}, new String[]{}, reporatbleSize);
					return;
				} catch (IOException e) {
					mNotifier.notifyMinorProblem(1, "netscape4xAddressBook/contact", "Netscape4x importer cannot write contact");
				}
			}
			// Reached only when no contact is left, which makes hasNext false from here on.
			mNextResult = null;
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
		public void close() {
			//do nothing
		}
	}

}
