/*
 * Sorts the repository's mail into mailing lists, bulk senders, other senders and possible mailing
 * lists, measured against a file of the user's own addresses. execute builds an Analyzer thread
 * and returns an input stream tied to that thread's output stream, so the caller reads the report
 * the thread writes. The thread scans received messages to count senders and single recipients,
 * then scans sent messages to drop anyone the user wrote to, and only then prints. The lists and
 * maps are filled by the constructor and by the thread's run, in that order.
 */
package st.ata.mc.plugin.subscription;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.error.AddressParseException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.plugin.BasicPlugin;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.plugin.PluginInputStream;
import st.ata.mc.plugin.PluginOutputStream;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.X;

public class Subscription extends BasicPlugin implements DebugPlugin
{
   
    private final static Logger LOGGER = 
    Logger.getLogger(Subscription.class.getName());
    
   private final static String VALID_ADDR_REGEX =
   "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
   
   private final static Pattern PATTERN = Pattern.compile(VALID_ADDR_REGEX);

    public String getUsage() {
        return mProps.getProperty("USAGE");
    }

    /**
     * argv[0] is the path of the own-address file, and an empty argv throws here. The Analyzer
     * constructor reads that file on the caller's thread, so a missing file fails before any
     * thread starts. The stream is returned at once while the analysis runs in the background.
     */
    public InputStream execute(String[] argv) {
        PluginOutputStream pos = new PluginOutputStream();
        PluginInputStream pis = new PluginInputStream(pos);
        String meFile = argv[0];
        Analyzer a  = new Analyzer(pos, mRep, meFile);
        a.start();
        return pis;
    }
    
    private static class Analyzer extends Thread 
    {
        private PluginOutputStream mos;
        private Repository mRep;
        /**
         * Lowercased recipient addresses from mail that named none of the user's addresses,
         * excluding own, invalid and mailing-list addresses.
         */
        private final ArrayList m_meList;
        private final ArrayList m_nonMeList;
        /**
         * Address to MailInfo for single recipients that have not yet reached MAXMAILS messages.
         */
        private final Map mPossMailLists;
        /**
         * Holds MailInfo entries promoted from mPossMailLists; it is searched by address through
         * MailInfo.equals.
         */
        private final ArrayList mMailingList;
        /**
         * Sender address to MailInfo; noReplySenders removes entries and printBulkSenders removes
         * those it prints.
         */
        private final Map mSenders;
        /**
         * A lone recipient becomes a mailing list on its tenth message.
         */
        private final static int MAXMAILS = 10;
        /**
         * Senders with at least MINBULK messages print as bulk senders; MAXBULK only splits that
         * range into two branches that print alike.
         */
        private final static int MINBULK = 25;
        private final static int MAXBULK = 100;
        private final static int MAXSUBREP = 10;
        
        private Analyzer(PluginOutputStream os, Repository myRep, 
                         String meFileName )
        {            
            mos = os;
            mRep = myRep;
            m_meList = new ArrayList();
            m_nonMeList = new ArrayList();
            mMailingList = new ArrayList();
            mPossMailLists = new HashMap();
            mSenders = new HashMap();
            
            try {
              initMeList(meFileName);
            } catch (IOException e) {
                throw new MailClientException(1, 
                "Unable to initialize me list");
            }            
        }
        
        /**
         * Each line is lowercased but not trimmed, so a blank line becomes an empty entry. X.check
         * demands at least one line.
         */
        private void initMeList(String meFileName) throws IOException
        {
            BufferedReader bf = new BufferedReader(new FileReader(meFileName));
            String currLine;
            while((currLine = bf.readLine()) != null)
            {
                m_meList.add(currLine.toLowerCase());
            }
            X.check(m_meList.size() > 0);
            bf.close();
        }
        
        /**
         * Case-insensitive, exact match against the own-address list; true as soon as any address
         * matches.
         */
        private boolean isMe(String [] ids)
        {
            for(int i = 0; i < ids.length; i++)
            {
              String emailID = ids[i].toLowerCase();
              if ( m_meList.contains(emailID))
              {
                  return true;
              }              
            }
            return false;

        }
        
