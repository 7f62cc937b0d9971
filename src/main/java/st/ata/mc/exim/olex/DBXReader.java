package st.ata.mc.exim.olex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.util.Text;
import st.ata.util.X;

public class DBXReader
{
	private static final Logger LOGGER = Logger.getLogger(DBXReader.class.getName());

	private static final int SIGNATURE_POINTER = 0;
	private static final int INDEX_POINTER = 0xe4;
	private static final int ITEM_COUNT = 0xc4;

	private static final int STRING_TYPE = 0;
	private static final int INT_TYPE = 1;
	private static final int DATE_TYPE = 2;
	private static final int BYTE_TYPE = 3;

	public static DBXInfo open(RandomAccessFile rf) throws IOException {
		int[] signature = new int[4];
		DBXInfo dbx = new DBXInfo();

		dbx.mFile = rf;

		fillBufferAt(rf, SIGNATURE_POINTER, signature, 0, 16);

		if (signature[0] == -32330289 && signature[1] == 1869938117 && signature[2] == 298967910 && signature[3] == -1073721702) {
			// email folder
			dbx.mType = 0;
		} else if (signature[0] == 910576970 && signature[1] == 65539) {
			// OE4 email file
			throw new RuntimeException("OE4 file format is not supported");
		} else if (signature[0] == -32330289 && signature[1] == 1869938118 && signature[2] == 298967910 && signature[3] == -1073721702) {
			// folder list
			dbx.mType = 2;
		} else
			throw new RuntimeException("The signature for file isn't known");

		try {
			DBXReader.getIndexes(rf, dbx);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to get index", e);
			dbx = null;
		}
		return dbx;
	}

	private static void fillBufferAt(RandomAccessFile rf, int fPos, int[] buf, int bPos, int size) throws IOException {
		if (fPos >= rf.length())
			throw new RuntimeException("Bad seek: File Length :" + rf.length() + " Seek pos :" + fPos);

		rf.seek(fPos);
		byte[] b = new byte[size];
		if (rf.read(b) != size)
			throw new RuntimeException("Unable to read " + size + " bytes.");

		for (int i = 0, j = 0; i < size; i += 4, ++j) {
			buf[bPos + j] = X.decodeInt(b, i);
		}
	}

	private static byte[] getBytes(RandomAccessFile rf, int size) throws IOException {
		if (size < 0 || size > rf.length() - rf.getFilePointer())
			throw new RuntimeException("Unable to read " + size + " bytes.");
		byte[] b = new byte[size];
		if (rf.read(b) != size)
			throw new RuntimeException("Unable to read " + size + " bytes.");
		return b;
	}

	private static void getIndex(RandomAccessFile rf, int pos, DBXInfo dbx) throws IOException {
		DBXTableIndex tindex = new DBXTableIndex();
		DBXIndex index = new DBXIndex();

		tindex.load(rf, pos);
		if (tindex.indexCount > 0) {
			getIndex(rf, tindex.anotherTablePtr, dbx);
		}
		LOGGER.info(tindex.toString());

		pos += tindex.sizeOf();

		for (int x = 1; x <= tindex.ptrCount; ++x) {
			index.load(rf, pos);
			if (dbx.mIndexCount <= 0) {
				throw new RuntimeException("Read too many indexes");
			}
			dbx.mIndexes[--dbx.mIndexCount] = index.indexptr;

			pos += index.sizeOf();

			if (index.indexCount > 0)
				getIndex(rf, index.anotherTablePtr, dbx);

		}
	}

	public static void getIndexes(RandomAccessFile rf, DBXInfo dbx) throws IOException {
		int indexptr, itemcount;

		try {
			int[] buf = new int[1];
			fillBufferAt(rf, INDEX_POINTER, buf, 0, 4);
			indexptr = buf[0];
		} catch (IOException e) {
			throw new IOException("Failed to read Index Pointer");
		}

		try {
			int[] buf = new int[1];
			fillBufferAt(rf, ITEM_COUNT, buf, 0, 4);
			itemcount = buf[0];
		} catch (IOException e) {
			throw new IOException("Failed to read itemcount");

		}

		if (itemcount < 0 || itemcount > rf.length() / 4) {
			throw new RuntimeException("Invalid item count " + itemcount + " for file length " + rf.length());
		}

		dbx.mIndexes = new int[itemcount];
		dbx.mIndexCount = itemcount;

		if (itemcount > 0)
			getIndex(rf, indexptr, dbx);

		if (dbx.mIndexCount != 0) {
			throw new RuntimeException("The indexcount specified that more indexes exist than have been read");
		}

		dbx.mIndexCount = itemcount;

	}

