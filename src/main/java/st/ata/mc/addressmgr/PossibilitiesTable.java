package st.ata.mc.addressmgr;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.addr.EmailAddressTokenizer;
import st.ata.util.Text;
import st.ata.util.X;

public class PossibilitiesTable
{
    /**
     * The parser and tokenizer are shared by all instances and are reset on every use, so they
     * hold state between calls.
     */
    private static EmailAddressParser parser = new EmailAddressParser();
    private static EmailAddressTokenizer toker = new EmailAddressTokenizer();


    private static boolean isAddrStartingWithPrefix(String addr, String prefix) 
    {
        EmailAddress a = null;
        try {
            parser.reset(addr);
            a = parser.getNext();
        } catch (Exception e) {
            throw X.toRTE(e);
        }

        boolean found = false;
        toker.reset(a);
        String t;

        // The loop keeps going after a match and returns true if any token starts with the prefix.
        while ((t = toker.getNext()) != null) {
            if (t.startsWith(prefix)) {
                found = true;
            }
        }

        return found;
    }


    public PossibilitiesTable()
    {
        mRoot = new Node(new Text(""));
    }


    public synchronized void addWord(String t, CanonicalAddressEntry e)
    {
        Node n = mRoot;
        n = n.lookupOrAdd(getText(t));
        n.add(e);
    }


