/*
 * Implements a POP3 client session over a plain or SSL socket. connect opens the socket, runs any
 * SSL handshake and reads the greeting; authenticate sends USER and PASS; getMessageList parses
 * the LIST reply and adds UIDL identifiers; getMessage streams one RETR body into an
 * ISFactoryOutputStream and wraps it as an Item; deleteMessage and endSession finish the session.
 * All server input passes through one shared 1024-byte buffer through read, fillBuffer and
 * getMessage, so each multi-line reply must be fully consumed before the next command is sent.
 * Failures are reported to the OpNotifier, and most are rethrown as FatalProtocolException or
 * MinorProtocolException carrying the returned note.
 */
package st.ata.mc.exim.pop3;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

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

public class Pop3StorageProtocol implements StorageProtocol, Pop3Constants {
  private static final Logger LOGGER = Logger.getLogger(Pop3StorageProtocol.class.getName());
  /**
   * Set to LOGGER only when the system property pop3.trace is true; otherwise null, which makes
   * traceLog do nothing.
   */
  private static Logger TRACE_LOGGER;

  /**
   * Session tracing through a ProtocolTracer; the tracer is created only when this flag is on, and
   * protocolTraceLog checks both.
   */
  private static boolean protocolTrace;
  private static ProtocolTracer protocolTracer=null;

  private final OpNotifier mNotifier;
  private final ISFactoryOutputStream mISF;
  private String mMailbox;
  /**
   * Running totals of bytes written to message streams by saveData and of messages completed by
   * getMessage; nothing resets them within an instance.
   */
  private int mByteCount, mMsgCount;
  /**
   * Text of the last status line after its status word; each sendCommand clears it and getResponse
   * fills it on OK or ERR, so error notes can quote the server's reason.
   */
  private Text mResp = new Text();


  private static final int BUFSZ = 1024, RESP_BUFSZ = 128;

  

  // information needed to establish connections to the POP server.
  private String mServer;
  private int mPort;
  // default POP port number for the chosen transport (995 with SSL, 110 without)
  private int DEFAULT_POP_PORT_NUMBER;

  private Socket mSocket;
  private InputStream mIn;
  private OutputStream mOut;
  /**
   * Holds one status line; getResponse doubles it when a line is longer, and the larger array is
   * kept for later replies.
   */
  private byte[] mRespBuf = new byte[RESP_BUFSZ];

  /**
   * Shared input window: the bytes of mBuffer from mPos up to mLast have been received but not
   * consumed. read, fillBuffer and getMessage all move these indexes, so a reply left half-read
   * would shift every later parse.
   */
  private byte[] mBuffer = new byte [BUFSZ];
  private int mPos = 0, mLast = 0;

  static {
	  // Protocol tracing is on when the ProtocolTrace property is absent; when it is present,
	  // Boolean.getBoolean counts only the value true, in any case, as on.
	  if(System.getProperty("ProtocolTrace")==null) {
	       protocolTrace=true;
	  }
	  else{
		  protocolTrace = Boolean.getBoolean("ProtocolTrace");			    
	  }
	  
	  if(protocolTrace) {
		  protocolTracer= new ProtocolTracer("pop3_session","pop3");
	  }
	  
	  // pop3.trace separately routes the state-level POP3TRACE messages to the class logger.
	  boolean trace = Boolean.getBoolean("pop3.trace");
	  if (trace) {
		  TRACE_LOGGER = LOGGER;
	  } else {
		  TRACE_LOGGER = null;
	  }
  }

    
  /**
   * One ISFactoryOutputStream serves every message of this instance; getMessage calls done on it
   * once a message is complete to get that message's stream and size.
   */
  public Pop3StorageProtocol(OpNotifier notifier) 
  {
    mISF = new ISFactoryOutputStream();
    mNotifier = notifier;
  }
  
  
  /**
   * Returns null when both USER and PASS get OK, returns the notifier's note when PASS is refused,
   * and throws FatalProtocolException when USER is refused or I/O fails. A pending kill request is
   * checked after each outcome and then surfaces as KillPendingException instead.
   */
  public Object authenticate(String username, String password, String mailbox) 
    throws KT.KillPendingException, StorageProtocol.FatalProtocolException{
 
    
     
	mMailbox   = mailbox == null
				? (mPort == 110
            		? "pop://" + mServer + "/" + username
            		: "pop://" + mServer + ":" + mPort + "/" + username)
            			: "pop://" + mailbox;
            
    LOGGER.info("Authenticating: " + username);
    try {
      if (!this.sendCommand(USER, username)) {
        KT.checkKillPending();
        Object note = mNotifier.notifyMajorProblem(
          0, 
          "pop3/authentication", 
          "Can't connect to " + username
         );

        throw new StorageProtocol.FatalProtocolException(note);
      }
      
      if (this.sendCommand(PASS, password)) {
        if(LOGGER.isLoggable(Level.FINE))
          LOGGER.fine("Authenticated");
        
        KT.checkKillPending();
        return null;
      } else {
        KT.checkKillPending();
        // After ERR, mResp holds the server's reason text; it is empty if the line matched neither
        // status word.
        Object note = mNotifier.notifyMajorProblem(
          0, 
          "pop3/authentication", 
          mResp.toString()
        );

        return note;
      }
     } catch (IOException ioe) {
        Object note = mNotifier.notifyMajorProblem(
          0, 
          "pop3/authentication", 
          "Failed to authenticate.",
          ioe
        );


      throw new StorageProtocol.FatalProtocolException(note);
    }
  }


