/*
 * Holds one MIME part's name, size and part number, and packs arrays of them into a compact byte
 * form. The static sizeof sets a byte budget over at most 25 entries, encode writes entries until
 * that budget would be passed, and decode reads them back. encode writes a format byte and a
 * 4-byte length, then each entry as size, part number and name-length varints followed by the name
 * bytes. decode begins at the length field, so the caller must already have read the format byte.
 */
package st.ata.mc.summarymgr;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import st.ata.mc.doc.DocAttachment;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.VariableIntEncoder;
import st.ata.util.X;

/**
 * Represents a part of a MIME encoded
 * document. It can be used to reflect a part instead
 * of a DocAttachment, keeping only the name, size and
 * part number so that the summary stays compact.
 */
public class SummaryInfo {
    private static final Logger LOGGER = Logger.getLogger(SummaryInfo.class.getName());

    private static final String NAME = "Name";
    private static final String SIZE = "Size";
    private static final String PART_NUMBER = "Part-Number";

    private static int MAX_ATTACHMENT_INFO_SIZE = 1024;
    private static int MAX_ATTACHMENTS_IN_SUMMARY = 25;
    
    public String mName;
    public int mSize;
    public int mPartNo;

    /**
     * Adds worst-case entry sizes, stopping at an entry that alone exceeds 1024 or once the total
     * has passed 1024. The total can pass 1024 by one entry: sizes 40, 600 and 500 give 40, then
     * 640, then 1140.
     */
    public static int sizeof(SummaryInfo[] info){
        if (info == null) return 0;
        int size = 0;
        int numAttachments = Math.min(info.length, MAX_ATTACHMENTS_IN_SUMMARY); 
        for (int i = 0; i < numAttachments && size <= MAX_ATTACHMENT_INFO_SIZE; i++) {
            if (info[i].sizeof() > MAX_ATTACHMENT_INFO_SIZE) {
                break;
            }
            size += info[i].sizeof();
        }
        return size;
    }
    
    public static int encode(byte[] mBuffer, int pos, SummaryInfo[] info) {
        mBuffer[pos++] = 3; //format byte
        int tLen = 0;
        int tLenPos = pos; //Total length.
        pos += 4; // space
        int numAttachments = Math.min(info.length, MAX_ATTACHMENTS_IN_SUMMARY);
        int maxSize = sizeof(info); 
        int oldpos = pos;
        for (int i = 0; i < numAttachments; i++) {
            int summaryInfoLen = info[i].sizeof();
            // The check compares real bytes written so far with worst-case sizes, so every entry
            // counted by sizeof still fits.
            if (pos - oldpos  + summaryInfoLen >  maxSize) {
                numAttachments = i;
                LOGGER.warning("attachments truncated summary info " + numAttachments + " out of " + info.length + " is kept");
                break;
            }
            int sPos = pos; 
            pos = VariableIntEncoder.encode(mBuffer, pos, info[i].mSize);
            pos = VariableIntEncoder.encode(mBuffer, pos, info[i].mPartNo);
            // Uses the platform default charset, like sizeof and decode, so both sides must run
            // with the same default.
            byte[] aBytes = info[i].mName.getBytes();
            pos = VariableIntEncoder.encode(mBuffer, pos, aBytes.length);
            System.arraycopy(aBytes, 0, mBuffer, pos, aBytes.length);
            pos += aBytes.length;
    
            assert pos - sPos <= summaryInfoLen  : "pos:" + pos + " sPos:" + sPos + " len:" + summaryInfoLen;
            tLen += pos - sPos; 
        }
        // Counts only the entry bytes, not the format byte or this 4-byte field.
        X.encodeInt(mBuffer, tLenPos, tLen);
        return pos;
    }

    public static SummaryInfo[] decode(Text txt) {
        //Total length.
        int tLen = X.decodeInt(txt.buf, txt.start); 
        txt.start += 4;
        int end = txt.start + tLen;
        List ret = new ArrayList();
        // Stops only when start lands exactly on the end given by the stored length.
        while (txt.start != end) { 
            SummaryInfo info = new SummaryInfo();
            info.mSize = VariableIntEncoder.decode(txt);
            info.mPartNo = VariableIntEncoder.decode(txt);
            int sLen = VariableIntEncoder.decode(txt);
            info.mName = new String(txt.buf, txt.start, sLen);
            txt.start += sLen;
            ret.add(info); 
        }
        return (SummaryInfo[])ret.toArray(new SummaryInfo[ret.size()]);
    }

    SummaryInfo() {
    }
    
    public SummaryInfo(DocAttachment.PartInfo partInfo){
        mName = partInfo.mName;
        mSize = partInfo.mSize;
        mPartNo = partInfo.mPartNo;
    }

    /**
     * Allows up to 5 bytes for each of the three varints (size, part number, name length) plus the
     * name bytes.
     */
    public int sizeof(){
       return 5 + mName.getBytes().length + 5 + 5;
    }

    public AList getAsAList(){
        AList result = new HashtableAList();
        result.putString(NAME, mName);
        result.putInt(SIZE, mSize);
        result.putInt(PART_NUMBER, mPartNo);
        return result;
    }

    public String toString(){
        return ("[" + mName + ":" + mSize + ":" + mPartNo + "]");
    }
    
}