        /**
         * An address is kept only if it is new, valid, not the user's own and not already a
         * mailing list. The mailing-list test probes with a fresh MailInfo, which works because
         * MailInfo equality uses only the address.
         */
        private void addNonMe(String [] ids)
        {
            if (ids == null)
            {
                return;
            }
            for(int i = 0; i < ids.length; i++)
            {
                String emailID = ids[i].toLowerCase();
                if ( !m_meList.contains(emailID) &&
                     !mMailingList.contains(new MailInfo(emailID)) &&
                     isValid(emailID) &&
                     !m_nonMeList.contains(emailID))
                {
                    m_nonMeList.add(emailID);
                }              
            }
        }

        /**
         * Compiles the query against the repository's indexes and closes the index iterator
         * whether or not compiling succeeds. A RuntimeException while closing is logged and not
         * passed on. An interruption gives null instead of a stream.
         */
        private PostingStream getDocs(String query)
          throws IOException
        {
           ParsedQuery q = new ParsedQuery(query, 
                          new CaseFolderTokenListener(null));
           try {
               IndexIterator ii = mRep.getIndexes();
               try {
                   return q.compile(ii);
               } finally {
                   try {
                    ii.close();
                  } catch(RuntimeException rx) {
                     LOGGER.log(Level.SEVERE,"Error closing index iterator",rx);
                  }
               }
           }catch(InterruptedException e) {
               return null;
           }           
        }
        
        /**
         * multiHeader chooses getAddressHeaders over getFirstHeader. A missing header yields an
         * empty string, so callers never get null.
         */
        private static String getHeaderVal(CompoundDoc cd, 
                                             String headerName,
                                             boolean multiHeader) 
           throws IOException
         {
            String header = 
            multiHeader?
            cd.getAddressHeaders(new Text(headerName)):
            cd.getFirstHeader(new Text(headerName));
            return header != null? header:"";
         }
        
        /**
         * A null or blank header and an address parse failure both give an empty array. Otherwise
         * the result holds each parsed entry's "Address" value in parser order.
         */
        private String [] getAddresses(String address)
        {
            if (address == null || address.trim().length() == 0)
            {
                return new String[0];
            }
            EmailAddressParser parser = new EmailAddressParser();
            AList [] list = null;
            try
            {
               list = parser.parseAddresses(address);
            } catch (AddressParseException e) {
               /*
                *  Sometimes senders don't generate
                *  compliant addresses. Ignore them.
                */
               return new String[0];
            }
            int size = list != null? list.length:0;
            String [] result = new String[size];
            for(int i = 0; i < result.length; i++)
            {
                result[i] = list[i].getString("Address");
            }
            return result;
        }
        
        /**
         * Plain concatenation that keeps order and duplicates. For example, a = {p} and b = {q, p}
         * give {p, q, p}.
         */
        private static String [] merge(String [] a, String [] b)
        {
            String [] res = new String[a.length + b.length];
            int j = 0;
            for(int i = 0; i < a.length; i++)
            {
               res[j++] = a[i];
            }
            for(int i = 0; i < b.length; i++)
            {
               res[j++] = b[i];
            }
             return res;
        }
        
        /**
         * matches() needs the whole string to fit the pattern, not just part of it.
         */
        private static boolean isValid(String addr)
        {

           Matcher matcher = PATTERN.matcher(addr);
           if (matcher.matches()) {
            return true;
           } else {
            return false;
           }
        }
        
        /**
         * Equality and hash use only the address, so a new MailInfo can look up an existing entry
         * in a list. mDate starts at Long.MIN_VALUE so the first real date always replaces it.
         */
        private static class MailInfo
        {
            public long mDate;
            public int mailNo;
            public final String mAddress;
            public MailInfo(String recipient)
            {
                X.check(recipient != null);                
                mAddress = recipient;
                mDate = Long.MIN_VALUE;
                mailNo = 0;
            }
            
            public boolean equals(Object obj)
            {
                if (obj == null || !obj.getClass().equals(this.getClass()))
                {
                    return false;
                }
                MailInfo mailinfo = (MailInfo)obj;
                return this.mAddress.equals(mailinfo.mAddress);
            }
            
            public int hashCode()
            {
                return this.mAddress.hashCode();
            }
            
            public String toString()
            {
                return this.mAddress;
            }
            
        }
        