  /**
   * Sends LIST and parses its multi-line body byte by byte with a state machine, then calls
   * getUidl to attach unique ids. Elements are keyed by the decimal message number, so a repeated
   * number keeps only its last line, and the returned array follows HashMap iteration rather than
   * message-number order.
   */
  public StorageProtocol.MessageListElement[] getMessageList() throws KT.KillPendingException, StorageProtocol.FatalProtocolException {
    Map n_messageMap = new HashMap();

    try {
      if (!this.sendCommand(LIST)) {
        Object note = mNotifier.notifyMajorProblem(0,"pop3/list", mResp.toString());
        throw new StorageProtocol.FatalProtocolException(note);
      }

      // START is the line start, MSGNO is inside the number, SPACE follows the separating space,
      // MSGSZ is inside the size, CR follows its carriage return, DOT follows a leading dot, DOTCR
      // follows dot and CR, END ends the listing.
      final int ST_START = 1, ST_MSGNO = 2, ST_SPACE = 3, ST_MSGSZ = 4,
                ST_CR = 5, ST_DOT = 6, ST_DOTCR = 7, ST_END = 8;

      int state = ST_START, msgNo = 0, msgSize = 0, b = -1;

     // Allow the listing to be interrupted.
	    KT ktThread = KT.currentKTThread();
	   
	  // Inside the switch, continue skips the test after it and break reaches it, so any byte that
	  // breaks at line start (a '.', or a CR or LF falling through) moves to ST_DOT. Trace for 1
	  // 120 CRLF . CRLF: digits give msgNo 1, the space, digits give size 120, CR moves to ST_CR,
	  // LF stores element 1, '.' moves to DOT, CR to DOTCR, LF to END.
	  while (ST_END != state && -1 != (b = this.read())) {
	        KT.checkKillPending(ktThread); 
		traceLog("state = " + state + "; read = " + b,Level.FINE);

	        
        switch (b) {
          // Spaces are skipped, except the first one after the message number, which switches to
          // reading the size.
          case ' ':
            if (ST_MSGNO == state)
              state = ST_SPACE;
            continue;
          // A CR outside a size line or the terminator line falls through the LF and '.' cases to
          // the break.
          case '\r':
            if (ST_MSGSZ == state || ST_DOT == state) {
              state = (ST_MSGSZ == state) ? ST_CR : ST_DOTCR;
              break;
            }
          case '\n':
            if (ST_CR == state) {
              state = ST_START;
              // The uid starts as null; getUidl fills it in only when the server accepts UIDL.
              StorageProtocol.MessageListElement me = new StorageProtocol.MessageListElement(msgNo, null, msgSize);
              n_messageMap.put(String.valueOf(msgNo), me);
              msgNo = msgSize = 0;
              continue;
            } else if (ST_DOTCR == state) {
              state = ST_END;
              break;
            }
            // NB: fall-through
          case '.':
            break;
          default:
            // Digits begin the number at line start and begin the size after the space; other
            // bytes, and digits in other states, are ignored.
            if ('0' <= b && '9' >= b) {

              if (ST_START == state || ST_SPACE == state)
                state = (ST_START == state) ? ST_MSGNO : ST_MSGSZ;
              if (ST_MSGNO == state) {
                msgNo *= 10;
                msgNo += b - '0';
              } else if (ST_MSGSZ == state) {
                msgSize *= 10;
                msgSize += b - '0';
              }
              continue;
            }
            continue;
        }

        if (ST_START == state)
          state = ST_DOT;
      }
      
      // The loop stops only at END or at end of stream, so b here is -1 whenever the listing was
      // cut short.
      if (ST_END != state) {
        Object note = mNotifier.notifyMajorProblem(
        	0 , "pop3/list", 
          "Unexpected char " + b
        );

        throw new StorageProtocol.FatalProtocolException(note);
      }

      if(LOGGER.isLoggable(Level.FINE))
        LOGGER.fine("Found: " + n_messageMap.size() + " messages");

      // An I/O failure during UIDL is fatal here, while a refused UIDL only logs inside getUidl.
      try {
        this.getUidl(n_messageMap);
      } catch (IOException ioe) {
        Object note = mNotifier.notifyMajorProblem(
        	0 , "pop3/list", 
          "Failed to get uid list"
        );
        throw new StorageProtocol.FatalProtocolException(note);
      }
      ArrayList l = new ArrayList();
      Iterator iter = n_messageMap.keySet().iterator();
      while(iter.hasNext()) {
        String key = (String)iter.next();
        l.add((StorageProtocol.MessageListElement)n_messageMap.get(key));
      }
      return (StorageProtocol.MessageListElement[]) l.toArray(new StorageProtocol.MessageListElement[l.size()]);
    } catch (IOException ioe) {
      Object note = mNotifier.notifyMajorProblem(
        	0 , "pop3/list", 
          "Failed to get message list.",
          ioe
        );

      throw new StorageProtocol.FatalProtocolException(note);
    }
  }


