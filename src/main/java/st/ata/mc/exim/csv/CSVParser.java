package st.ata.mc.exim.csv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import st.ata.mc.contact.Contact;
import st.ata.util.AList;

/**
 * Splits a CSV file into rows of strings with a small state machine and turns each row into a
 * Contact ahead of time. One contact is always preloaded, so hasMore can answer without reading.
 * The buffer, its positions and the preloaded contact belong to each instance.
 */
public class CSVParser 
{
    private InputStream mIn;
    private int mSkippedLine;
    private byte[] mBuffer = new byte[1024];
    private int mPos = 0;
    private int mLast = 0;
    private int mLineNumber = 0;
    private Contact mContact = null;
    private int mContactSize = 0;
    private int mPrevContactSize = 0;
    private final CSVMap mCSVMap;
    
    public CSVParser(AList rList, AList bList)
    {
        mCSVMap = new CSVMap(rList, bList);
    }
    
    /**
     * Opens the file, builds the maps and preloads the first contact. The first skip line endings
     * are thrown away, so skip 1 drops a header row.
     */
    protected void reset(String filepath, int skip) throws IOException
    {
        mIn = new FileInputStream(filepath);
        mLineNumber = 0;
        mSkippedLine = skip;
        mCSVMap.createImportMap();
        mContact = constructNextContact();
    }
    
    private Contact constructNextContact() throws IOException
    {
        ArrayList list = parse();
        return mCSVMap.createContactObject(list);
    }
    
    protected int getReportableContactSize()
    {
        // Byte count measured when the contact just returned was read, not the one being preloaded
        // now.
        return mPrevContactSize;
    }
    
    private final int STATE_START      = 1;
    private final int STATE_QUOT_START = 2;
    private final int STATE_QUOT_CLOSE = 3;
    private final int STATE_COMMA      = 4;
    private final int STATE_CR         = 5;
    private final int STATE_CR_QUOT    = 6;
    private final int STATE_SPACE      = 7;
    private final int STATE_ERROR      = 8;
    
    /**
     * Returns one row per call, ending at a line feed outside quotes. A carriage return only
     * changes state, so CRLF and a bare LF both end a row. At end of file a row with no line
     * ending is returned with all its fields, and null is returned when nothing is left.
     */
    protected ArrayList parse() throws IOException
    {
        StringBuffer buf = new StringBuffer();
        ArrayList list = new ArrayList();
        int b = -1;
        int state = -1;
        state = STATE_START;

        while((b = read()) != -1)
        {
            switch(b)
            {
                case ',':
                    if(state == STATE_QUOT_CLOSE || state == STATE_START)
                    {
                        // properly closed or this is empty string.. with comma..
                        putToList(list, state, buf);
                        mContactSize++;
                        state = STATE_START;
                        break;
                    }
                    buf.append((char)b);
                    break;
                case '"':
                    if(state == STATE_ERROR)
                    {
                        state = STATE_ERROR;
                        buf.append((char)b);
                    }
                    else if(state == STATE_QUOT_START)
                    {
                        // Double quote is valid..close this.
                        state = STATE_QUOT_CLOSE;
                        // certainly appending..because next double quote also will
                        // check validity of this state.
                        buf.append((char)b);
                    }
                    else
                    {
                        // The opening quote is kept in the buffer; putToList removes it after
                        // trimming.
                        if(state == STATE_START)
                        {
                            /* Single quote located at beginning..
                            * Just append this quote and mark close. if something comes
                            * after this double quote except comma and space, invalid
                            * expression or ignore this expression.*/
                            buf.append((char)b);
                        }
                        state = STATE_QUOT_START;
                    }
                    break;
                case ('\n'):
                /*
                A new line outside of quotes ends the record, also when it does not
                follow a 'CR' character ('\r'). Inside quotes it is part of the value.
                */
                    if(state == STATE_START || state == STATE_ERROR)
                    {
                        /*
                        Either start-state, or we discarded this preloaded contact because
                        this is bad  contact.
                        */
                        state = STATE_CR;
                    }
                    else if(state == STATE_QUOT_CLOSE)
                    {
                         // we are closed-quote state. let store this for construction
                        state = STATE_CR_QUOT;
                    }
                    if(state == STATE_CR || state == STATE_CR_QUOT)
                    {
                        // Line endings inside quotes are appended instead of counted, so a quoted
                        // multi-line value does not shift the skip count.
                        mLineNumber++;
                        // past the skipped lines
                        if(mSkippedLine < mLineNumber)
                        {
                            putToList(list, state, buf);
                            mContactSize++;
                            return list;
                        }
                        else 
                        {
                            // This is skipped line, so discard it
                            mContactSize += buf.length();
                            buf = buf.delete(0, buf.length());
                            // Now our list must not have content by default, other than that delivered
                            // to this method pre-condition as list.  resetState to start...
                            list.clear();
                            state = STATE_START;
                        }
                    }
                    else
                    {
                        buf.append((char)b);
                    }
                    break;
                case '\r':
                    // Situation identical to above. we may combine these two states to single
                    // state.
                    if(state == STATE_START || state == STATE_ERROR)
                    {
                        state = STATE_CR;
                        mContactSize++;
                    }
                    else if(state == STATE_QUOT_CLOSE)
                    {
                        state = STATE_CR_QUOT;
                        mContactSize++;
                    }
                    else
                    {
                        buf.append((char)b);
                    }
                    break;
                default:
                    // a space after a closing quote is legal
                    if(state == STATE_QUOT_CLOSE && b != ' ')
                    {
                        state = STATE_ERROR;
                    }
                    buf.append((char)b);
            }
        }
        if((list.size() > 0 || buf.length() > 0) && mSkippedLine <= mLineNumber)
        {
            putToList(list, state, buf);
        }
        return (list.size() == 0) ? null : list;
    }
    
