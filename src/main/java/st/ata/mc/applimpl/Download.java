/*
 * Downloads the messages of one POP3, IMAP or RSS account into a repository, skipping those whose
 * uids it already recorded. The account list is read into fields once, at construction. doAction
 * connects, authenticates when credentials exist and lists the messages. It marks known ones to
 * skip or delete, checks free disk space, and queues the rest on a WPMailItemQueue. After the
 * queue is done it deletes the flagged messages. The queue reports back through itemProcessed,
 * which fills a UidDB that persists uid-to-docid pairs in a per-protocol, per-mailbox text file.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolManager;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.FileProcessor;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.KT;

public class Download extends KillableRunnable implements WPMailItemQueueListener
{
    private static final Logger LOGGER = Logger.getLogger(Download.class.getName());

    public static final String DONTLEAVEONSERVER = "DontLeaveOnServer";
    /**
     * Account key whose int value is an age in days, or in minutes when the system property
     * TimeOutInMinutes is true.
     */
    public static final String DELETEAFTER = "DeleteAfter";
    public static final String DELETEDUIDS = "DeletedUids";
    public static final String DELETEDDOCIDS = "DeletedDocids";
    /**
     * Tag on an existing document that lets applyTags run the filter on it again; the tag is
     * removed once that happens.
     */
    public static final String NOTRECEIVEDYET = "notReceivedYet";

    private final Repository mRepository;

    private StorageProtocol mProtocol;
    private WPMailItemQueue mQueue;
    /**
     * Message list elements of items the queue reported as stored (status 0 or 1). After the queue
     * finishes, doAction flags them for deletion when messages are not left on the server.
     */
    private ArrayList  mProcessedMLE;

    private String mServer,
        mUsername,
        mPassword,
        mMailbox,
        mProfile,
        mProtocolName;
    /**
     * Uids marked for deletion, paired by index with mDeletedDocidList in getDeletedMap.
     */
    private String[] mDeleteUidList;
    private boolean mUseSSL,
        mLeaveOnServer;
    /**
     * A known message whose docid is below this value is deleted from the server. It is
     * Long.MIN_VALUE when the account has no DeleteAfter int, so then no docid qualifies.
     */
    private long mDeleteAfter;
    /**
     * Searched with Arrays.binarySearch, so it must be sorted ascending for lookups to be
     * reliable.
     */
    private long[] mDeletedDocidList;

    private int mPort,mTimeout;
    private UidDB mUidDB;
    private AList mAccount;
    /**
     * Filled only for RSS (source and docstore) and handed to the protocol before it connects.
     */
    private AList mExtraParams = new HashtableAList();
    /**
     * Tags added to every stored document: $P_ plus the profile for mail, $G_ plus the title and
     * optionally "managed" for RSS. applyTags adds $S_ source tags to it.
     */
    private Set mAddTags = new HashSet();
    /**
     * A negative value skips the disk-space check in doAction.
     */
    private long mFreeDiskSpace;

    static final String LOW_DISK_SPACE_TITLE = "Cannot Import - Low Disk Space";
    
    /**
     * Use this factory rather than the constructor alone: only here is the instance registered as
     * the queue's listener, and itemProcessed depends on that.
     */
    public static Download create(AList account,WPMailItemQueue queue,Repository repository,KillableCoordinator dc, long freeDiskSpace)
    {
        Download retval=new Download(account,queue,repository,dc, freeDiskSpace);
        queue.setListener(retval);
        return retval;
    }

    public Download(AList account,WPMailItemQueue queue,Repository repository,KillableCoordinator dc, long freeDiskSpace)
    {
        super(dc);
        mAccount  = account;
        mQueue = queue;
        mRepository = repository;
        mFreeDiskSpace = freeDiskSpace;
        
        mProcessedMLE = new ArrayList();
        // Must run before the UidDB is built, because the UidDB file name comes from mProtocolName
        // and mMailbox. For RSS that mailbox is the feed url.
        extractParam();
        mUidDB=new UidDB(mProtocolName,mMailbox,mRepository);
    }

    /**
     * Copies the protocol-specific keys into fields. A protocol name other than pop3, imap or rss
     * leaves server, credentials and mailbox null. Ports default to 0 and timeouts to 60000, SSL
     * is on for an int above 0, and messages stay on the server when the Delete key is 0.
     */
    private void extractParam()
    {
        mProtocolName = mAccount.getString("name");
        if (mProtocolName.equalsIgnoreCase("pop3"))
        {
            mServer = mAccount.getString("Pop3-Server");
            mPort = (mAccount.getType("Pop3-Port")==AList.T_INT) ? mAccount.getInt("Pop3-Port") : 0;
            mUseSSL = (mAccount.getType("Pop3-SSL")==AList.T_INT) ? mAccount.getInt("Pop3-SSL")>0 : false;
            mTimeout = (mAccount.getType("Pop3-Timeout")==AList.T_INT) ? mAccount.getInt("Pop3-Timeout") : 60000;
            mUsername = mAccount.getString("Pop3-Id");
            mPassword = mAccount.getString("Pop3-Password");
            mMailbox = (mAccount.getType("Mailbox")==AList.T_STRING) ? mAccount.getString("Mailbox") : null;
            mProfile = new StringBuffer().append("$P_").append(mAccount.getString("profile")).toString();
            mLeaveOnServer = mAccount.getInt("Pop3-Delete")==0;
            mAddTags.add(mProfile);
        }
        else if (mProtocolName.equalsIgnoreCase("imap"))
        {
            mServer = mAccount.getString("Imap-Server");
            mPort = (mAccount.getType("Imap-Port")==AList.T_INT) ? mAccount.getInt("Imap-Port") : 0;
            mUseSSL = (mAccount.getType("Imap-SSL")==AList.T_INT) ?  mAccount.getInt("Imap-SSL")>0 : false;
            mTimeout =(mAccount.getType("Imap-Timeout")==AList.T_INT) ?  mAccount.getInt("Imap-Timeout") : 60000;
            mUsername = mAccount.getString("Imap-Id");
            mPassword = mAccount.getString("Imap-Password");
            mMailbox = (mAccount.getType("Mailbox")==AList.T_STRING) ? mAccount.getString("Mailbox") : null;
            mProfile = new StringBuffer().append("$P_").append(mAccount.getString("profile")).toString();
            mLeaveOnServer = mAccount.getInt("Imap-Delete")==0;
            mAddTags.add(mProfile);
        }
        else if (mProtocolName.equalsIgnoreCase("rss"))
        {
            mServer = mAccount.getString("url");
            mUsername = null;
            mPassword = null;
            mMailbox = mAccount.getString("url");
            mExtraParams.putString("source",mAccount.getString("source"));
            mExtraParams.putString("docstore",mAccount.getString("docstore"));
            mLeaveOnServer = true;

            String name = mAccount.getString("title");
            mAddTags.add(new StringBuffer().append("$G_").append(name).toString());
            boolean isManaged = mAccount.getInt("managed")==1;
            if ( isManaged )
            {
                mAddTags.add("managed");
            }
        }
        // Example: DeleteAfter 7 gives now minus 604800000 ms (7 days), or now minus 420000 ms
        // with TimeOutInMinutes set.
        mDeleteAfter = (mAccount.getType(DELETEAFTER)==AList.T_INT) ? ( (java.lang.Boolean.getBoolean("TimeOutInMinutes")) ? (System.currentTimeMillis() - mAccount.getInt(DELETEAFTER)*60000L) : (System.currentTimeMillis() - mAccount.getInt(DELETEAFTER)*86400000L)) :Long.MIN_VALUE;
        // Each array is read only when the entry's type code matches; otherwise the field stays
        // null.
        mDeleteUidList = (mAccount.getType(DELETEDUIDS)==133) ? mAccount.getStringArray(DELETEDUIDS) : null;
        mDeletedDocidList = (mAccount.getType(DELETEDDOCIDS)==132) ? mAccount.getLongArray(DELETEDDOCIDS) : null;
    }    

    // WPMailItemQueueListener Interface
  
    public void itemProcessed(WPMailItem item,long docid,int status)
    {
        // Any other status leaves the uid unrecorded, so the message is fetched again on the next
        // run.
        if ((status == 0) || (status == 1))
        {
            // Every item doAction enqueues is an MLEWPMailItem. Its mMLE is the same element
            // object as in the message list, so a flag set on it later is seen by the delete loop.
            mProcessedMLE.add(((MLEWPMailItem)item).mMLE);
            mUidDB.insertUid(item.getUid(),docid);
        }
    }

    protected void doAction() throws KT.KillPendingException
    {
        // A fresh protocol instance is created on each run.
        mProtocol = StorageProtocolManager.create(mProtocolName,mCoordinator);
        mProtocol.initializeExtraParams(mExtraParams);
        boolean disconnect, error;
        // error starts true, so an exception before the end of the try block ends the session
        // flagged as failed.
        error = true;
        disconnect = false;
        int SKIPFLAG = 1, DELFLAG=2;
        ArrayList  deletedItems = new ArrayList();
        Map deletedMap = getDeletedMap();
        KT kt=KT.currentKTThread();

        ArrayList serverUidsTemp = null ;
        ArrayList serverUids = null ;
        try
        {
            mCoordinator.notifyMajorStep("Connecting ...");

            mProtocol.connect(mServer,mPort,mUseSSL,mTimeout);
            // From here on the finally block ends the session and updates the uid lists.
            disconnect = true;
            LOGGER.info("Connected");
            mCoordinator.notifyMajorStep("Connected");
            KT.checkKillPending(kt);
            // RSS has both credentials null and so skips authentication.
            if (mUsername != null || mPassword != null)
            {
                mCoordinator.notifyMajorStep("Authenticating");
                Object ar = mProtocol.authenticate(mUsername,mPassword,mMailbox);
                if (ar != null)
                {
                    int en = 1;
                    mCoordinator.signalOperationAbort(en,ar);
                }
                // The protocol's mailbox name replaces the configured one for logging, queued
                // items and updateUidLists. The UidDB keeps the name it was built with.
                mMailbox = mProtocol.getMailBox();
                LOGGER.info("Authenticated");
                mCoordinator.notifyMajorStep("Authenticated");
                KT.checkKillPending(kt);
            }

            StorageProtocol.MessageListElement[] mles = mProtocol.getMessageList();
            int totalBytes = 0;
            StorageProtocol.MessageListElement me;
            if (mles.length > 0)
            {
                // Sorting by the elements' natural order fixes the order of download and deletion.
                Arrays.sort(mles);
            }
            KT.checkKillPending(kt);
            int msgCount=0, dupCount=0;
            // First pass: a uid already in the UidDB gets its stored docid and the skip flag. Only
            // uids not yet known count toward the byte and message totals.
            for (int i=0; i<mles.length; i++)
            {
                me = mles[i];
                KT.checkKillPending(kt);
                if (mUidDB.isPresent(me.uid))
                {
                    if (LOGGER.isLoggable(Level.FINER))
                    {
                        LOGGER.finer(new StringBuffer().append("Document already present: (").append(me.seqNo).append(", ").append(mMailbox).append(", ").append(me.uid).append(")").toString());
                    }
                    me.docid = mUidDB.getDocid(me.uid);
                    dupCount++;
                    me.extensionFlag |= SKIPFLAG;

                    // A known message is deleted if the server copy is not kept, if its uid is in
                    // the delete list, if its docid is below the DeleteAfter cutoff, or if its
                    // docid is in the deleted docid list.
                    if (!mLeaveOnServer || deletedMap.containsKey(me.uid) || me.docid < mDeleteAfter || isDeletedDocID(me.docid))
                        me.extensionFlag |= DELFLAG;
                }
                else
                {
                    msgCount++;
                    totalBytes+=me.size;
                }
            }
           
            if (mFreeDiskSpace >= 0)
            {  
                int freeSpaceMultiple = Integer.getInteger(Download.class.getName()+".freeSpaceMultiple" , 3);
                // Example: 50,000,000 bytes to fetch, multiple 3 and 120,000,000 free gives
                // 150,000,000 - 120,000,000 = 30,000,000 bytes still needed.
                long freeSpaceReq = ((long)totalBytes*freeSpaceMultiple) - mFreeDiskSpace;
                LOGGER.info("totalBytes="+totalBytes);
                LOGGER.info("diskSpace="+mFreeDiskSpace);
                LOGGER.info("freeSpaceMultiple="+freeSpaceMultiple);
                LOGGER.info("freeSpaceReq="+freeSpaceReq);

                if (freeSpaceReq > 0)
                {                
                    // Rounds up to whole millions of bytes: 30,000,001 needed bytes reports 31
                    // Megabytes.
                    int length = (int)Math.ceil(freeSpaceReq/1000000D);
                    String errorMessage = "There is not enough free disk space to download all messages. Please free at least " +
                        length + " Megabytes.";
                    Object note = mCoordinator.notifyMajorProblem(0,LOW_DISK_SPACE_TITLE, errorMessage);                    
                    error = true;
                    // The session is ended right here, so disconnect is cleared to keep the
                    // finally block from ending it again or updating uid lists. The catch below
                    // then signals the abort and returns; serverUids is still null, so the UidDB
                    // is not pruned.
                    disconnect = false;
                    mProtocol.endSession(error);
                    throw new StorageProtocol.FatalProtocolException(note);
                }
            }          
            
            if (msgCount > 0)
            {
                // Two progress counters, bytes and messages, run from 0 up to the totals found
                // above.
                mCoordinator.notifyMajorStep("Downloading",2,new String[]{"Byte","Message"},new int[]{0,0},new int[]{totalBytes,msgCount});
            }
                
            for (int i=0; i<mles.length; i++)
            {
                me = mles[i];
                KT.checkKillPending(kt);
                // Only messages not already known are fetched; a MinorProtocolException leaves the
                // uid unrecorded, so it is retried on a later run.
                if ((me.extensionFlag & SKIPFLAG) == 0)
                {
                    try
                    {
                        Item messageItem = mProtocol.getMessage(me);
                        MLEWPMailItem wpmailItem = new MLEWPMailItem(messageItem.contenttype,mMailbox,me.uid,messageItem,me,mProfile);
                        mQueue.enqueue(wpmailItem);
                    }
                    catch(StorageProtocol.MinorProtocolException dpe)
                    {
                        // a message that cannot be fetched is skipped
                    }
                }
            }
                
            KT.checkKillPending(kt);
            // Must finish before the deletion pass, since mProcessedMLE is filled by itemProcessed
            // callbacks for queued items.
            mQueue.waitForDone();

            if (!mLeaveOnServer)
            {
                for (Iterator it=mProcessedMLE.iterator(); it.hasNext();)
                {
                    me = (StorageProtocol.MessageListElement)it.next();
                    KT.checkKillPending(kt);
                    me.extensionFlag |= DELFLAG;
                }
            }

            // Uids that stay on the server. A deleted message is left out, so removeOldUids drops
            // its entry.
            serverUidsTemp = new ArrayList(mles.length);
            for (int i=0; i<mles.length; i++)
            {
                me = mles[i];
                KT.checkKillPending(kt);
                if ((me.extensionFlag & DELFLAG) != 0)
                {
                    mProtocol.deleteMessage(me);
                    deletedItems.add(me);
                }
                else
                    serverUidsTemp.add(me.uid);
            }

            // Set only after the whole delete loop, so an exception before this point leaves it
            // null and writeUidDataToDisk prunes nothing.
            serverUids = serverUidsTemp ;
            KT.checkKillPending(kt);
            
            error=false;
        }
        catch(StorageProtocol.FatalProtocolException fpe)
        {
            disconnect = false;
            error = true;

            int en = 0;
            mCoordinator.signalOperationAbort(en,fpe.notification); 
            
            return;
        }
        finally
        {
            // Also runs when a KillPendingException escapes, in which case deletedItems holds only
            // the messages deleted so far.
            if (disconnect)
            {
                mProtocol.endSession(error);
                updateUidLists(mMailbox,deletedItems,deletedMap);
            }
            mUidDB.writeUidDataToDisk(serverUids); // always written, also after an error
        }
    }


    /**
     * Returns false when no deleted docid list was supplied.
     */
    private boolean isDeletedDocID(long docid){
        if (mDeletedDocidList!=null) {
            int index=Arrays.binarySearch(mDeletedDocidList,docid);
            return index>=0;
        }
        else
            return false;
    }

    /**
     * Maps each delete-listed uid to the docid at the same index, or to null when there is no
     * docid list. The result is empty when there is no uid list, and the two arrays must line up
     * index by index.
     */
    private Map getDeletedMap() {
        assert (mDeleteUidList==null || mDeletedDocidList==null) ||  (mDeleteUidList.length==mDeletedDocidList.length);
        Map retval=new HashMap();
        for (int i=0;mDeleteUidList!=null && i<mDeleteUidList.length;i++) {
            retval.put(mDeleteUidList[i],(mDeletedDocidList!=null) ? new Long(mDeletedDocidList[i]) : null);
        }
        return retval;
    }

    /**
     * Forgets every deleted message's uid in the UidDB. Documents whose uid had a docid in
     * deletedMap lose their "deleteFromServer" tag in one CHANGETAGS transaction; uids mapped to
     * null are only forgotten.
     */
    void updateUidLists(String mailbox,ArrayList mes,Map deletedMap) {
        if (mes!=null && mes.size()>0) {
            int i = 0;
            ArrayList docids=new ArrayList();
            for (Iterator it=mes.iterator();it.hasNext();) {
                StorageProtocol.MessageListElement me=(StorageProtocol.MessageListElement)it.next();
                Object docidObj=deletedMap.get(me.uid);
                if (null!=docidObj) {
                    docids.add(docidObj);
                    
                }
                mUidDB.removeUid(me.uid);
            }
            Object[] obj=(Object[])docids.toArray(new Object[docids.size()]);
            long docidList[]=new long[obj.length];
            for (i=0;i<obj.length;i++) {
                // The map values are Longs built by getDeletedMap, so this round trip through
                // String yields the same number.
                docidList[i]=Long.parseLong(String.valueOf(obj[i]));
            }
            // No transaction is opened when no deleted uid had a docid.
            if (docidList.length>0) {
                mRepository.beginTransaction(TransactionData.CHANGETAGS);
                mRepository.removeTag(docidList,"deleteFromServer");
                mRepository.commit();
            }
        }
    }

    public TagStrategy getTagStrategy()
    {
       // A new document always gets the filter. An existing one gets it only if tagged
       // notReceivedYet, and that tag is removed first. The tags are added before the filter runs,
       // so the filter sees them.
       TagStrategy tagStrategy = new TagStrategy()
       {
           public void applyTags(WPMailItem item, DocPlusPlus doc, Filter filter) {
               boolean shouldApply = true;
               if ( !doc.isNew() )
               {
                   shouldApply = checkForNotReceivedTag(doc);
                   if ( shouldApply )
                   {
                       doc.removeTags(new String[]{NOTRECEIVEDYET});
                   }
               } 
               String sourceTag = new StringBuffer().append("$S_").append(item.getSource()).toString();
               // Added to the shared mAddTags set, so this source tag stays on for every later
               // item handled by this Download.
               mAddTags.add(sourceTag);
               
               String[] tagsForAdd = (String[])mAddTags.toArray(new String[mAddTags.size()]);
               doc.addTags(tagsForAdd);

               if ( shouldApply )
               {
                   filter.apply(doc);
               }
           }
               
           private boolean checkForNotReceivedTag(DocPlusPlus doc)
           {
               String[] tags = doc.getTags();
               for (int i = 0, tagCnt = tags.length; i < tagCnt; i++)
               {
                   if ( tags[i].equals(NOTRECEIVEDYET) )
                   {
                       return true;
                   }
               }
               return false;
           }
       };

       return tagStrategy;
     }

    /**
     * Reports a clean finish only when the repository has no transaction open.
     */
    protected boolean cleanFinish() {
        return mRepository.getTransactionMode()==TransactionData.NOTRANSACTION;
    }

    /**
     * Inner class definitions
     */

    protected static class UidDB implements FileProcessor{
        /**
         * Maps uid strings to docids kept as decimal strings, the same form as in the file.
         */
        private HashMap uidMap;
        /**
         * Set only by insertUid. Without it writeUidDataToDisk writes nothing, so a run that only
         * removed uids does not rewrite the file.
         */
        private boolean newUids=false;
        private String protocol;
        private String source;
        /**
         * Lines are split at the last colon, so a uid may itself contain colons as long as the
         * docid does not.
         */
        private final String DELIM = ":";
        private final byte[] DELIM_BYTES = DELIM.getBytes();
        private final byte[] EOL_BYTES = "\r\n".getBytes();

        private final Repository mRepository;

        protected UidDB(String protocol,String source,Repository repository){
            mRepository = repository;
            
            // The map is loaded at once, so isPresent is usable straight after construction.
            loadUidDataFromDisk (protocol,source);
        }

        protected void loadUidDataFromDisk(String protocol,String source) {
            this.protocol=protocol;
            this.source=source;
            LOGGER.info(new StringBuffer().append("proto=").append(protocol).toString());
            LOGGER.info(new StringBuffer().append("source=").append(source).toString());
            // The file is named protocol_source.txt, such as imap_INBOX.txt, and parsed by
            // process; a null result gives an empty map.
            uidMap=(HashMap)mRepository.readAtomicFile(new StringBuffer().append(protocol).append("_").append(source).toString(),"txt",this);
            if (uidMap==null) uidMap=new HashMap();
        }

        /**
         * Under the lock it prunes to serverUids and, if something was inserted and entries
         * remain, writes each pair as "uid:docid\r\n" (for example "abc:42"). IO errors are
         * logged, not thrown, and the stream is closed in every case.
         */
        protected void writeUidDataToDisk(ArrayList serverUids)
        {
            OutputStream os=null;
            try
            {
                synchronized(this)
                {
                    removeOldUids(serverUids);
                    if (newUids && uidMap!=null && uidMap.size()>0)
                    {
                        os=mRepository.createAtomicFile(new StringBuffer().append(protocol).append("_").append(source).toString(),"txt");
                        for (Iterator it=uidMap.keySet().iterator();it.hasNext(); )
                        {
                            String uid=(String)it.next();
                            String docid=(String)uidMap.get(uid);
                            os.write(uid.getBytes());
                            os.write(DELIM_BYTES);
                            os.write(docid.getBytes());
                            os.write(EOL_BYTES);
                        }
                    }
                }
            }
            catch(IOException ioe)
            {
                LOGGER.log(Level.SEVERE,"Exception while writing UidDB to disk.",ioe); //silently
            }
            finally {
                if (os!=null) {
                    try {
                        os.close();
                    }
                    catch (IOException ie) {
                        LOGGER.log(Level.INFO,"Exception while closing UidDB.",ie); //silently
                    }
                }
            }
        }

        /**
         * Keeps only the uids still listed on the server; a null list keeps them all.
         */
        private void removeOldUids(ArrayList serverUids)
        {
            if ((serverUids != null) && (uidMap != null))
            {
                ArrayList keys=new ArrayList(uidMap.keySet());
                keys.removeAll(serverUids);
                for (Iterator it=keys.iterator();it.hasNext();)
                {
                    uidMap.remove(it.next());
                }
            }            
        }

        /**
         * Fills and returns a new map. A line with no colon, or a colon at position 0, is skipped.
         */
        public Object process(InputStream is) throws IOException{
            uidMap=new HashMap();
            StringBuffer lineBuffer = new StringBuffer(50);
            String uid, docid;
            while(readline(lineBuffer,is)){
                uid=parseUid(lineBuffer);
                docid=parseDocid(lineBuffer);
                if(uid!=null && docid!=null){
                    uidMap.put(uid,docid);
                }
            }
            return uidMap;
        }

        /**
         * Each byte becomes one char. It returns false at end of stream, which drops a last line
         * that has no line ending. An empty line also returns false, which stops process from
         * reading any further.
         */
        private boolean readline(StringBuffer sb, InputStream istream) throws IOException {
            sb.delete(0,Math.max(sb.length(),0));
            int ch;
            while( ((ch=istream.read())!='\r') && ch!='\n' && ch>-1){
                sb.append((char)ch);
            }
            if(ch=='\r'){
                // lines are always written with "\r\n", so skip the '\n'
                istream.read();
            }
            else if(ch<0 ){
                return false;
            }
            return sb.length()>0;
        }

        private String parseUid(StringBuffer lineBuffer){
            // Example: "a:b:7" gives uid "a:b"; an index below 1 means no colon or an empty uid.
            int colonIdx = lineBuffer.lastIndexOf(DELIM);
            if(colonIdx < 1){
                return null;
            }
            return lineBuffer.substring(0,colonIdx);
        }

        private String parseDocid(StringBuffer lineBuffer){
            int colonIdx = lineBuffer.lastIndexOf(DELIM);
            if(colonIdx < 1){
                return null;
            }
            // Example: "a:b:7" gives docid "7".
            return lineBuffer.substring(colonIdx+1);
        }

        public boolean isPresent(String uid) {
            
            return uidMap.containsKey(uid);
        }

        /**
         * Returns -1 for an unknown uid.
         */
        public long getDocid(String uid) {
            String docIdStr=(String)uidMap.get(uid);
            if(docIdStr!=null){
                return Long.parseLong(docIdStr);
            }
            return -1;
        }

        public void insertUid(String uid,long docid) {
            synchronized(this) {
                // Marks the map dirty so the next writeUidDataToDisk persists it.
                newUids=true;
                uidMap.put(uid,Long.toString(docid));
            }
        }

        public void removeUid(String uid) {
            synchronized(this)
            {
                uidMap.remove(uid);
            }
        }

        /**
         * Replaces the UidDB a Download uses; the nested class may set the outer class's private
         * field.
         */
        protected static void install(Download download, UidDB toInstall)
        {
            download.mUidDB = toInstall;
        }
    }

    /**
     * Carries the message list element so itemProcessed can get back to it and flag it for
     * deletion. The uid comes from that element, not from the superclass.
     */
    private class MLEWPMailItem extends WPMailItem
    {
        public final StorageProtocol.MessageListElement mMLE;
        public final String mProfile;

        public MLEWPMailItem(String doctype,
                             String source,
                             String uid,
                             Item item,
                             StorageProtocol.MessageListElement mle,
                             String profile)
        {
            // Each item starts with its own empty map.
            super(doctype,source,uid,item,new HashMap());
            mMLE = mle;
            mProfile = profile;
        }

        public String getUid()
        {
            return mMLE.uid;
        }

        public String getProfile()
        {
            return mProfile;
        }

    }

}