  /**
   * Sends UIDL and parses lines of message number, space and id with the same state scheme as
   * getMessageList, storing each id on the element with that number. Ids keep only printable ASCII
   * bytes 33 to 126. A refused UIDL leaves every uid null, and an unmatched number or a truncated
   * listing is a minor problem that does not throw.
   */
  protected final void getUidl(Map messageMap) throws IOException, KT.KillPendingException {

    long start = System.currentTimeMillis();
    if(sendCommand(UIDL))
    {
      final int ST_START = 1, ST_MSGNO = 2, ST_SPACE = 3, ST_UID = 4,
                ST_CR = 5, ST_DOT = 6, ST_DOTCR = 7, ST_END = 8;
      int uidCount = 0;

      int state = ST_START, msgNo = 0, b = -1;
      StringBuffer uid = new StringBuffer();

      // Allow the listing to be interrupted.
  	  KT ktThread = KT.currentKTThread();
      // Trace for 2 ab7 CRLF: digits give msgNo 2 and the space moves to SPACE. The printable 'a'
      // switches to UID and is appended, and so are 'b' and '7', because digits in UID skip the
      // number branch. CR and then LF store ab7 on element 2.
      while (ST_END != state && -1 != (b = this.read())) {
	      KT.checkKillPending(ktThread); 
	      
  	      traceLog("state = " + state + "; read = " + b,Level.FINE);


        switch (b) {
          case ' ':
            if (ST_MSGNO == state)
              state = ST_SPACE;
            continue;
          case '\r':
            if (ST_UID == state || ST_DOT == state) {
              state = (ST_UID == state) ? ST_CR : ST_DOTCR;
              break;
            }
          case '\n':
            if (ST_CR == state) {
              state = ST_START;
              // The lookup key has the same decimal form as the keys that getMessageList stores.
              StorageProtocol.MessageListElement me = (StorageProtocol.MessageListElement)messageMap.get(String.valueOf(msgNo));
              if(me == null)
                mNotifier.notifyMinorProblem(
        	0 , "pop3/uid", 
                  "No message for uid: " + uid.toString()
                );

              else
                me.uid = uid.toString();
              // Cleared per line so the next id starts empty; uidCount counts every id line,
              // including unmatched ones.
              uid.delete(0, uid.length());
              msgNo = 0;
              uidCount++;

              continue;
            } else if (ST_DOTCR == state) {
              state = ST_END;
              break;
            }
            // NB: fall-through
          case '.':
            break;
          default:
            if ('0' <= b && '9' >= b) {
              if (ST_START == state)
                state = ST_MSGNO;
              if (ST_MSGNO == state) {
                msgNo *= 10;
                msgNo += b - '0';
                continue;
              }
            }

            // The first printable byte after the space begins the id; bytes outside 33 to 126 are
            // dropped.
            if (ST_SPACE == state && 33 <= b && 126 >= b)
              state = ST_UID;

            if (ST_UID == state && 33 <= b && 126 >= b)
              uid.append((char)b);

            continue;
        }
        if (ST_START == state)
          state = ST_DOT;
      }
      // Unlike LIST, an incomplete UIDL listing is only a minor problem, and the ids already
      // stored are kept.
      if (ST_END != state) {
        mNotifier.notifyMinorProblem(
          0, "pop3/uid", 
          "Unexpected char " + b
        );
      }

      if(LOGGER.isLoggable(Level.FINE)) {
        long end = System.currentTimeMillis();
        LOGGER.fine("Downloaded " + uidCount + " uids in " + (end - start) + " ms");
      }
    } else
      LOGGER.info("Pop3 server doesn't support UIDL.");
  }