        /**
         * Walks every message not tagged sent. It counts valid senders in mSenders and keeps each
         * sender's newest date. Recipient tallies are kept only for mail whose To and Cc name none
         * of the user's addresses.
         */
        private void init() throws IOException
        {
            PostingStream ps = getDocs("-tag:sent doctype:message/rfc822");
            long docid = ps.get();
            while(docid != Long.MIN_VALUE)
            {
               
                DocPlus dp = null;
                
                try
                {
                    dp = mRep.makeDocPlus(docid,false);
                }catch (
                        UnknownDocumentException e
                       )
                {
                  // An unknown document ends the whole scan through throwMCEShutdown; it is not
                  // skipped.
                  throw e.throwMCEShutdown();
                }
                
                InputStream in = dp.getAsInputStream();
                CompoundDoc cd = new CompoundDoc(in);
                long time = cd.getDate().getTime();
                String [] from = getAddresses(getHeaderVal(cd, "From", false));

                if (from.length != 0)
                {
                    String sender = from[0].toLowerCase();
                      if (isValid(sender))
                      {
                         MailInfo info = (MailInfo)mSenders.get(sender);
                         if ( info == null)
                         {
                          info = new MailInfo(sender);
                          mSenders.put(sender,info);
                         }
                         info.mailNo++;
                         // Keeps the newest date seen, which later decides ACTIVE or INACTIVE.
                         if (time > info.mDate){
                          info.mDate = cd.getDate().getTime();
                         }
                      }
                      
                      
                }
                
                String [] to = getAddresses(getHeaderVal(cd, "To", true));
                String [] cc = getAddresses(getHeaderVal(cd, "Cc", true));
                String [] recipients = merge(to, cc);
                if (!isMe(recipients))
                {
                     addNonMe(recipients);
                    
                  // Only mail with exactly one recipient in To and Cc can point to a mailing list.
                  if (recipients.length == 1)
                  {               
                   String recipient = recipients[0].toLowerCase();
                   int idx;
                   if ((idx = mMailingList.indexOf(
                                    new MailInfo(recipient))) == -1)
                    {
                      if (isValid(recipient))
                      {
                      //Can be possible mailing addresses
                      MailInfo mailInfo = 
                             (MailInfo)mPossMailLists.get(recipient);
                      if (mailInfo == null)
                      {
                       mailInfo = new MailInfo(recipient);
                       mPossMailLists.put(recipient,mailInfo);
                      }
                      mailInfo.mailNo++;
                      if (time > mailInfo.mDate){
                       mailInfo.mDate = cd.getDate().getTime();
                      }
                      if (mailInfo.mailNo >= MAXMAILS)
                      {
                        mMailingList.add(mailInfo);
                        mPossMailLists.remove(recipient);
                        m_nonMeList.remove(recipient);
                      }
                      }
                   }
                   else
                   {
                      // Once an address is promoted, later messages raise only its count; mDate
                      // keeps the value it had when it was promoted.
                      MailInfo mailInfo = 
                        (MailInfo) mMailingList.get(idx);
                      mailInfo.mailNo++;
                   }                   
                  }
                }
                // Closed in the order compound doc, stream, DocPlus, before moving to the next
                // posting.
                cd.close();
                in.close();
                dp.close();
                docid = ps.next();
               
            }
        }
                        
        /**
         * Drops from mSenders each address in the To header of a sent message, so senders the user
         * has written to are not reported; Cc of sent mail is not read. It has to run after init,
         * because earlier there are no entries to remove.
         */
        private void noReplySenders() throws IOException
        {
            PostingStream ps = getDocs("tag:sent");
            long docid = ps.get();
            while(docid != Long.MIN_VALUE)
            {
               
                DocPlus dp = null;
                
                try
                {
                    dp = mRep.makeDocPlus(docid,false);
                }catch (
                        UnknownDocumentException e
                       )
                {
                  throw e.throwMCEShutdown();
                }
                
                InputStream in = dp.getAsInputStream();
                CompoundDoc cd = new CompoundDoc(in);
                String [] to = getAddresses(getHeaderVal(cd, "To", true));
                cd.close();
                in.close();
                dp.close();

                for(int i = 0; i < to.length; i++)
                {
                    mSenders.remove(to[i].toLowerCase());
                }
                docid = ps.next();
                
              
            }
            
               
        }
        
