/*
 * Runs the client side of an IMAP session: it connects, logs in, lists the messages of INBOX, and
 * downloads or deletes them one at a time. Callers call connect first, which also reads the
 * greeting. Then they call authenticate, then getMessageList with getMessage or deleteMessage, and
 * finally endSession. Each command carries a hex tag that is incremented just before it is sent.
 * Replies are read line by line from one shared byte buffer until the line carrying that tag, and
 * each response parser is built with the current tag. Failures are reported through the OpNotifier
 * and rethrown as fatal or minor protocol exceptions that carry the notifier's note.
 */
package st.ata.mc.exim.imap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import st.ata.io.IOUtil;
import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ProtocolTracer;
import st.ata.mc.exim.SecurableConnection;
import st.ata.mc.exim.StorageProtocol;
import st.ata.util.AList;
import st.ata.util.KT;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * All session state lives in fields: the socket, the read buffers, the tag counter and the
 * selected folder's message count. So one instance drives one connection, and its methods are
 * called in session order.
 */
public class ImapStorageProtocol
    implements StorageProtocol, ImapConstants {

    private static final Logger LOGGER =
        Logger.getLogger(ImapStorageProtocol.class.getName());
    /**
     * Points at LOGGER only when the imap.trace system property is true; otherwise it is null.
     */
    private static Logger TRACE_LOGGER;
    /**
     * Read by protocolTraceLog together with protocolTracer; both must be set for a trace line to
     * be written.
     */
    private static boolean protocolTrace;
    private static ProtocolTracer protocolTracer;


    private final OpNotifier mNotifier;
    /**
     * Collects the bytes of the message currently being fetched; getMessage drains it before each
     * fetch and turns it into the returned item afterwards.
     */
    private final ISFactoryOutputStream mISF;
    /**
     * Set by getServerSalute to false when the greeting reports PREAUTH, in which case
     * authenticate sends no login at all.
     */
    private boolean mAuthRequired;

    private String mUserId;
    private String mPassword;
    private String mMailbox;
    /**
     * Message count of the selected folder, taken from the SELECT reply; gatherMessageEntries
     * relies on selectFolder having set it first.
     */
    private int    mNoMsgs;

    /**
     * Last failed response, kept so its reason for failure can be reported after the throw.
     */
    private Response mErrorResponse;
    /**
     * Bytes written for the current message only; getMessage resets it to zero before each literal
     * is copied.
     */
    private int mBytesSaved;
    /**
     * Running totals across the session of bytes and messages fully received by getMessage.
     */
    private int mByteCount;
    private int mMsgCount;

    /**
     * Starting value of the tag counter. buildCommandLine increments it before use, so after a
     * send the field holds exactly the tag that getResponse and the response parsers look for.
     */
    private int mCmdTag = 0x6e010;

    private static final int BUFSZ = 1024;
    /**
     * Initial size of the line buffer; getResponseLine doubles it whenever a line does not fit.
     */
    private static final int RESP_BUFSZ = 128;

    private String mServer;
    private int mPort;
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    /**
     * Holds the most recent response line, which connect also reads to build its error text when
     * the greeting is rejected.
     */
    private byte[] mRespBuf = new byte[RESP_BUFSZ];
    /**
     * Raw socket buffer; the unread bytes are always mBuffer[mPos, mLast), and both line reads and
     * literal copies consume from it.
     */
    private byte[] mBuffer = new byte[BUFSZ];

    private boolean mEOS;
    private int mPos = 0;
    private int mLast = 0;


    static {
    	// When the ProtocolTrace property is absent, tracing defaults to on. When it is present,
    	// Boolean.getBoolean turns tracing on only for the text "true" in any letter case.
    	if((System.getProperty("ProtocolTrace")) == null) {
		            protocolTrace = true;
        } else             {
		            protocolTrace = Boolean.getBoolean("ProtocolTrace");
        }
	if(protocolTrace) {
		 	    protocolTracer = new ProtocolTracer("imap_session","imap");
	}
	// Boolean.getBoolean returns true only when the property exists and equals "true" ignoring
	// case.
	boolean trace = Boolean.getBoolean("imap.trace");
	if(trace)
		        TRACE_LOGGER = LOGGER;
	else		        
		        TRACE_LOGGER = null;
    }

    /**
     *  Constructor.
     */
    public ImapStorageProtocol(OpNotifier notifier) {
        mNotifier = notifier;
        // A single collector is reused for every message fetched in this session.
        mISF = new ISFactoryOutputStream();
    }
    /**
     * Setup the storage for reading. This implies authentication.
     */
    public Object authenticate(String username,
                               String password,
                               String ignoreServersDefaultMailBox)
        throws KT.KillPendingException, FatalProtocolException {

        try {
            mUserId = username;
            mPassword = password;
            mMailbox = ignoreServersDefaultMailBox == null ? 
                            mPort == 143 ? "imap://" + mServer + "/" + username : "imap://" + mServer +
                            ":" + mPort + "/" + username : "imap://" + ignoreServersDefaultMailBox ;
            // No authentication needed?
            if (!mAuthRequired) {
                return null; // Nope. Already done.
            }
            String t = null;

            KT.checkKillPending();
            // Check to see if Login or PLAIN auth needs to be done
            t = getAuthenticationType();
            // SASL is tried only when the capabilities offer LOGIN or PLAIN. If that exchange
            // fails or another type is advertised, control falls through to the plain LOGIN
            // command.
            if (t != null &&
                (t.compareToIgnoreCase("Login") == 0 || t.compareToIgnoreCase("plain") == 0) &&
                authenticate(t)) {
                KT.checkKillPending();
                return null;
            }

            // Go for standard plain login
            return login();
        }
        catch(IOException ioe) {
            // Returns null on success; a rejected LOGIN returns the notifier's note instead of
            // throwing, while I/O failures become fatal.
            Object note = mNotifier.notifyMajorProblem(0,"imap/authentication","Authentication failure",ioe);
            throw new FatalProtocolException(note);
        }
    }


    private String getAuthenticationType()
        throws KT.KillPendingException, FatalProtocolException {

        String type;
        Vector responses = null;
        CapabilityResponse resp = null;

        // Send out the capabilities command.
        try {
            sendCommand(CAPABILITY, new String[]{}, false);
            responses = getResponse();

        }
        catch(IOException ioe) {
            Object note = mNotifier.notifyMajorProblem(0,"imap/authentication","Connection failure",ioe);
            throw new FatalProtocolException(note);
        }


        // Check to see if the reply is successfull and see if it
        // has any authentication entries.
        resp = new CapabilityResponse(Integer.toHexString(mCmdTag), responses);
        // When CAPABILITY fails, the empty string matches neither SASL type, so authenticate goes
        // straight to the LOGIN command.
        type = "";

        if (resp.isSuccessfull()) {
            type = resp.getAuthenticationType();
        } else {
            String fail = resp.getReasonForFailure();
            LOGGER.warning("CAPABILITY command failed : " + fail);
        }

        KT.checkKillPending();
        return type;
    }

    private boolean authenticate(String authType)
        throws KT.KillPendingException, FatalProtocolException, IOException {

            // Picks the SASL mechanism by name, ignoring case; any other name yields false so the
            // caller falls back to LOGIN.
            if (authType.compareToIgnoreCase("login") == 0) {
                return authenticateUsingLogin();
            } else if (authType.compareToIgnoreCase("plain") == 0) {
                return authenticateUsingPlain();
            }
            return false;
    }


    private boolean authenticateUsingLogin()
        throws KT.KillPendingException, FatalProtocolException, IOException {

        Vector v = null;
        AuthenticationResponse ar = null;
        String u = null;

        {
            String arg[] = new String[]{ "LOGIN" };
            sendCommand(AUTHENTICATE, arg, false);
            v = getResponse();
        }
        // The tag is read after sendCommand because buildCommandLine has already advanced mCmdTag
        // to the tag just sent.
        ar = new AuthenticationResponse(Integer.toHexString(mCmdTag), v);

        if (ar.isCommandContinuation()) {
            // Send out the username.
            byte[] userName = IOUtil.base64Encode(mUserId.getBytes());
            // The base64 user name answers the server's first "+" prompt. getResponse stops at the
            // next "+" or tagged line, so each exchange reads only up to the following prompt, and
            // the responses accumulate in ar.
            sendCommandContinuation(new Text(userName));
            ar.addResponse(getResponse());
            if (ar.isCommandContinuation()) {
                // Send out the password.
                byte [] password = IOUtil.base64Encode(mPassword.getBytes());
                // The password goes out masked, so logs and traces show only asterisks of the same
                // length.
                sendCommandContinuationMasq(new Text(password));
                ar.addResponse(getResponse());

                if (ar.isSuccessfull()) {
                    return true;
                }
            }
        }

        LOGGER.info("login authentication failed");
        KT.checkKillPending();

        u = ar.getReasonForFailure();
        LOGGER.info(u != null ? u : "Failure reason unknown");

        return false;
    }


    private boolean authenticateUsingPlain()
        throws KT.KillPendingException, FatalProtocolException, IOException {

        Vector v = null;
        AuthenticationResponse ar = null;
        String u = null;

        {
            String arg[] = new String[]{ "PLAIN" };
            sendCommand(AUTHENTICATE, arg, false);
            v = getResponse();
        }
        ar = new AuthenticationResponse(Integer.toHexString(mCmdTag), v);

        if (ar.isCommandContinuation()) {

            // SASL PLAIN: NUL user NUL password
            byte [] userBytes = mUserId.getBytes();
            byte [] passBytes = mPassword.getBytes();
            // The SASL PLAIN message has the layout NUL, user, NUL, password. For user "u" and
            // password "pw" the array is 1+2+2 = 5 bytes: 0, 'u', 0, 'p', 'w'. It is then sent
            // base64 encoded in one continuation line.
            byte [] auth = new byte[userBytes.length + passBytes.length + 2];
            System.arraycopy(userBytes, 0, auth, 1, userBytes.length);
            auth[0] = 0;
            auth[userBytes.length+1] = 0;
            System.arraycopy(passBytes, 0, auth, userBytes.length+2, passBytes.length);
            byte [] encodedAuth = IOUtil.base64Encode(auth);
            sendCommandContinuationMasq(new Text(encodedAuth));
            ar.addResponse(getResponse());
            if (ar.isSuccessfull()) {
                return true;
            }
        }

        LOGGER.info("plain authentication failed");
        KT.checkKillPending();
        u = ar.getReasonForFailure();
        LOGGER.info(u != null ? u : "Failure reason unknown");

        return false;
    }

    private Object login(   )
        throws KT.KillPendingException, FatalProtocolException, IOException {

        Vector responses = null;
        LoginResponse lr = null;

        {
            // Both credentials are sent as quoted strings with embedded quotes and backslashes
            // escaped. The masked send hides the last argument, the password, in logs.
            String args[] = new String[]{ quote(mUserId), quote(mPassword) };
            sendCommandMasq(LOGIN, args, false);
            responses = getResponse();
        }

        lr = new LoginResponse(Integer.toHexString(mCmdTag), responses);
        // Success returns null. Failure returns the note from notifyMajorProblem so the caller can
        // report the rejected credentials without a fatal abort.
        if (lr.isSuccessfull()) {
            KT.checkKillPending();
            return null;
        } else {
            // Wrong Username or Password. Try again?
            LOGGER.info("Login failed");
            KT.checkKillPending();
            String s = lr.getReasonForFailure();
            Object note = mNotifier.notifyMajorProblem(0,"imap/authentication",s);
            return note;
        }
    }

    public MessageListElement[] getMessageList()
        throws KT.KillPendingException, FatalProtocolException {

        Vector msgList = new Vector();
        // Each folder must be selected before its entries are gathered, because
        // gatherMessageEntries reads the message count that selectFolder stores.
        for(Iterator it = gatherFolderList().iterator(); it.hasNext();) {
            selectFolder((String) it.next()); //select the folder one by one
            copyTo(msgList,gatherMessageEntries()); //copy into msgList
        }
       return (MessageListElement[]) msgList.toArray(new MessageListElement[msgList.size()]);
    }

    private void copyTo(Vector v, Object[] obj) {
      // Appends every element of obj to v in order; an empty array adds nothing.
      for(int i=0,length=obj.length; i < length; i++) v.add(obj[i]);
    }

  
    /**
     * Fetches the body of the given message and returns it as an rfc822 item.
     */
    public Item getMessage(MessageListElement me)
        throws KT.KillPendingException, FatalProtocolException, MinorProtocolException {

        try {
            Item result = null;
            FetchInteractionResponse fir = null;
            {
                String[] args = new String[]{ BODYPEEK.toString() };
                // Fetches the body by sequence number with BODYPEEK, the argument constant that
                // name refers to; the third argument puts the item in parentheses after the
                // number.
                sendCommand(FETCH,  new Text(new Integer(me.seqNo).toString()),args, true);
            }
            // Only the first line is read here, because the body that follows is a literal of a
            // known byte count, not line-based text.
            Text t = getResponseLine();
            Vector lines = new Vector();
            lines.addElement(t);
                       
            // Verify the response and see if we need to do anything
            // more.
            int octetCount;
                int l;
            String[] args = new String[]{ BODY.toString() };
            fir = new FetchInteractionResponse(Integer.toHexString(mCmdTag), args, lines);
            // When the first line announces a literal, its octet count says exactly how many raw
            // bytes to copy before line reading resumes. Any other reply skips the copy and ends
            // in a minor failure below.
            if (fir.isWaitingForOctet()) {
                octetCount = fir.getOctetCount();
                LOGGER.finer("COUNT" + octetCount);
                mISF.done().in.close(); // drops what a fetch that failed part way left behind
                mBytesSaved = 0;
                KT ktThread = KT.currentKTThread();
                int octetReceived = 0;
                // Copies the literal straight from mBuffer. For example, with 1500 octets and 1024
                // bytes already buffered, all 1024 are saved, the buffer is refilled, and the loop
                // then saves 476 more from the new data.
                while (octetReceived < octetCount) {
                    KT.checkKillPending(ktThread);
                    l = mPos;
                    int available_in_buffer = mLast - mPos;
                    LOGGER.finer("AVAILABLE IN BUFFER" + available_in_buffer);
                    // Enough buffered bytes finish the literal. mPos advances past it so the rest
                    // of that line stays in the buffer for the next line read.
                    if (available_in_buffer >= octetCount - octetReceived) {
                        saveData(mISF, l, octetCount - octetReceived);

                        LOGGER.finer("SAVED DATA " + mBytesSaved);
                        mPos += octetCount - octetReceived ;
                        octetReceived = octetCount;
                        mByteCount +=octetCount;
                        mMsgCount +=1;
                        break;
                    } else {
                        LOGGER.finer("SAVE DATA" + (mLast - l));
                        saveData(mISF, l, mLast - l);
                        // fillBuffer writes at mPos, so resetting it first makes the refill start
                        // at the front of the now-consumed buffer.
                        mPos = 0;
                        octetReceived += (mLast - l) ;
                        fillBuffer();
                        // A refill that yields no bytes means the stream ended mid-literal, which
                        // is reported as a minor problem for this message.
                        if (mPos >= mLast)
                            throw new MinorProtocolException(mNotifier.notifyMinorProblem(0,"imap/list/message","Unexpected end of stream"));
                    }
                }// endwhile

                // Reads the remainder of the line that follows the literal and hands it to the
                // parser as the end of that data item.
                Text text = getResponseLine();
                fir.receiveOctetsDone(fir.msgDataItemWaitingFor(), text);


                //Get Remaining data
                while(!fir.isComplete()) {
                    // Lines are read until the parser sees the tagged completion, so the next
                    // command starts on a clean stream.
                    KT.checkKillPending(ktThread);
                    Text tt = getResponseLine();
                    LOGGER.finer( "REMAINING DATA "+ tt);
                    fir.addResponseLine(tt);
                }

                if (fir.isSuccessfull()) {
                    KT.checkKillPending(ktThread);
                    // done() returns what was written since the earlier drain as a stream and
                    // size, which becomes the rfc822 item.
                    ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                    result = new Item("message/rfc822",data.in,data.size,null,new String[0],new String[0]);
                    return result;
                }
            }
            // Reached when no literal was announced or the tagged reply was not successful; the
            // parser's reason becomes the minor exception's message.
            mErrorResponse = fir;
            throw new MinorProtocolException(mErrorResponse.getReasonForFailure());
        } catch(IOException ex) {
           // Any socket error during the fetch ends the session as fatal rather than skipping the
           // message.
           Object note = mNotifier.notifyMajorProblem(0,"imap/list/message","Internal Problem");
           throw new FatalProtocolException(note);
        }
    }


    /**
     * Writes length bytes starting at offset l of mBuffer and adds them to the per-message count;
     * it does not move mPos.
     */
    private void  saveData(OutputStream outs,int l, int length) 
        throws IOException  {
               outs.write(mBuffer,l,length);
               mBytesSaved += length;
    }

    public void deleteMessage(MessageListElement me)
        throws KT.KillPendingException, FatalProtocolException {

        // A single message is addressed as the range n:n, so message 7 becomes 7:7.
        String msgStr = new Integer(me.seqNo).toString();
        Text msgSeq = new Text(msgStr + ":" + msgStr);
        deleteMessages(msgSeq);
    }

    private void  deleteMessages(Text msgSeq) throws KT.KillPendingException, FatalProtocolException {

        FetchResponse fr = null;
        Object note = null;

        // Adds the deleted flag with the silent variant of the flag change; messages are removed
        // only when expungeOperation runs.
        String args[] = new String[]{ PLUSFLAGSSILENT.toString(), "(" + DELETED.toString() + ")" };
        try {
            sendCommand(STORE, msgSeq, args, false);
            fr = new FetchResponse(Integer.toHexString(mCmdTag), args, 
                          getResponse());

            // A refused STORE is fatal, since later sequence numbers in the session depend on the
            // server state.
            if (!fr.isSuccessfull()) {
               KT.checkKillPending();
               mErrorResponse = fr;
               note = mNotifier.notifyMajorProblem(0,"imap/delete",mErrorResponse.getReasonForFailure());
               throw new FatalProtocolException(note);
            } else {
                KT.checkKillPending();
            }
        } catch (IOException ex) {
               note = mNotifier.notifyMajorProblem(0,"imap/delete","Error while deleting message",ex);
               throw new FatalProtocolException(note);
        }
    }

    /**
     * Permanently removes the messages flagged for deletion in the selected folder; endSession
     * calls it unless testing mode is on.
     */
    protected void  expungeOperation()  throws FatalProtocolException {

        ExpungeResponse er = null;
        Object note = null;

        try {
            sendCommand(EXPUNGE, new String[] {}, false);
            er = new ExpungeResponse(Integer.toHexString(mCmdTag),getResponse());

            if (!er.isSuccessfull()) {
               mErrorResponse = er;
               note = mNotifier.notifyMajorProblem(0,"imap/expunge",mErrorResponse.getReasonForFailure());
               throw new FatalProtocolException(note);
             }
        }
        catch(IOException ie) {
            note = mNotifier.notifyMajorProblem(0,"imap/expunge","Failed to delete",ie);
            throw new FatalProtocolException(note);
        }
    }

    /**
     * A rejected LOGOUT is raised as IOException, which endSession catches and reports as a minor
     * problem.
     */
    private void logOut() throws FatalProtocolException, IOException  {

        LogoutResponse lr = null;
        sendCommand(LOGOUT, new String[] {}, false);
        lr = new LogoutResponse(Integer.toHexString(mCmdTag),getResponse());
        if (!lr.isSuccessfull()) {
            mErrorResponse = lr;
            LOGGER.info("Logout Failed");
            // XXX: This looks wrong: shouldn't this be a the
            // generation of a Notify with
            // FatalProtocolException?
            throw new IOException("Logout Failed");
        }
    }

    /**
     * Expunge is skipped in testing mode, so flagged messages stay on the server. Failures of
     * expunge and logout are reported as minor, and cleanUp then closes the streams and socket in
     * either case.
     */
    public void endSession(boolean testingMode) {

        try {

            if (!testingMode) {
                expungeOperation();
            }
        } catch (FatalProtocolException fe) {
             mNotifier.notifyMinorProblem(0,"imap/expunge",fe.getMessage(),fe);
        }

        try {
            logOut();
        }
        catch (IOException ex) {
            mNotifier.notifyMinorProblem(0,"imap/logout","Error while logging out.",ex);
        } catch(FatalProtocolException fe) {
            mNotifier.notifyMinorProblem(0,"imap/logout","Error while logging out.",fe);
        }
        LOGGER.finer("Successfully logged out");
        cleanUp();
    }


    /**
     * The list holds one folder, INBOX, so getMessageList covers only that mailbox.
     */
    private Vector gatherFolderList() {

        Vector v = new Vector();
        v.addElement("INBOX");
        return v;
    }

    /**
     * Selects the folder and stores its EXISTS count in mNoMsgs; I/O errors and a refused SELECT
     * both end the session as fatal.
     */
    private void selectFolder(String folderName)
        throws FatalProtocolException {

        SelectResponse sr = null;
        Object note = null;
        {
            String[] folderArgs = new String[]{folderName};
            try {
               sendCommand(SELECT, folderArgs, false);
               sr = new SelectResponse(Integer.toHexString(mCmdTag), getResponse());
            } catch(IOException ex) {
                 note = mNotifier.notifyMajorProblem(0,"imap/list","Error while selecting folder");
                 throw new FatalProtocolException(note);
            }
            if (!sr.isSuccessfull()) {
                mErrorResponse = sr;
                LOGGER.info(folderName + "cannot be selected:");
                note = mNotifier.notifyMajorProblem(0,"imap/list","Select "+ folderName +" Failed");
                throw new FatalProtocolException(note);
            }
            LOGGER.finer("Selected : " + folderName);
            mNoMsgs = sr.getExists();
            LOGGER.info("NO OF MESSAGES: "+mNoMsgs);
        }
    }

    private MessageListElement[] gatherMessageEntries()
        throws FatalProtocolException {

        {
            Vector ml = new Vector();

            // With no messages, no FETCH is sent and an empty array is returned.
            if (mNoMsgs > 0) {
                //Each fetch operation covers at most 51 messages.
                String[] args= new String[] {SIZE.toString(),UID.toString()};
                int msgseq = 1;
                FetchResponse fr = null;
                Object note = null;
                try {
                    // Requests go out in ranges of 51 messages. With 120 messages the ranges are
                    // 1:51 and 52:102, and the remainder 103:120 is sent below; with exactly 51
                    // messages the loop sends 1:51 and no remainder is left.
                    while(msgseq + 50 <= mNoMsgs) {
                         Text msgSet = new Text(msgseq + ":" + (msgseq + 50));
                         sendCommand(FETCH, msgSet, args, true);
                         fr = new FetchResponse(Integer.toHexString(mCmdTag), args,getResponse());
                         if (!fr.isSuccessfull()) {
                            mErrorResponse = fr;
                            note = mNotifier.notifyMajorProblem(1,"imap/list",mErrorResponse.getReasonForFailure());
                            throw new FatalProtocolException(note);
                         } else {
                           // Parsed entries are appended to ml, so the results of every range
                           // collect in sequence order.
                           fr.getDetails(mNotifier,ml);
                         }
                         msgseq += 51;
                    }// endwhile
                    // Sends the last, shorter range; msgseq is the first message not yet
                    // requested.
                    if (msgseq <= mNoMsgs) {
                        Text msgSet = new Text(msgseq + ":" + (mNoMsgs));
                        sendCommand(FETCH, msgSet, args, true);
                        fr = new FetchResponse(Integer.toHexString(mCmdTag),args,getResponse());
                        if (!fr.isSuccessfull()) {
                            mErrorResponse = fr;
                            note = mNotifier.notifyMajorProblem(1,"imap/list",mErrorResponse.getReasonForFailure());
                            throw new FatalProtocolException(note);

                        } else {
                            fr.getDetails(mNotifier,ml);
                        }
                    }
                } catch(IOException ex) {
                     note = mNotifier.notifyMajorProblem(0,"imap/list","Error while gathering the message entries in the folder",ex);
                     throw new FatalProtocolException(note);
                }
            }

            return (MessageListElement[]) ml.toArray(new MessageListElement[ml.size()]);
        }
     }

    /**
     * Reads exactly one line, the server greeting. A good greeting returns true and records
     * whether login is still needed; a bad one returns false, and connect then reports the line as
     * invalid.
     */
    public final boolean  getServerSalute()
    throws FatalProtocolException,KT.KillPendingException {
        boolean b = false;
        try {
            Text t = getResponseLine();
            Vector lines = new Vector();
            lines.addElement(t);
            GreetingResponse gr = new GreetingResponse(lines);
            if (gr.isSuccessfull()) {
                mAuthRequired = !gr.isPreAuth();
                KT.checkKillPending();
                b = true;
                protocolTraceLog("Connected");
            } else {
                KT.checkKillPending();
                protocolTraceLog("Invalid response:");
            }
        } catch(IOException ioe) {
            Object note = mNotifier.notifyMinorProblem(0, "imap/connection", "Invalid response:");
            throw new FatalProtocolException(note);
        }
        return b;
    }

    /**
     * Reads a response line from the server and returns it
     *
     * @return  the response line
     * @exception  IOException  if an I/O error occurs
     */
    private Text  getResponseLine()
    throws FatalProtocolException, IOException {
        // Reads bytes through read() until a newline and returns the line without its CR LF or
        // bare LF; the text is copied out of mRespBuf, which is reused for the next line.
        int i = 0;
        boolean flag = true;
        do {
            // The buffer doubles when full, copying the i bytes read so far, so a 300-byte line
            // grows it from 128 to 256 to 512.
            if (i >= mRespBuf.length) {
                byte[] b = new byte[mRespBuf.length * 2];
                System.arraycopy(mRespBuf, 0, b, 0, i);
                mRespBuf = b;
            }
            int b = read();
            // End of stream before a newline is fatal, after the partial line has been logged and
            // traced.
            if (b == -1) {
                if(LOGGER.isLoggable(Level.FINER))
                   LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i));
                protocolTraceLog("Get response: \"" + X.printable(mRespBuf, 0, i) + "\"");

                Object note = mNotifier.notifyMajorProblem(0,"imap/response","Unexpected end of stream");
                throw new FatalProtocolException(note);
            }
            mRespBuf[i] = (byte)b;
            if (mRespBuf[i] == '\n') {
                if(LOGGER.isLoggable(Level.FINER)) {
                   LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i + 1));
                }

                protocolTraceLog("Get response: \"" + X.printable(mRespBuf, 0, i + 1) + "\"");

                // A CR just before the LF is dropped too; a line of only "\r\n" becomes empty
                // text.
                if (i > 0 && mRespBuf[i - 1] == '\r') {
                    i--;
                }
                Text t = new Text(mRespBuf, 0, i);
                return t;
            }
            i++;
        } while (flag);
        return null;
    }

    /**
     * Gets the response of a command from the server.
     * Reads lines until the tagged line, a continuation line or an empty line.
     * @return  the lines of the response
     * @exception  IOException  if an I/O error occurs
      */
    private Vector  getResponse()
    throws FatalProtocolException, IOException {

        Text t;
        Vector v = new Vector();

        // Collects untagged lines until the line that starts with the current hex tag, a "+"
        // continuation request, or an empty line, and returns every line read, including the last
        // one.
        do {
            t = new Text(getResponseLine());
            v.addElement(t);
        }
        // Break on failing condition.
        while(!t.isEmpty()
              && (!t.toString().startsWith(Integer.toHexString(mCmdTag)))
              && (!t.toString().startsWith("+"))
             );
        return v;
    }

    private void sendCommandContinuationMasq(Text cmd) throws IOException {

        sendCommandContinuation(cmd,true);
    }


    private void sendCommandContinuation(Text cmd) throws IOException {

        sendCommandContinuation(cmd, false);
    }

    /**
     * Appends CR LF and sends the text as is. When masking, logs and traces show asterisks
     * matching the whole line length, CR LF included.
     */
    private void sendCommandContinuation(Text cmd, boolean mask) throws IOException {

        StringBuffer buf = new StringBuffer();
        String c = null;
        byte [] tosend = null;

        buf.append(cmd.toString());
        buf.append("\r\n");
        c = buf.toString();
        tosend = c.getBytes();

        LOGGER.finer("Client: " + (mask ? masqPassword(c.length()) : c));
        if (mask == true) {
            protocolTraceLog ("Send request: \"" + masqPassword(c.length()) + "\"");
        } else {
            protocolTraceLog("Send request: \"" + X.printable(tosend) + "\"");
        }
        write(tosend);
    }

    private void sendCommandMasq(Text cmd, String[] args, boolean parenthesize) throws IOException {

        sendCommand(cmd, args, parenthesize, true);
    }

    private void sendCommand(Text cmd, String[] args, boolean parenthesize) throws IOException {

        sendCommand(cmd, args, parenthesize, false);
    }

    /**
     * Sends a command; when masking, the last argument is replaced by
     * asterisks in the logs.
     */
    private void sendCommand(Text cmd, String[] args, boolean parenthesize, boolean mask) throws IOException {

        // The line already carries the new tag, because buildCommandLine increments mCmdTag.
        byte [] line = buildCommandLine(cmd, args, parenthesize);

        if (mask == true) {
            String tmp = new String(line);
            // Masking starts just before the last occurrence of the final argument and covers it
            // and the CR LF. For a line ending in "pw" plus CR LF, the quoted password of 4
            // characters and the 2 line-end bytes become 6 asterisks.
            int ind = tmp.lastIndexOf(args[args.length - 1]) - 1;
            String nw = tmp.substring(0, ind+1);
            String mpwd = masqPassword(tmp.length() - (ind+1));
            nw = nw + mpwd;
            if (LOGGER.isLoggable(Level.FINER)) {
                 LOGGER.finer("Client: " + X.printable(nw.getBytes()));
            }
            protocolTraceLog("Send request: \"" + X.printable(nw.getBytes()) + "\"");
        } else {
          if (LOGGER.isLoggable(Level.FINER)) {
              LOGGER.finer("Client: " + X.printable(line));
          }
          protocolTraceLog("Sent request: \"" + X.printable(line) + "\"");
        }
        write(line);
    }

    private void sendCommand(Text cmd,  Text msgSet, String[] args, boolean parenthize) throws IOException {

        // Puts the message set right after the command name, so the parenthesized items come after
        // it, as in a tag, FETCH, 1:51, then the item list.
        sendCommand(new Text(cmd + " " + msgSet) , args, parenthize);
    }

    /**
     * Wraps s in double quotes and puts a backslash before each quote or backslash inside it, so
     * a"b becomes "a\"b".
     */
    private static String quote(String s) {
        StringBuffer b = new StringBuffer(s.length() + 2);
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                b.append('\\');
            b.append(c);
        }
        b.append('"');
        return b.toString();
    }

    /**
     * Returns len asterisks; zero or a negative length gives an empty string.
     */
    private String masqPassword(int len){
        StringBuffer b = new StringBuffer(len);
        while (0 < len--) {
           b.append('*');
        }
       return b.toString();
    }

    private byte[] buildCommandLine(Text cmd, String[] args, boolean parenthezise) {
        StringBuffer  sb = new StringBuffer();
        // Pre-increment: every command gets a new tag, and the field keeps it for matching the
        // reply.
        sb.append(Integer.toHexString(++mCmdTag));
        sb.append(' ');
        sb.append(cmd.toString());
        boolean done = false;
        for (int i = 0; i < args.length; i++) {
            sb.append(' ');
            // The opening parenthesis goes before the first argument only, and the closing one
            // after the last, so several arguments form one list.
            if (parenthezise && !done) {
                sb.append('(');
                done = true;
            }
            String s = args[i];
            // An empty argument is sent as a pair of quotes so it still counts as an argument on
            // the line.
            sb.append(s.length() != 0 ? s : "\"\"");
        }
        if (parenthezise)
            sb.append(')');

        sb.append("\r\n");

        return sb.toString().getBytes();
    }

    /**
     * Returns an unconnected socket, either from the factory SecurableConnection supplies or a
     * plain one, and stores it in mSocket; connect connects it afterwards.
     */
    protected Socket createSocket(boolean ssl) throws IOException {
        if (ssl) {
            mSocket =  SecurableConnection.getSSLFactory().createSocket();
        } else {
            mSocket = new Socket();
       }
       return mSocket;
    }

    public void connect(String server,
                        int port, boolean useSSL, int timeout )
        throws KT.KillPendingException, FatalProtocolException {

        mServer = server;
        // Port 0 selects the standard IMAP port: 993 with SSL, 143 without. Any other value is
        // used as given.
        mPort = port == 0 ? (useSSL ? 993 : 143) : port;

        try {
            mSocket = createSocket(useSSL);
            // The timeout bounds each later blocking read, such as the greeting and response
            // reads; the one-argument Socket.connect used next waits with no timeout of its own.
            mSocket.setSoTimeout(timeout);
            protocolTraceLog("Connecting to " + mServer + ":" + mPort + (useSSL ? "(With SSL)" : "(Without SSL)") );
            mSocket.connect(new InetSocketAddress(mServer, mPort));
            SecurableConnection.verifyHostName(mSocket);
        } catch (BindException be) {
            // BindException, ConnectException, NoRouteToHostException and PortUnreachableException
            // extend SocketException, so their handlers must come before the SocketException
            // handler. The reported server name includes the port only when it is not 143.
            LOGGER.warning("Bind Exception occured");
            String lServer = null;
            if (mPort != 143)
               lServer = mServer + ':' + String.valueOf(mPort);
            else
               lServer = mServer;
            Object note = mNotifier.notifyMajorProblem(0,"imap/connection",lServer + ": " + "Unable to connect",be);
            protocolTraceLog(server + ": " + "Unable to connect");
            throw new FatalProtocolException(note);
        } catch (ConnectException ce) {
            LOGGER.warning("Connect Exception occured");
            String lServer = null;
            if (mPort != 143)
               lServer = mServer + ':' + String.valueOf(mPort);
            else
               lServer = mServer;
            Object note = mNotifier.notifyMajorProblem(0,"imap/connection",lServer + ": " + "Unable to connect",ce);
            protocolTraceLog(server + ": " + "Unable to connect");
            throw new FatalProtocolException(note);
        } catch (NoRouteToHostException nrte) {
            LOGGER.warning("No Route to Host Exception occured");
            String lServer = null;
            if (mPort != 143)
               lServer = mServer + ':' + String.valueOf(mPort);
            else
               lServer = mServer;
            Object note = mNotifier.notifyMajorProblem(0,"imap/connection",lServer + ": " + "Unable to reach server",nrte);
            protocolTraceLog(server + ": " + "Unable to reach server");
            throw new FatalProtocolException(note);
        } catch (PortUnreachableException pe) {
            LOGGER.warning("Port Unreachable Exception occured");
            String lServer = null;
            if (mPort != 143)
               lServer = mServer + ':' + String.valueOf(mPort);
            else
               lServer = mServer;
            Object note = mNotifier.notifyMajorProblem(0,"imap/connection",lServer + ": " + "Unable to reach server",pe);
            protocolTraceLog(server + ": " + "Unable to reach server");
            throw new FatalProtocolException(note);
        } catch (UnknownHostException uoe) {
            LOGGER.warning("Unknown Host Exception occured");
            String lServer = null;
            if (mPort != 143)
               lServer = mServer + ':' + String.valueOf(mPort);
            else
               lServer = mServer;
            Object note = mNotifier.notifyMajorProblem(0,"imap/connection",lServer + ": " + "Cannot resolve server",uoe);
            protocolTraceLog(server + ": " + "Cannot resolve server");
            throw new FatalProtocolException(note);
        } catch (SocketException ioe) {
            LOGGER.warning("Socket Exception occured");
            Object note = mNotifier.notifyMajorProblem(0,"imap/connection","Network error",ioe);
            protocolTraceLog("Network error");
            throw new FatalProtocolException(note);
        } catch (SSLException e) {
            String lServer = null;
            if (mPort != 143)
               lServer = server + ':' + String.valueOf(mPort);
            else
               lServer = server;
            // SSL errors raised while creating or connecting the socket are reported here, before
            // any explicit handshake.
            Object note = mNotifier.notifyMajorProblem(0,"imap/connection",lServer + ": General SSL error",e);
            LOGGER.warning(lServer + ": General SSL error.");
            LOGGER.warning(X.getFullDescription(e));
            protocolTraceLog(server + ": General SSL error.");
            throw new FatalProtocolException(note);
        } catch (SocketTimeoutException ste) {
            LOGGER.warning("Socket timeout occured");
            Object note = mNotifier.notifyMajorProblem(0, "imap/connection", "Network timeout error", ste);
            protocolTraceLog("Network timeout error");
            throw new FatalProtocolException(note);
        } catch (ProtocolException pe) {
            LOGGER.log(Level.SEVERE, "Protocol Exception occured", pe);
            Object note = mNotifier.notifyMajorProblem(0, "imap/connection", "Network error", pe);
            protocolTraceLog("Protocol Exception occured");
            throw new FatalProtocolException(note);
        } catch (IOException ex) {
            // The broad IOException and Throwable handlers come last so the specific cases above
            // take precedence.
            LOGGER.warning("IOException at connect");
            Object note = mNotifier.notifyMajorProblem(0,"imap/connection","Failed to connect",ex);
            throw new FatalProtocolException(note);
        } catch(Throwable tt) {
            LOGGER.warning(X.getFullDescription(tt));
            Object note = mNotifier.notifyMajorProblem(0,"imap/connection",tt.getMessage(),tt);
            throw new FatalProtocolException(note);
        }

        // For SSL the handshake is started explicitly, so certificate and key errors surface here
        // with their own messages instead of on the first read. The specific SSL exceptions are
        // caught before the general SSLException.
        if(useSSL) {
           try {
               ((SSLSocket) mSocket).startHandshake();
           } catch (SSLHandshakeException e) {
               Object note = null;
               // A handshake failure caused by a CertificateException is reported as an untrusted
               // certificate; other handshake failures get the generic message.
               if (e.getCause() instanceof CertificateException) {
                   note = mNotifier.notifyMajorProblem(0,"imap/connection","" + mServer + ": " +
                         "Untrusted certificate", e);
                   LOGGER.warning(mServer + ": Untrusted certificate.");
                   protocolTraceLog(mServer + ": Untrusted certificate.");
               } else {
                  note = mNotifier.notifyMajorProblem(0,"imap/connection",""+ mServer + ": " +
                         "SSL handshake failed", e);
                  LOGGER.warning(mServer + ": SSL handshake failed.");
                  protocolTraceLog(mServer + ": SSL handshake failed.");
               }
               LOGGER.warning(X.getFullDescription(e));
               throw new FatalProtocolException(note);
           } catch (SSLKeyException e) {
               Object note = mNotifier.notifyMajorProblem(0,"imap/connection",""+ mServer + ": " +
                         "Bad SSL key", e);
               LOGGER.warning(mServer + ": Bad SSL key.");
               protocolTraceLog(mServer + ": Bad SSL key.");
               LOGGER.warning(X.getFullDescription(e));
               throw new FatalProtocolException(note);
           } catch (SSLPeerUnverifiedException e) {
               Object note = mNotifier.notifyMajorProblem(0,"imap/connection",""+ mServer + ": " +
                         "Peer not verifiable", e);
               LOGGER.warning(mServer + ": Peer not verifiable.");
               protocolTraceLog(mServer + ": Peer not verifiable.");
               LOGGER.warning(X.getFullDescription(e));
               throw new FatalProtocolException(note);
           } catch (SSLProtocolException e) {
               Object note = mNotifier.notifyMajorProblem(0,"imap/connection",""+ mServer + ": " +
                         "SSL protocol failure", e);
               LOGGER.warning(mServer + ": SSL protocol failure.");
               protocolTraceLog(mServer + ": SSL protocol failure.");
               LOGGER.warning(X.getFullDescription(e));
               throw new FatalProtocolException(note);
           } catch (SSLException e) {
               Object note = null;
               if (e.getCause() instanceof CertificateException) {
                   note = mNotifier.notifyMajorProblem(0,"imap/connection","" + mServer + ": " +
                         "Untrusted certificate", e);
                   LOGGER.warning(mServer + ": Untrusted certificate.");
                   protocolTraceLog(mServer + ": Untrusted certificate.");
               } else {
                   note = mNotifier.notifyMajorProblem(0,"imap/connection",""+ mServer + ": " +
                            "General SSL error", e);
                   LOGGER.warning(mServer + ": General SSL error.");
                   protocolTraceLog(mServer + ": General SSL error.");
               }
               LOGGER.warning(X.getFullDescription(e));
               throw new FatalProtocolException(note);
           } catch (IOException e) {
               Object note = mNotifier.notifyMajorProblem(0,"imap/connection","Failed to connect",e);
               throw new FatalProtocolException(note);
           }
        }

       try {
           // Streams are taken only after the handshake succeeds, and the greeting is read at
           // once, because the server speaks first in IMAP.
           mOut = mSocket.getOutputStream();
           mIn = mSocket.getInputStream();

           if (getServerSalute()) {
               return;
           }
    } catch (IOException e) {
            Object note = mNotifier.notifyMajorProblem(0,"imap/connection","Failed to connect.",e);
               throw new FatalProtocolException(note);
      }

          // Reached when the greeting is not accepted; mRespBuf still holds that greeting line,
          // which is included in the message.
          Object note = mNotifier.notifyMajorProblem(0,"imap/connection","Invalid response: " + new String(mRespBuf).trim());
          throw new FatalProtocolException(note);
    }

    public final void  write(byte[] b) throws IOException {
        // Sends the bytes as given; lines are built with their CR LF by the callers.
        mOut.write(b);
    }

    /**
     * Returns the next byte from the stream as 0-255, or -1 at end of stream.
     */
   public final int  read()
        throws IOException {

        // Serves buffered bytes first and refills only when mPos reaches mLast. The & 0xff keeps
        // byte values 128 to 255 from turning negative, so -1 can only mean end of stream.
        if (mPos < mLast)

           return mBuffer[mPos++] & 0xff;
        mPos = 0;
        fillBuffer();
        return mPos < mLast ? mBuffer[mPos++] & 0xff : -1;
    }

   public final void  fillBuffer()
      throws IOException {

      // With nothing available, it blocks for a single byte instead of spinning. Otherwise it
      // reads up to the available count, capped at the free space after mPos. In both cases mLast
      // ends at mPos when the stream has ended, so callers see no new bytes.
      int avl = mIn.available();
      if (avl == 0) {
           int b = mIn.read();

           if (b < 0) {
               mLast = mPos;
           } else {
               mBuffer[mPos] = (byte) b;
               mLast = mPos + 1;
           }
      } else {
          // Callers reset mPos to 0 before refilling, so in practice the cap is the whole
          // 1024-byte buffer.
          if (avl > mBuffer.length - mPos)
              avl = mBuffer.length - mPos;
          int n = mIn.read(mBuffer, mPos, avl);
          if (n <= 0) {
              mLast = mPos;
          } else {
              mLast = mPos + n;
          }

      }
  }

   /**
    * Closes the input, the output and the socket, ignoring close errors, then clears the fields,
    * so a second call finds them null and does nothing.
    */
   public final void cleanUp() {

       if (null != mIn) {
           try {
               mIn.close();
           } catch (IOException ioe) { }
       }
       if (null != mOut) {
           try {
               mOut.close();
           } catch (IOException  ioe) { }
       }
       if (null != mSocket) {
           try {
               mSocket.close();
           } catch(java.io.IOException ioe) { }
       }
       mSocket = null;
       mIn = null;
       mOut = null;
    }

    public String getMailBox() {

        // Holds the value authenticate built, or null if authenticate has not run.
        return mMailbox;
    }
    
    public void initializeExtraParams(AList alist) { } 	

    /**
         *Writes protocol tracing within protocol tracing boundaries
         *@param string Message to be logged
    */    
    private void protocolTraceLog(final String string){
		// Writes only when tracing was turned on at class load and a tracer was created.
		if (protocolTrace && protocolTracer != null)
		 	    protocolTracer.logProtocolTracing(string);
    }
}