    private final void putToList(ArrayList list, int state, StringBuffer buf)
    {
        String str = null;
        // Unquoted fields keep their exact text, including spaces. Only quoted fields are trimmed
        // and have one leading and one trailing quote removed; doubled quotes inside are left as
        // they are.
        if( state != STATE_QUOT_CLOSE && state != STATE_CR_QUOT )
        {
            str = buf.toString();
        }
        else
        {
            str = buf.toString().trim();
            int start = 0;
            int end   = str.length();
            // remove start and end quotes
            if(str.charAt(0) == '"')
            {
                start++;
            }
            if(end > 0 && str.charAt(str.length()-1) == '"')
            {
                end--;
            }
            str = str.substring(start, end);
        }
        list.add(str);
        mContactSize += buf.length();
        buf = buf.delete(0, buf.length());
    }
    
    private final int read() throws IOException
    {
        // The byte is masked to 0 to 255 so that -1 means only end of file.
        if(mPos < mLast)
        {
            return mBuffer[mPos++] & 0xFF;
        }
        mPos = 0;
        fillBuffer();
        return (mPos < mLast) 
                    ? mBuffer[mPos++] & 0xFF 
                    : -1;
    }
    
    private void fillBuffer() throws IOException 
    {
        // Reads at most what available() reports and what fits from mPos onward, which is always 0
        // here. When available() reports 0, the read returns nothing, which is handled the same as
        // end of file.
        int avl = mIn.available();
        // never read past the end of the buffer
        avl = ( avl > (mBuffer.length - mPos) )
                    ? mBuffer.length - mPos
                    : avl;
        int n = mIn.read(mBuffer, mPos, avl);
        if (n <= 0) 
        {
            mLast = mPos;
        } 
        else 
        {
            mLast = mPos + n;
        }
    }
    
    protected boolean hasMore() 
    {
        return (mContact != null); 
    }

    protected Contact getNextContact() throws IOException 
    {
        if(!hasMore()) 
        {
            throw new NoSuchElementException();
        }
        Contact result = mContact;
        // The size is taken before preloading the next contact, so it covers the bytes read up to
        // the contact being returned.
        mPrevContactSize = mContactSize;
        mContact = constructNextContact(); 
        return result;
    }
    
    protected void close() 
    {
        if(mIn != null) 
        {
            try 
            {
                mIn.close();
            }
            catch(IOException ioe)
            {
            }
        }
    }
}