	public static Object getItem(RandomAccessFile rf, int pos, int type, int flags) throws IOException {
		int readtype = 0;
		EmailStruct email = null;
		FolderStruct folder = null;
		EmailHeader blockhdr = new EmailHeader();
		EmailPointer blockp = new EmailPointer();
		boolean body = ((flags & 1) != 0);
		Object ret;

		if (type == 0) {
			email = new EmailStruct();
			email.type = '\0';
			ret = email;
		} else {
			folder = new FolderStruct();
			folder.type = '\u0002';
			ret = folder;
		}

		try {
			blockhdr.load(rf, pos);
		} catch (IOException e) {
			throw new IOException("Failed to read header of email block at pos " + pos);
		}
		if (blockhdr.count * 4 > blockhdr.size) {
			throw new RuntimeException("Pointer count " + blockhdr.count + " exceeds block size " + blockhdr.size + " at pos " + pos);
		}
		Text buffer = new Text(getBytes(rf, blockhdr.size));
		Text bufptr = new Text(buffer);

		if (email != null)
			email.data_offset = -1;

		for (int x = 0; x < blockhdr.count; x++) {
			blockp.type = (short) (bufptr.buf[bufptr.start] & 0xff);

			byte[] temp = new byte[4];
			System.arraycopy(bufptr.buf, bufptr.start + 1, temp, 0, 3);
			temp[3] = 0;
			blockp.val = X.decodeInt(temp, 0);
			bufptr.start += 4;

			// sets the named public field of dest by reflection
			class Invoke {
				public Object dest;
				public String fldName;

				public void set(Object value) {
					try {
						dest.getClass().getField(fldName).set(dest, value);
					} catch (NoSuchFieldException e) {
					} catch (IllegalAccessException e) {
					}
				}
			};
			Invoke invoke = new Invoke();

			if (type == 0) {
				invoke.dest = email;
				switch (blockp.type) {
					case 7 :
						invoke.fldName = "messageid";
						readtype = STRING_TYPE;
						break;
					case 8 :
						invoke.fldName = "subject";
						readtype = STRING_TYPE;
						break;
					case 18 :
						invoke.fldName = "date";
						readtype = DATE_TYPE;
						break;
					case 20 :
						invoke.fldName = "recip_address";
						readtype = STRING_TYPE;
						break;
					case 14 :
						invoke.fldName = "sender_address";
						readtype = STRING_TYPE;
						break;
					case 13 :
						invoke.fldName = "sender_name";
						readtype = STRING_TYPE;
						break;
					case 19 :
						invoke.fldName = "recip_name";
						readtype = STRING_TYPE;
						break;
					case 1 :
						invoke.fldName = "flag";
						readtype = INT_TYPE;
						break;
					case 4 :
						invoke.fldName = "data_offset";
						readtype = INT_TYPE;
						break;
					case 12 :
						invoke.fldName = "fetched_server";
						readtype = STRING_TYPE;
						break;
					case 26 :
						invoke.fldName = "oe_account_name";
						readtype = STRING_TYPE;
						break;
					case 27 :
						invoke.fldName = "oe_account_num";
						readtype = STRING_TYPE;
						break;
					case 16 :
						invoke.fldName = "priority";
						readtype = INT_TYPE;
						break;
					case 5 :
						invoke.fldName = "psubject";
						readtype = STRING_TYPE;
						break;
					case 10 :
						invoke.fldName = "parent_message_ids";
						readtype = STRING_TYPE;
						break;
					case 128 :
						email.id = blockp.val;
						break;
					case 129 :
						email.flag = blockp.val;
						break;
					case 132 :
						email.data_offset = blockp.val;
						break;
					default :
						break;
				}
			} else
			{
				invoke.dest = folder;
				switch (blockp.type) {
					case 128 :
						folder.id = blockp.val;
						break;
					case 129 :
						folder.parentid = blockp.val;
						break;
					case 2 :
						invoke.fldName = "name";
						readtype = 0;
						break;
					case 3 :
						invoke.fldName = "fname";
						readtype = 0;
						break;
					default :
						break;
				}
			}

			if (invoke.fldName != null) {
				int bpos = blockp.val + blockhdr.count * 4;
				int max = blockhdr.size;
				byte[] b = buffer.buf;

				if (bpos < 0 || bpos > b.length) {
					throw new RuntimeException("Field offset " + bpos + " is outside data buffer of size " + b.length);
				}

				if (readtype == STRING_TYPE) {
					X.check(buffer.length() <= max, "Length of string being read" + buffer.length() + "from data buffer is greater than buffer size " + max);

					int i = 0;
					while (bpos + i < b.length && b[bpos + i] != 0)
						++i;

					invoke.set(new String(b, bpos, i));
				} else if (readtype == INT_TYPE) {
					invoke.set(new Integer(X.decodeInt(b, bpos)));
				} else if (readtype == DATE_TYPE) {
					invoke.set(new Long(X.decodeLong(b, bpos)));
				} else if (readtype == BYTE_TYPE) {
					invoke.set(new Integer(b[bpos] & 0xff));
				}
			}
		}

		if (type != 2 && body) {
			if (email.data_offset != -1) {
				email.associatedFile = rf;
			}
		}
		return ret;
	}

	public static int writeBody(RandomAccessFile rf, int ptr, OutputStream o) throws IOException {
		BlockHdrStruct hdr = new BlockHdrStruct();
		int sz = 0;

		while (ptr != 0) {
			hdr.load(rf, ptr);
			sz += hdr.blocksize;
			o.write(getBytes(rf, hdr.blocksize));
			ptr = hdr.nextaddress;
		}
		return sz;
	}