  /**
   * Sends RETR for the element's seqNo and copies the body straight from mBuffer into mISF,
   * removing stuffing dots and stopping at the CRLF . CRLF terminator. Bytes are written in runs
   * from start to the current position, and start is moved past each dropped dot. A refused RETR
   * or a stream ending mid-message throws MinorProtocolException; I/O errors throw
   * FatalProtocolException.
   */
  public Item getMessage(StorageProtocol.MessageListElement me) throws KT.KillPendingException, 
    StorageProtocol.FatalProtocolException, StorageProtocol.MinorProtocolException  {
      try {
        if (!this.sendCommand(RETR, String.valueOf(me.seqNo))) {
          Object note = mNotifier.notifyMinorProblem(
          	0 , "pop3/list/messages", 
            mResp.toString()
          );
          throw new StorageProtocol.MinorProtocolException(note);
        }
  
        // The state records the tail seen so far: CR, CRLF, CRLF plus dot, or CRLF dot CR. The
        // state++ on LF relies on ST_CRLF directly following ST_CR.
        final int ST_START = 0, ST_CR = 1, ST_CRLF = 2, ST_CRLFDOT = 3,
                  ST_CRLFDOTCR = 4;

        Item result = null;
        // The body begins where getResponse stopped after the status line.
        int start = mPos;
        int toSave, len;
        int state = ST_START;
       
	KT ktThread = KT.currentKTThread();
	
        while(true) {

          if(mPos < mLast) {
	        KT.checkKillPending(ktThread); 

            switch(mBuffer[mPos++]) {
              case '\r':
                if(ST_CRLFDOT == state)
                  state = ST_CRLFDOTCR;
                else
                  state = ST_CR;
                break;
              case '\n':
                if(ST_CR == state) { // we have \r\n
                  state++;
                } else if(ST_CRLFDOTCR == state) { // we have \r\n.\r\n
                  // Example: with start 0 and the bytes a b CR LF . CR LF, mPos is 7 after the
                  // last LF and len is 4, so ab CRLF is saved and the dot line is dropped.
                  len = mPos - start - 3; // the data excludes the trailing .\r\n
                  mMsgCount++;
                  
				  saveData(mISF,start, len);
                  ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                  
                  result = new Item("message/rfc822", data.in, data.size, null, new String[0], new String[0]);
                  
                  return result;
                }
                else
                  state = ST_START;
                break;
              case '.':
                if(ST_CRLF == state) { // we have \r\n. , so it could be a terminating octet
                  state = ST_CRLFDOT;
                  continue;
                } else if(ST_CRLFDOT == state) { // we have have \r\n.. and we should get rid of .
                  // Doubled dot: everything before the first dot is saved and start moves to the
                  // second dot, which is kept. For a CR LF . . x with start 0, mPos is 5, len 3
                  // saves a CRLF and start 4 keeps the second dot.
                  len = mPos - start - 2;
                  saveData(mISF,start, len);
                  start = mPos - 1;
                  state = ST_START;
                }
                break;
              default:
                // A single dot followed by any other byte is a stuffing dot: the bytes before it
                // are saved and the run restarts at the current byte, dropping the dot.
                if(ST_CRLFDOT == state) { // we have \r\n.x, so we write \r\n and drop the .
                  len = mPos - start - 2;
                  saveData(mISF,start, len);
                  start = mPos - 1;
                }
                state = ST_START;  
            }
          } else {
              // shift last two octets or 1 octet if in last \r\n. or in \r\n.\r
              if(ST_CRLFDOT == state || ST_CRLFDOTCR == state) {
                  // The pending dot, or dot and CR, are copied to the front of mBuffer and
                  // refilling starts after them, so a terminator split across reads is still
                  // matched; the bytes before them are saved first.
                  toSave = (ST_CRLFDOT == state) ? 1 : 2;
                  len = mPos - toSave - start;
                  saveData(mISF,start, len);
                  mBuffer[0] = '.';
                  mBuffer[1] = '\r';
                  // With toSave 1, the CR written at index 1 is overwritten, because fillBuffer
                  // writes from mPos.
                  mPos = toSave;
              } else {
                  len = mPos - start;
                saveData(mISF,start, len);
                  mPos = 0;
              }
            // fillBuffer adds at least one byte unless the stream ended; in that case mLast equals
            // mPos and the message is reported as cut short.
            this.fillBuffer();
            if(mPos >= mLast) {
          Object note = mNotifier.notifyMinorProblem(
          	0 , "pop3/list/messages", 
            "Unexpected end of stream"
          );
          throw new StorageProtocol.MinorProtocolException(note);
            }
            // The saved bytes are no longer needed, so the next run starts at index 0, including
            // any carried dot.
            start = 0;
          }
        }
      } catch (IOException ioe) {
              Object note = mNotifier.notifyMajorProblem(
                0 , "pop3/list/messages", 
                "Failed to download message.",
                ioe
              );
        throw new StorageProtocol.FatalProtocolException(note);
      }
  }


  /**
   * Every body byte reaches the stream through here, so mByteCount grows by exactly what was
   * written.
   */
  private void saveData(OutputStream out, int start, int length) throws IOException
  {
    out.write(mBuffer, start, length);
    mByteCount += length;
  }

  /**
   * Sends DELE for the element's seqNo; a refusal and an I/O error are both fatal.
   */
  public void deleteMessage(StorageProtocol.MessageListElement me) throws KT.KillPendingException,
    StorageProtocol.FatalProtocolException {
      try {
          if (!this.sendCommand(DELE, String.valueOf(me.seqNo))) {
        Object note = mNotifier.notifyMajorProblem(
          0 , "pop3/list/delete", 
          "Failed to delete the message from the server."
        );
        throw new StorageProtocol.FatalProtocolException(note);
      }
      KT.checkKillPending();
    } catch (IOException ioe) {
              Object note = mNotifier.notifyMajorProblem(
                0 , "pop3/list/delete", 
                "Failed to delete the message from the server.",
                ioe
              );
      throw new StorageProtocol.FatalProtocolException(note);
    }
  }