       /**
        * Computed once when the class loads: 90 × 24 × 3600 × 1000 = 7,776,000,000 ms. The l
        * suffix keeps this in long arithmetic, since the product is larger than the int maximum of
        * 2,147,483,647.
        */
       private static final long THREE_MONTHS_BEFORE = 
       System.currentTimeMillis() - 90l*24*3600*1000;

        
        /**
         * One tab-separated line per list, in promotion order; ACTIVE means the stored date falls
         * within the 90-day window.
         */
        private void printMailingLists(PrintStream ps)
        {
                        
          for(int i = 0; i < mMailingList.size(); i++)
          {
              MailInfo mi = (MailInfo)mMailingList.get(i);
              String status = (mi.mDate >= THREE_MONTHS_BEFORE)?"ACTIVE":
               "INACTIVE";
              ps.println(
                    new StringBuffer()
                    .append(status)
                    .append("\t")
                    .append(mi.mailNo)
                    .append("\t\t")
                    .append(mi.mAddress)
                    .toString());
          }
        }
        
        /**
         * Prints every sender with at least MINBULK messages, with both branches using the same
         * format, and removes each one through the iterator. For example, a sender with 30
         * messages is printed and removed, while one with 24 stays for "Other Senders". Order
         * follows HashMap iteration and is not fixed.
         */
        private void printBulkSenders(PrintStream ps)
        {
          if (mSenders.isEmpty())
          {
            return;
          }
          Iterator mIter = mSenders.keySet().iterator();
          while(mIter.hasNext())
          {
               String key = (String)mIter.next();
               MailInfo info = (MailInfo)(mSenders.get(key));
               String status = (info.mDate >= THREE_MONTHS_BEFORE )?
                                    "ACTIVE":"INACTIVE";
               
               if (info.mailNo >= MINBULK && info.mailNo < MAXBULK)
               {
                ps.println(
                    new StringBuffer()
                    .append(status)
                    .append("\t")
                    .append(info.mailNo)
                    .append("\t")
                    .append(key)
                    .toString());         
               }
               else
               if (info.mailNo >= MAXBULK)
               {
                ps.println(
                    new StringBuffer()
                    .append(status)
                    .append("\t")
                    .append(info.mailNo)
                    .append("\t")
                    .append(key)
                    .toString());                                
               }                

               
               // Printed senders are removed, so "Other Senders" in run() lists the rest.
               if (info.mailNo >= MINBULK) mIter.remove();
          }
            
        }
            
        /**
         * Nothing is written until both scans finish; the stream is opened only after that. Any
         * Throwable is logged rather than rethrown, and the finally block closes the output stream
         * in every case, including failure.
         */
        public void run()
        {
            PrintStream ps =  null;
            try
            {
                init();
                noReplySenders();
                mos.open();
                ps = new PrintStream(mos);
                ps.println(
                      new StringBuffer()
                      .append("Me List \n\t")
                      .append(m_meList)
                      .append("\n\n")
                      .toString()
                );
                ps.println(
                           "Mailing List \n\t");
                printMailingLists(ps);
                ps.println("\nBulk Senders \n\t");
                printBulkSenders(ps);
                ps.println("\nOther Senders \n\t");
                // These are the senders that noReplySenders and printBulkSenders left, each with
                // fewer than MINBULK messages.
                Iterator iter = mSenders.keySet().iterator();
                while(iter.hasNext())
                {
                    String key = (String)iter.next();
                    MailInfo mi = (MailInfo) (mSenders.get(key));
                    // Keys and MailInfo addresses are the same lowercased string, because init
                    // stores each entry under the address it was built from.
                    X.check(key.equals(mi.mAddress));
                    ps.println(
                      new StringBuffer()
                      .append(mi.mailNo)
                      .append("\t\t")
                      .append(key)
                      .toString()
                    );
                }
                // Single recipients still under MAXMAILS messages, printed with their counts.
                ps.println("\nPossible mailing lists \n\t");
                iter = mPossMailLists.keySet().iterator();
                while(iter.hasNext())
                {
                    String key = (String)iter.next();
                    MailInfo mi = (MailInfo) (mPossMailLists.get(key));
                    X.check(key.equals(mi.mAddress));
                    ps.println(
                      new StringBuffer()
                      .append(mi.mailNo)
                      .append("\t\t")
                      .append(key)
                      .toString()
                    );                    
                }
                
            }
            catch(Throwable t)
            {               
                LOGGER.log(Level.SEVERE, "Unable to run subscription plugin",t);
            }
            finally
            {
                // ps is still null when the analysis failed before output began
                if (ps != null)
                {
                    ps.flush();
                    ps.close();
                }
                mos.close();
            }                        
        }
        
    }

}