	public static Object item(DBXInfo dbx, int index, int flags) throws IOException {
		if (dbx == null || dbx.mFile == null) {
			throw new RuntimeException("File isn't open when a get requested");
		}
		if (index >= dbx.mIndexCount || index < 0) {
			throw new RuntimeException("Request for item greater than the highest or less than zero");
		}

		if (dbx.mType != 0 && dbx.mType != 2) {
			throw new RuntimeException("Request on a folder that has an unknown type\n");
		}

		Object ret = getItem(dbx.mFile, dbx.mIndexes[index], dbx.mType, flags);

		if (dbx.mType == 0) {
			((EmailStruct) ret).num = index;
		} else if (dbx.mType == 2) {
			((FolderStruct) ret).num = index;
		}

		return ret;
	}

	public static void main(String[] args) throws Exception {
		EmailStruct email;
		FolderStruct folder;
		Object item = null;
		RandomAccessFile rf = new RandomAccessFile("Inbox.dbx", "r");

		DBXInfo dbx = DBXReader.open(rf);

		for (int i = dbx.mIndexCount - 1; i >= 0; --i) {
			item = item(dbx, i, 1);
			if (item == null)
				continue;
			if (dbx.mType == 2) {
				folder = (FolderStruct) item;
				System.out.println(folder);
				continue;
			}
			if (dbx.mType == 0) {
				email = (EmailStruct) item;
				System.out.println(email);
				continue;
			}
		}
	}

	private static class EmailPointer
	{
		public short type;
		public int val;

		public String toString() {
			return "EmailPointer : type=[" + type + "], val=[" + val + "]";
		}
	}

	private static class BlockHdrStruct extends Reader
	{
		int self, nextaddressoffset, nextaddress;
		short blocksize;
		byte intcount, unknown1;

		public int sizeOf() {
			return 16;
		}

		public String toString() {
			return "BlockHdrStruct: self=[" + self + "], nxtaddroff=[" + nextaddressoffset + "], blocksize=[" + blocksize + "], intcount=[" + intcount + "], nextaddress=[" + nextaddress + "]";
		}

		public void read(byte[] buf) {
			int pos = 0;

			self = X.decodeInt(buf, pos);
			pos += 4;

			nextaddressoffset = X.decodeInt(buf, pos);
			pos += 4;

			blocksize = (short) X.decodeShort(buf, pos);
			pos += 2;

			intcount = buf[pos++];
			unknown1 = buf[pos++];

			nextaddress = X.decodeInt(buf, pos);
			pos += 4;

			X.check(pos == sizeOf());
		}
	}

	private static class EmailHeader extends Reader
	{
		public int self, size;
		public short u1, count, u2;

		public int sizeOf() {
			return 12;
		}

		public String toString() {
			return "EmailHeader: self=[" + self + "], size=[" + size + "], u1=[" + u1 + "], intcount=[" + count + "], u2=[" + u2 + "]";
		}

		public void read(byte[] buf) {
			int pos = 0;

			self = X.decodeInt(buf, pos);
			pos += 4;

			size = X.decodeInt(buf, pos);
			pos += 4;

			u1 = (short) X.decodeShort(buf, pos);
			pos += 2;

			count = (short) (buf[pos++] & 0xff);
			u2 = (short) (buf[pos++] & 0xff);

			X.check(pos == sizeOf());
		}
	}

	private static class DBXIndex extends Reader
	{
		public int indexptr, anotherTablePtr, indexCount;

		public int sizeOf() {
			return 12;
		}

		public String toString() {
			return "DBXIndex: indexptr=[" + indexptr + "], anotherTablePtr=[" + anotherTablePtr + "], indexCount=[" + indexCount + "]";
		}

		public void read(byte[] buf) {
			int pos = 0;

			indexptr = X.decodeInt(buf, pos);
			pos += 4;

			anotherTablePtr = X.decodeInt(buf, pos);
			pos += 4;

			indexCount = X.decodeInt(buf, pos);
			pos += 4;

			X.check(pos == sizeOf());
		}
	}

	private static class DBXTableIndex extends Reader
	{
		public int self, unknown1, anotherTablePtr;
		public int parent, indexCount;
		public byte unknown2, ptrCount, reserve3, reserve4;

		public int sizeOf() {
			return 24;
		}

		public String toString() {
			return "DBXTableIndex self=[" + self + "], anothertblptr=[" + anotherTablePtr + "], parent=[" + parent + "], indexCount=[" + indexCount + "]";
		}

		public void read(byte[] buf) {
			int pos = 0;

			self = X.decodeInt(buf, pos);
			pos += 4;

			unknown1 = X.decodeInt(buf, pos);
			pos += 4;

			anotherTablePtr = X.decodeInt(buf, pos);
			pos += 4;

			parent = X.decodeInt(buf, pos);
			pos += 4;

			unknown2 = buf[pos++];
			ptrCount = buf[pos++];
			reserve3 = buf[pos++];
			reserve4 = buf[pos++];

			indexCount = X.decodeInt(buf, pos);
			pos += 4;

			X.check(pos == sizeOf());
		}
	}
}