  /**
   * Optionally sends RSET, then always sends QUIT and closes the connection. I/O errors from
   * either command only produce minor notes, so cleanUp still runs when the connection is already
   * broken; the OK or ERR result of the commands is not checked.
   */
  public void endSession(boolean reset)
  {

    if (reset) {
      try {
        this.sendCommand(RSET);
      } catch (IOException ioe) {
              mNotifier.notifyMinorProblem(
                0 , "pop3/endsession", 
                "Failed to reset."
              );
      }
    }

    try {
      this.sendCommand(QUIT);
    } catch (IOException ioe) {
              mNotifier.notifyMinorProblem(
                0 , "pop3/endsession", 
                "Failed to end session."
              );
    }
    this.cleanUp();
}

  /**
   * Reads one status line through read into mRespBuf, doubling the buffer as needed, and returns
   * true only when the line starts with OK. On ERR the reason text goes into mResp; any other line
   * returns false and leaves mResp unchanged. End of stream returns false after a minor note.
   */
  private boolean getResponse() throws IOException {

    // i is both the number of bytes stored and the next free index.
    for (int i = 0;; i++) {
      if (i >= mRespBuf.length) {
        byte[] newBuf = new byte[mRespBuf.length * 2];
        System.arraycopy(mRespBuf, 0, newBuf, 0, i);
        mRespBuf = newBuf;
      }
      int b = this.read();
      if (-1 == b) {
        if(LOGGER.isLoggable(Level.FINER))
          LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i));
        
		traceLog("Resp: " + X.printable(mRespBuf, 0, i), Level.INFO);
        protocolTraceLog("Get Resp: \"" +X.printable(mRespBuf, 0, i)+"\"");
        
        mNotifier.notifyMinorProblem(
                0 , "pop3/response", 
                "Unexpected end of stream"
          );
        return false;
      } else {
        mRespBuf[i] = (byte) b;
        if ('\n' == mRespBuf[i]) {
          if(LOGGER.isLoggable(Level.FINER))
            LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i + 1));