    private static Text getText(String s)
    {
        Text t;
        try {
            t = new Text(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ue) {
            t = new Text();
        }

        return t;
    }


    public synchronized String[] guessAddresses(String query)
    {
        Node n = mRoot;

        Text q = getText(query);
        // Only the query is lowercased here. Words are stored with the case that addWord received.
        q.toLower();
        n = (q.end == q.start) ? null : n.lookup(q);

        // Every entry stored at or below the matched node is a candidate. gatherAddresses then
        // filters them against the query.
        return (n == null) ? new String[0] : n.gatherAddresses(query);
    }


    public void printRoot()
    {
        System.out.println(mRoot.toString());
    }

    public synchronized void deleteWord(String t, CanonicalAddressEntry c)
    {
        Node n = mRoot;
        n = n.lookup(getText(t));
        if (n != null) {
            n.mAddresses.remove(c);
        }
    }


    private Node mRoot;


    private static class AddressPriorityComparator implements Comparator {
        public int compare(Object o1, Object o2)
        {
            CanonicalAddressEntry e1 = (CanonicalAddressEntry) o1;
            CanonicalAddressEntry e2 = (CanonicalAddressEntry) o2;
            // Newer dates sort first. Equal dates fall back to address order so the result is
            // stable.
            long diff = e2.date - e1.date;

            return diff == 0 ? e1.address.toString().compareTo(e2.address.toString()) : (diff < 0) ? -1 : 1;
        }
    }


    private static class CompareResult
    {
        public int pos = 0; // number of matching characters of the last compare ... starts at 0
        public int longer = 0; // length difference of the last compare, 0 if equal or not reached

        public String toString() {
            return (new StringBuffer()).append(pos).append(" : ").append(longer).toString();
        }
    }   // end class CompareResult


    private static class Node
    {
        /**
         * Starts with 8 slots when the debug property is set and 2 otherwise. The arrays double
         * when they fill.
         */
        private static final int INITIAL_SIZE =
            (System.getProperty("st.ata.mc.addressmgr.debug") == null)
            ? 2 : 8;


        public Node(Text prefix)
        {
            mPrefix = prefix.toString().toLowerCase();
            mChildWord = new Text[INITIAL_SIZE];
            mChildren = new Node[INITIAL_SIZE];
            mChildCount = 0;
            mAddresses = new ArrayList();
        }


        public void addNode(Text t, Node n)
        {
            mChildWord[mChildCount] = new Text(t, true);
            mChildren[mChildCount] = n;
            ++mChildCount;
        }


        public String toString()
        {
            String sBuf = "";

            sBuf += addTab() + mAddresses.size() + " : \n";
            for (int i = 0; i < mAddresses.size(); ++i) {
                sBuf += addTab() + ((CanonicalAddressEntry)mAddresses.get(i)).toString() + "\n";
            }

            for (int i = 0; i < mChildCount; ++i) {
                sBuf += addTab() + i + ") : " + mChildWord[i].toString() + "* : \n";
	        ++tabVal;
                sBuf += mChildren[i].toString();
                --tabVal;
            }

            return sBuf;
        }


        private String addTab()
        {
            String s = "";
            for (int tab = 0; tab < tabVal; ++tab) {
                s += "  ";
            }

            return s;
        }


        public void add(CanonicalAddressEntry e)
        {
            mAddresses.add(e);
        }


        public Node lookup(Text b)
        {
            // try to find the first character of it
            int i = binarySearch(mChildWord, mChildCount, b.buf[b.start]);

            if (i >= 0)
            {
                // first char matches

                // child_i is the answer if
                // (a) the input is the same as the one in child_i, or
                // (b) the input is a prefix of child_i
                CompareResult cmpRes = new CompareResult();
                int cmpVal = complexCompareText(b, mChildWord[i], cmpRes);

                if (cmpVal == 0) return mChildren[i];	// (a)

                // A negative longer means the input ran out inside the child word, so every word
                // under that child starts with the input.
                if (cmpRes.longer < 0) return mChildren[i];	// (b)

                if (cmpRes.longer > 0)	// input is longer, continue in the child
                {
                    Text newOne = new Text(b);
                    // Skip the bytes already matched by this child's word before searching its
                    // children.
                    newOne.start += cmpRes.pos;

                    return mChildren[i].lookup(newOne);
                }
            }

            // not found
            return null;
        }

        
        public Node lookupOrAdd(Text b)
        {
            //
            // try to find the first character of it
            //
            int i = binarySearch(mChildWord, mChildCount, b.buf[b.start]);

            if (i < 0) 	// first char doesn't exist, insert it
            {
                // Decodes the insertion point from binarySearch, where -1 means slot 0 and -3
                // means slot 2.
                i = -i - 1;

                // do the actual insertion..
		
                // resize mChildren and mChildWord if needed
                if (mChildCount == mChildWord.length) {
                    Text[] nb = new Text[mChildCount * 2];
                    Node[] nn = new Node[mChildCount * 2];

			
                    // copy over
                    System.arraycopy(mChildWord, 0, nb, 0, i);
                    System.arraycopy(mChildren, 0, nn, 0, i);

                    System.arraycopy(mChildWord, i, nb, i+1, mChildCount - i);
                    System.arraycopy(mChildren, i, nn, i+1, mChildCount - i);

                    mChildren = nn;
                    mChildWord = nb;
                } else if (i < mChildCount) {	// not at the end of the existing array
                    // shift mChildren and mChildWord, to make room
                    System.arraycopy(mChildWord, i, mChildWord, i+1, mChildCount - i);
                    System.arraycopy(mChildren, i, mChildren, i+1, mChildCount - i);
                }

                ++mChildCount;

                mChildWord[i] = new Text(b, true);
                mChildren[i] = new Node(b);
            } else {	// first character already existing
                // the input equals the child word, extends it, differs from it
                // after a common prefix, or is a prefix of it

                CompareResult cmpRes = new CompareResult();
                // For example, input "abx" against child "abcd" gives pos 2 and a negative cmpVal
                // with longer 0, so the child is split after "ab".
                int cmpVal = complexCompareText(b, mChildWord[i], cmpRes);

                if (cmpVal == 0) return mChildren[i];
	      
                if (cmpRes.longer >= 0) {
                    // input extends the child word: continue in the child
                    if (cmpRes.longer > 0) {
                        // Only the unmatched tail of the input goes down into the child, so the
                        // child's key is never repeated.
                        Text newOne = new Text(b.buf, b.start + cmpRes.pos, b.end);
                        return mChildren[i].lookupOrAdd(newOne);
                    } else {
                        // split the child word at the first difference

                        // new prefix, old suffix
                        Text newOne = new Text(mChildWord[i], true);
                        newOne.start += cmpRes.pos;

                        // new prefix, new suffix
                        Text newTwo = new Text(b, true);
                        newTwo.start += cmpRes.pos;

                        Node temp = mChildren[i];
                        temp.mPrefix = newOne.toString().toLowerCase();
		  
                        // Cut the existing child word back to the shared prefix, which becomes the
                        // key of a new middle node.
                        mChildWord[i].end = mChildWord[i].start + cmpRes.pos;
		  
                        mChildren[i] = new Node(mChildWord[i]);
                        Node retNode = new Node(newTwo);

                        // these two calls must be in order
                        if (cmpVal > 0) {
                            mChildren[i].addNode(newOne, temp);
                            mChildren[i].addNode(newTwo, retNode);
                        } else {
                            mChildren[i].addNode(newTwo, retNode);
                            mChildren[i].addNode(newOne, temp);
                        }		
		
                        return retNode;
                    }
                } else {
                    // new prefix, old suffix
                    Text newOne = new Text(mChildWord[i].buf, mChildWord[i].start + cmpRes.pos, mChildWord[i].end);
                    // shorten the child word to the input
                    mChildWord[i].end += cmpRes.longer;

                    Node temp = mChildren[i];
                    temp.mPrefix = newOne.toString().toLowerCase();

                    // make up the child
                    mChildren[i] = new Node(mChildWord[i]);

                    // The old node now hangs under the shortened word with the rest of its old
                    // word, and the new middle node is returned for the caller to fill.
                    mChildren[i].addNode(newOne, temp);
                }
            }

            return mChildren[i];
        }


        public final String[] gatherAddresses(String query)
        {
            // A set, so an entry reached through several words is returned only once.
            Set addresses = new HashSet();
            addAddressesTo(addresses, query.toLowerCase());
            CanonicalAddressEntry[] addrs =
                (CanonicalAddressEntry[]) addresses.toArray(new CanonicalAddressEntry[addresses.size()]);
            Arrays.sort(addrs, new AddressPriorityComparator());
            String[] result = new String[addrs.length];
            for (int i = 0; i < addrs.length; ++i) {
                result[i] = addrs[i].address;
            }
            
            return result;
        }

        private void addAddressesTo(Set addresses, String query)
        {
            for (Iterator iter = mAddresses.iterator(); iter.hasNext(); ) {
                CanonicalAddressEntry en = (CanonicalAddressEntry) iter.next();
                if (!en.isRemoved) {
                    // if it's a simple email address, check if any of its
                    // tokens starts with the query
                    if (en.mIsAddress) {
                        if (PossibilitiesTable.isAddrStartingWithPrefix(en.address.toString(), query)) {
                            addresses.add(en);
                        }
                    } else if (en.address.toString().toLowerCase().startsWith(query)) {
                        addresses.add(en);
                    }
                } else {
                    // Entries marked as removed are dropped from the node when a gather passes
                    // over them.
                    iter.remove();
                }
            }

            // add addresses from all descendants
            for (int i = 0; i < mChildCount; ++i) {
                mChildren[i].addAddressesTo(addresses, query);
            }
        }
        

        // binary search using the initial character of each Text for ordering
        private static int binarySearch(Text[] buftext, int len, byte b)
        {
            // Returns the index of the child whose first byte equals b, or -(insertion point + 1)
            // when there is none.
            int lo, hi, mid;
            lo = 0;
            hi = len - 1;

            while (lo <= hi) {
                mid = (hi + lo) >> 1;
                try {
                    byte midval = buftext[mid].buf[buftext[mid].start];
                    if (midval < b) {
                        lo = mid + 1;
                    } else if (midval > b) {
                        hi = mid - 1;
                    } else {
                        return mid;
                    }
                } catch (RuntimeException re) {
                    throw new RuntimeException("midVal=" + mid + "; hi=" + hi + "; lo=" + lo +
                                               "; buftext=" + buftext[0] + ";re=" + re.getMessage());
                }
            }

            return -(lo + 1);
        }


        // returns the difference of the first differing bytes, or the length
        // difference if one is a prefix of the other; cmpRes.pos counts the matching bytes.
        // assuming normal ASCII ordering; a and A are different (not case insensitive)
        private static int complexCompareText(Text first, Text second, CompareResult cmpRes)
        {
            int len1 = first.end - first.start;
            int len2 = second.end - second.start;

            int n = len1 < len2 ? len1 : len2;

            int i = first.start;
            int j = second.start;

            if (i == j) {
                for (int k = i, lim = i + n; k < lim; ++k) {
                    if (first.buf[k] != second.buf[k]) {
                        // The result is the difference of the first differing bytes, and pos keeps
                        // only the count of bytes matched before it. For example, "abc" against
                        // "abd" returns 'c' - 'd' = -1 with pos 2.
                        return first.buf[k] - second.buf[k];
                    } else {
                        cmpRes.pos++;
                    }
                }
            } else {
                while (n-- != 0) {
                    if (first.buf[i] != second.buf[j]) {
                        return first.buf[i] - second.buf[j];
                    }
		
                    i++;
                    j++;
                    cmpRes.pos++;
                }
            }
	
            // One text is a prefix of the other, so the result is the length difference. For
            // example, "ab" against "abcd" gives -2.
            cmpRes.longer = len1 - len2;
            return cmpRes.longer;
        }


        public void zCheck(String prefix)
        {
            for (int i = 0; i < mAddresses.size(); ++i) {
                String addr = ((CanonicalAddressEntry) mAddresses.get(i)).address.toString();
                boolean found = PossibilitiesTable.isAddrStartingWithPrefix(addr, prefix);
                assert found : prefix + " not the start of " + addr + "\n";
            }
            
            // Each level appends its own node prefix, so every address below must start with the
            // full path. The check runs only when assertions are enabled.
            String newfix = (new StringBuffer()).append(prefix).append(mPrefix).toString();
            for (int i = 0; i < mChildCount; ++i) {
                mChildren[i].zCheck(newfix);
            }
        }
        
        // prefix accompanied with the node, aka removed from children
        private String mPrefix;

        // the text we valued for doing compare
        private Text[] mChildWord;

        // array of 'pointers'
        private Node[] mChildren;

        // amount of children, some might be null
        private int mChildCount;

        private ArrayList mAddresses;

        /**
         * Nesting depth for toString indentation. It is shared by every node.
         */
        private static int tabVal = 0;
    }   // end class Node
}   // end class PossibilitiesTable