			traceLog("Resp: " + X.printable(mRespBuf, 0, i+1), Level.INFO);
	        protocolTraceLog("Get Resp: \"" +X.printable(mRespBuf, 0, i+1)+"\"");


          
          // After this, i is the line length without CR and LF.
          if (i > 0 && '\r' == mRespBuf[i - 1])
            i--;
          int len = OK.length();
          if (len <= i && OK.equals(mRespBuf, 0, len)) {
            // The reason starts one byte after the status word, which skips its separator; a line
            // holding only the word, or the word and one byte, gives an empty range starting at i.
            mResp.assign(mRespBuf, len + 1 < i ? len + 1 : i, i);
            return true;
          }
          len = ERR.length();
          if (len <= i && ERR.equals(mRespBuf, 0, len)) {
            mResp.assign(mRespBuf, len + 1 < i ? len + 1 : i, i);
          }
          return false;
        }
      }
    }
  }


  protected final boolean sendCommand(Text cmd) throws IOException {
    return this.sendCommand(cmd, null);
  }

  /**
   * Clears mResp, writes the command line and reads only the status line that follows, leaving any
   * multi-line body in mBuffer for the caller. For PASS, every log and trace shows stars of the
   * password's length instead of the real line.
   */
  protected final boolean sendCommand(Text cmd, String arg) throws IOException {

    mResp.assign(mRespBuf, 0, 0);

    byte[] line = this.buildCommandLine(cmd, arg);

    if(LOGGER.isLoggable(Level.FINER))
    {
      LOGGER.finer("Client: " + X.printable(cmd.equals(PASS) ? this.buildCommandLine(cmd, masqPassword(arg.length())) : line));
    }
    traceLog("Send: " + X.printable(cmd.equals(PASS) ? this.buildCommandLine(cmd, masqPassword(arg.length())) : line), Level.INFO);
    protocolTraceLog("Send request: \"" +X.printable(cmd.equals(PASS) ? this.buildCommandLine(cmd, masqPassword(arg.length())) : line)+"\"");
   

     
    this.write(line);
    return this.getResponse();
  }

  /**
   * Joins the command, an optional space and argument, and CRLF; String.getBytes encodes the line
   * in the platform default charset.
   */
  private final byte[] buildCommandLine(Text cmd, String arg) {
    StringBuffer sb = new StringBuffer();
    sb.append(cmd.toString());
    if (arg != null) {
      sb.append(' ');
      sb.append(arg);
    }
    sb.append("\r\n");

    return sb.toString().getBytes();

  }

  /**
   * Example: a length of 4 gives four stars.
   */
  String masqPassword(int len)
  {
    StringBuffer b = new StringBuffer(len);

    for(;len-- > 0;)
    {
      b.append('*');
    }

    return new String(b);
  }

  /**
   * Reads the greeting the server sends unasked after connecting; unlike sendCommand it does not
   * clear mResp first. Returns false on a non-OK greeting and throws FatalProtocolException on an
   * I/O error.
   */
  public final boolean getServerSalute() throws KT.KillPendingException, StorageProtocol.FatalProtocolException
  {
    try {
      if(this.getResponse())
      {
        KT.checkKillPending();
		protocolTraceLog("Connected");
		
        return true;
      }
      else
      {
        KT.checkKillPending();
        
		protocolTraceLog("Invalid response: \"" + mResp+"\"");
		        
		return false;
      }
    } catch(IOException ioe) {
      Object note = mNotifier.notifyMinorProblem(
              0 , "pop3/connection", 
              "Invalid response: " + mResp
            );

      throw new StorageProtocol.FatalProtocolException(note);
    }
  }


  private void traceLog(String message, Level level) {
	  if (TRACE_LOGGER != null) {
		  TRACE_LOGGER.log(level, "POP3TRACE " + message);
	  }
  }
  
  /**
   * Returns an unconnected socket and also stores it in mSocket; connect then sets its timeout and
   * connects it. Being protected, it can be overridden to supply another socket.
   */
  protected Socket createSocket(boolean useSSL) throws IOException {

  	if(useSSL)
  		mSocket = SecurableConnection.getSSLFactory().createSocket();
  	else
  		mSocket = new Socket();
  		
  	return mSocket;
  }
  
    
    /**
     * Runs the steps in order: create the socket, set the read timeout in milliseconds (0 means
     * none), connect, call SecurableConnection.verifyHostName, perform the SSL handshake when
     * useSSL is set, then open the streams and check the greeting. Every failure is logged, sent
     * to the notifier and rethrown as FatalProtocolException.
     */
    public void connect(String server, int port, boolean useSSL, int timeout) 
    						throws KT.KillPendingException, StorageProtocol.FatalProtocolException{
    
    mServer = server;
    // Port 0 selects the default port of the transport (995 with SSL, 110 without);
    // DEFAULT_POP_PORT_NUMBER controls whether error messages show the port.
    mPort = (port == 0)
          ? (useSSL ? 995 : 110)
          : port;
          
    DEFAULT_POP_PORT_NUMBER = (useSSL)
    						  ? 995
    						  : 110;

    try {
      mSocket = this.createSocket(useSSL);
      mSocket.setSoTimeout(timeout);
      
      protocolTraceLog("Connecting to "+mServer+":"+mPort + (useSSL ? "(With SSL)" : "(Without SSL)"));

      mSocket.connect(new InetSocketAddress(mServer, mPort));
      SecurableConnection.verifyHostName(mSocket);
      
    } catch (BindException be) {
      // Java requires subclass catches before their superclasses: the four exceptions before
      // SocketException are SocketExceptions, and SSLException, SocketTimeoutException and
      // ProtocolException are IOExceptions.
      LOGGER.warning("Bind Exception occured");
      String serverString;
      // The port is shown only when it differs from the transport's default, so port 110 without
      // SSL gives just the server name.
      if( mPort != DEFAULT_POP_PORT_NUMBER )
    	  serverString = mServer + ':' + String.valueOf(mPort);
      else
    	  serverString = mServer;

      Object note = mNotifier.notifyMajorProblem(
              0, "pop3/connection", 
              serverString + ": " + "Unable to connect",
		      be
            );

      protocolTraceLog(server + ": " + "Unable to connect");
      throw new StorageProtocol.FatalProtocolException(note);
      
    }catch (ConnectException ce) {
    	LOGGER.warning("Connect Exception occured");
    	String serverString;
    	if( mPort != DEFAULT_POP_PORT_NUMBER )
    		serverString = mServer + ':' + String.valueOf(mPort);
    	else
    		serverString = mServer;

    	Object note = mNotifier.notifyMajorProblem(
    			0, "pop3/connection", 
    			serverString + ": " + "Unable to connect",
    			ce
    	);

    	protocolTraceLog(server + ": " + "Unable to connect");
    	throw new StorageProtocol.FatalProtocolException(note);

    } catch (NoRouteToHostException nrte) {
        LOGGER.warning("No Route to Host Exception occured");
        String serverString;
        if( mPort != DEFAULT_POP_PORT_NUMBER )
	  serverString = mServer + ':' + String.valueOf(mPort);
        else
	  serverString = mServer;
       
        Object note = mNotifier.notifyMajorProblem(
              0, "pop3/connection", 
              serverString + ": " + "Unable to reach server",
		        nrte
            );
                
		protocolTraceLog(server + ": " + "Unable to reach server");
        throw new StorageProtocol.FatalProtocolException(note);
        
     } catch (PortUnreachableException pe) {
         LOGGER.warning("Port Unreachable Exception occured");
         String serverString;
         if( mPort != DEFAULT_POP_PORT_NUMBER )
			 serverString = mServer + ':' + String.valueOf(mPort);
		 else
			 serverString = mServer;

		protocolTraceLog(server + ": " + "Unable to reach server");
       
        Object note = mNotifier.notifyMajorProblem(
              0, "pop3/connection", 
              serverString + ": " + "Unable to reach server",
		      pe
            );
                
        throw new StorageProtocol.FatalProtocolException(note);
        
     }catch (UnknownHostException uoe) {
      LOGGER.warning("Unknown Host Exception occured");

      String serverString;
      if( mPort != DEFAULT_POP_PORT_NUMBER )
	  serverString = mServer + ':' + String.valueOf(mPort);
      else
	  serverString = mServer;

      Object note = mNotifier.notifyMajorProblem(
              0, "pop3/connection", 
              serverString + ": " + "Cannot resolve server",
		      uoe
            );

      protocolTraceLog(server + ": " + "Cannot resolve server");
      throw new StorageProtocol.FatalProtocolException(note);

    }catch(SocketException ioe) {
      LOGGER.warning("Socket Exception occured");
	  protocolTraceLog("Network error");
      
      Object note = mNotifier.notifyMajorProblem(
              0, "pop3/connection", 
              "Network error",
		      ioe
            );

      throw new StorageProtocol.FatalProtocolException(note);

    } catch(SSLException e) {
		
		/** Print generic SSL error **/
		String lServer;
		if (mPort != DEFAULT_POP_PORT_NUMBER)
			lServer = server + ':' + String.valueOf(mPort);
    	else
    		lServer = server;
	     
		LOGGER.warning(lServer +": "+ "General SSL error.");
		LOGGER.warning(X.getFullDescription(e));
		protocolTraceLog(server + ": " + "General SSL error.");
		Object note = mNotifier.notifyMajorProblem(0, "pop3/connection",
									        lServer + ": " + "General SSL error",
									        e);
		throw new StorageProtocol.FatalProtocolException(note);

    }catch (SocketTimeoutException ste) {
      LOGGER.warning("Socket timeout occured");
	  protocolTraceLog("Network timeout error");
      
      Object note = mNotifier.notifyMajorProblem(
              0, "pop3/connection", 
              "Network timeout error",
		      ste
            );

      throw new StorageProtocol.FatalProtocolException(note);

     }catch (ProtocolException pe) {
      LOGGER.log(Level.SEVERE, "Protocol Exception occured",pe);
	  protocolTraceLog("Protocol Exception occured");
      
      Object note = mNotifier.notifyMajorProblem(
              0, "pop3/connection", 
              "Network error",
		      pe
            );

      throw new StorageProtocol.FatalProtocolException(note);


     }catch(IOException ex) {
       LOGGER.warning("IOException at connect");
      Object note = mNotifier.notifyMajorProblem(
              0, "pop3/connection", 
              "Connection Failed",
		      ex
            );

       throw new StorageProtocol.FatalProtocolException(note);
       
     } catch(Throwable tt) {
       // Any other Throwable, including runtime errors, also becomes a fatal protocol failure.
       LOGGER.warning(X.getFullDescription(tt));
      Object note = mNotifier.notifyMajorProblem(
              0, "pop3/connection", 
              "Connection Failed",
		      tt
            );
       throw new StorageProtocol.FatalProtocolException(note);
       
     }
     
     // We now have a socket; if we are using POP over SSL we must
     // initiate an SSL handshake now.

     if (useSSL)
     {
     	
     	// The handshake is started explicitly, so certificate and key failures are reported here
     	// with specific notes rather than on the first read.
     	try {
     		// Start the handshake process for SSL.
     		((javax.net.ssl.SSLSocket)mSocket).startHandshake();
     	}				
     	// An SSLException with an underlying CertificateException means the
     	// server certificate is not trusted.
     	catch(javax.net.ssl.SSLHandshakeException e)
     	{
			LOGGER.warning(X.getFullDescription(e));
    		Object note = null;
    		if(e.getCause() instanceof CertificateException) {
    			LOGGER.warning(mServer +": "+ "Untrusted certificate.");
    			note = mNotifier.notifyMajorProblem(0, "pop3/connection",
                                            	mServer + ": " + "Untrusted certificate",
												e);
				protocolTraceLog(mServer +": "+ "Untrusted certificate.");	
					
    		} else {
    			LOGGER.warning(mServer +": "+ "SSL handshake failed.");
    			note = mNotifier.notifyMajorProblem(0, "pop3/connection",
                                            	mServer + ": " + "SSL handshake failed",
												e);
				protocolTraceLog(mServer +": "+ "SSL handshake failed.");		
					
    		}
    		throw new StorageProtocol.FatalProtocolException(note);
			
     	}
		catch (javax.net.ssl.SSLKeyException e) {
			
			LOGGER.warning(mServer +": "+ "Bad SSL key.");
			protocolTraceLog(mServer +": "+ "Bad SSL key.");
			LOGGER.warning(X.getFullDescription(e));
			Object note = mNotifier.notifyMajorProblem(0, "pop3/connection",
							mServer + ": " + "Bad SSL key",e);
			throw new StorageProtocol.FatalProtocolException(note);
		} catch (javax.net.ssl.SSLPeerUnverifiedException e) {
			
			LOGGER.warning(mServer +": "+ "Peer not verifiable.");
			protocolTraceLog(mServer +": "+ "Peer not verifiable.");
			LOGGER.warning(X.getFullDescription(e));
			Object note = mNotifier.notifyMajorProblem(0, "pop3/connection",
							mServer + ": " + "Peer not verifiable",e);
			throw new StorageProtocol.FatalProtocolException(note);
		} catch (javax.net.ssl.SSLProtocolException e) {
			
			LOGGER.warning(mServer +": "+ "SSL protocol failure.");
			protocolTraceLog(mServer +": "+ "SSL protocol failure.");
			LOGGER.warning(X.getFullDescription(e));
			Object note = mNotifier.notifyMajorProblem(0, "pop3/connection",
							mServer + ": " + "SSL protocol failure",e);
			throw new StorageProtocol.FatalProtocolException(note);
			
		} catch(SSLException e) {
			
			/** Print generic SSL error **/
			Object note = null;
			// The same certificate test as the handshake case, applied to the other kinds of
			// SSLException.
			if(e.getCause() instanceof CertificateException) {
				LOGGER.warning(mServer +": "+ "Untrusted certificate.");
				
				protocolTraceLog(mServer +": "+ "Untrusted certificate.");
				
				note = mNotifier.notifyMajorProblem(0, "pop3/connection",
								mServer + ": " + "Untrusted certificate",e);
			} else {
				LOGGER.warning(mServer +": "+ "General SSL error.");
				
				protocolTraceLog(mServer +": "+ "General SSL error.");
				
				note = mNotifier.notifyMajorProblem(0, "pop3/connection",
								mServer + ": " + "General SSL error");
			}
			LOGGER.warning(X.getFullDescription(e));			
			throw new StorageProtocol.FatalProtocolException(note);
			
		} catch (IOException e) {
			Object note = mNotifier.notifyMajorProblem(0, "pop3/connect","SSL error",e);
			throw new StorageProtocol.FatalProtocolException(note);
				
		} 
    }
     
    try {
        // The streams are taken only after any handshake, so for SSL they carry the encrypted
        // session.
        mOut = mSocket.getOutputStream();
        mIn = mSocket.getInputStream();
        
            // A refused greeting is fatal, even though its note goes out as a minor problem.
            if(!this.getServerSalute())
            {
                Object note = mNotifier.notifyMinorProblem(
              		  0 , "pop3/connection", 
                "Invalid response: " + mResp
              );

              throw new StorageProtocol.FatalProtocolException(note);
            }
     } catch(IOException e) {
        Object note = mNotifier.notifyMajorProblem(0, "pop3/connection","Failed to connect.",e);
        throw new StorageProtocol.FatalProtocolException(note);
            
     }

     return ;
     }

  
  

  public final void write(byte[] b) throws IOException {
    mOut.write(b);
  }

  /**
   * Serves bytes from mBuffer and refills it from index 0 once it is used up.
   */
  public final int read() throws IOException {
    if(mPos < mLast) {
      // Bytes are returned as 0..255, so only end of stream gives -1.
      return mBuffer[mPos++] & 0xff;
    } else
    {
      mPos = 0;
      this.fillBuffer();
      return (mPos < mLast) ? mBuffer[mPos++] & 0xff : -1;
    }
  }

  /**
   * Writes new bytes at mPos and sets mLast just past them, so callers set mPos first. When
   * available reports nothing, it blocks on a single-byte read; otherwise it reads at most what is
   * available and what fits after mPos. If mLast equals mPos afterwards, the stream has ended.
   */
  public final void fillBuffer() throws IOException
  {
    int b, avl = mIn.available();

    if(0 == avl)
    {
      b = mIn.read();
      if(0 > b)
      {
        mLast = mPos;
      }
      else
      {
        mBuffer[mPos] = (byte) b;
        mLast = mPos+1;
      }

    }
    else
    {
      if(avl > (mBuffer.length - mPos))
        avl = mBuffer.length - mPos;

      int n = mIn.read(mBuffer, mPos, avl);

      if(n <= 0)
        mLast = mPos;
      else
        mLast = mPos + n;

    }
  }

  /**
   * Closes input, output and socket in turn, ignoring close errors so every step runs, then clears
   * the references; a second call finds them null and skips the closes.
   */
  public final void cleanUp() {
    if (null != mIn) {
      try {
        mIn.close();
      }
      catch (IOException ioe) { }    }
    
    if (null != mOut) {
      try {
        mOut.close();
      }
      catch (IOException ioe) { }    }
	
    if (null != mSocket) {
      try {
        mSocket.close();
      }
      catch (IOException ioe) { }    }
	
    mSocket = null;
    mIn = null;
    mOut = null;
  }

  /**
   * Set by authenticate; null until it runs.
   */
  public String getMailBox() {
    return mMailbox;
  }

  /**
   * Extra parameters are accepted and ignored.
   */
  public void initializeExtraParams(AList list) { }
  
  
  private void protocolTraceLog(String message) {
  	if(protocolTrace && protocolTracer!=null) {
  		protocolTracer.logProtocolTracing(message);
  	}
  }
  
}
