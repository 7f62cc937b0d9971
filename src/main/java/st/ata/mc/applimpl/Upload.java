/*
 * Selects repository documents with a query, sends each one as a mail through an SMTP client, and
 * then applies the account's optional filter to every mail that was sent. doAction sets the
 * progress goals from the summary sizes; an upload listener then updates the sent byte and message
 * counts. Cancellation stops the run with a message. An SMTPException on one mail is logged and
 * the run goes on, and it is reported as a partial failure after the client stops. Any other
 * throwable is reported and may signal an abort.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.logging.Level;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.exim.mail.smtp.CancelledException;
import st.ata.mc.exim.mail.smtp.ConnectionData;
import st.ata.mc.exim.mail.smtp.DataUploadEvent;
import st.ata.mc.exim.mail.smtp.DataUploadListener;
import st.ata.mc.exim.mail.smtp.ExceptionHandler;
import st.ata.mc.exim.mail.smtp.ISMTPClient;
import st.ata.mc.exim.mail.smtp.PartialFailureException;
import st.ata.mc.exim.mail.smtp.SMTPClient;
import st.ata.mc.exim.mail.smtp.SMTPException;
import st.ata.mc.exim.mail.smtp.SMTPProtocolException;
import st.ata.mc.exim.mail.smtp.SMTPProtocolExceptionHandler;
import st.ata.mc.exim.mail.smtp.SMTPUtil;
import st.ata.mc.filter.Filter;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.AList;
import st.ata.util.KT;

public class Upload extends KillableRunnable {
	private static final String CANCEL_MSG = "Mail Sending Cancelled.";
	private final Repository mRepository;
	private final String mQuery;
	private ConnectionData serverData;
	private Filter mFilter;
	/**
	 * Both counters are read inside the upload listener and feed the minor-step progress pair
	 * {bytes, messages}.
	 */
	private int mSentDocsCount = 0;
	private int mSentBytes = 0;

	public Upload(String query, Repository repository, AList accnt,
			KillableCoordinator coordinator) {
		super(coordinator);
		mQuery = query;
		mRepository = repository;
		populateServerData(accnt);
		initializeFilter(accnt);
	}

	// UPLOAD SHOULD NEVER BE USED IN A TRANSACTION
	/**
	 * this method returns true if finished is OK, that is transaction started
	 * is committed, rolled back or the transaction was NONE to begin with.
	 */
	protected boolean cleanFinish() {
		// changeDocTag commits or aborts its own transaction, so a normal run returns here with no
		// transaction open.
		return mRepository.getTransactionMode() == TransactionData.NOTRANSACTION;
	}

	protected void doAction() throws KT.KillPendingException {

		// getDocIds returns null when query compilation or execution throws, because the error is
		// logged there and not rethrown.
		long[] docids = getDocIds();
		if (docids == null || docids.length == 0) {
			log(Level.INFO, "No docids!!");
			return;
		}
		// Documents whose summary cannot be found are dropped here, so the array can become empty
		// even when the query matched.
		docids = notifyProgressGoals(docids);
		if (docids.length == 0) {
			log(Level.INFO, "No docids!!");
			return;
		}

		ISMTPClient smtpClient = null;
		boolean partialFailure = false;
		try {
			reportMajorStep("Connecting...");
			smtpClient = makeSMTPInstance(serverData);
			smtpClient.start();
			reportMajorStep("Connected");
			smtpClient.addDataUploadListener(new DataUploadListener() {
				public void uploadProgress(DataUploadEvent event) {
					mSentBytes += event.getUploadedBytes();
					mCoordinator.notifyMinorStep(new int[] { mSentBytes,
							mSentDocsCount });
				}
			});
		} catch (CancelledException e) {
			reportMajorStep(CANCEL_MSG);
			return;
		} catch (Throwable e) {
			// report returns null when the handler decides no abort is needed; only non-null info
			// triggers signalOperationAbort.
			Object abortInfo = getExceptionHandler(e).report(e);
			if (abortInfo != null) {
				final int errorCode = 0;
				mCoordinator.signalOperationAbort(errorCode, abortInfo);
			}
			return;
		}

		for (int i = 0; i < docids.length; i++) {
			reportMajorStep("Sending message " + (i + 1));
			try {
				// The count goes up before the send, so a mail that fails with an SMTPException is
				// still counted in the "Sent n/m" message and in the progress.
				mSentDocsCount++;
				sendSingleMail(smtpClient, docids[i]);
				reportMajorStep("Sent " + mSentDocsCount + "/"+ docids.length + " mails");
			} catch (CancelledException e) {
				reportMajorStep(CANCEL_MSG);
				return;
			} catch (SMTPException e) {
				getExceptionHandler(e).log(e);
				partialFailure = true;
			} catch (Throwable e) {
				Object abortInfo = getExceptionHandler(e).report(e);
				if (abortInfo != null) {
					final int errorCode = 0;
					mCoordinator.signalOperationAbort(errorCode, abortInfo);
				}
				return;
			}
		}

		try {
			smtpClient.stop();
		} catch (CancelledException e) {
			reportMajorStep(CANCEL_MSG);
			return;
		} catch (Throwable e) {
			Object abortInfo = getExceptionHandler(e).report(e);
			if (abortInfo != null) {
				final int errorCode = 0;
				mCoordinator.signalOperationAbort(errorCode, abortInfo);
			}
			return;
		} finally {
			// This runs even after stop fails or is cancelled, so a partial failure is still
			// reported on those paths.
			if (partialFailure) {
				PartialFailureException e = new PartialFailureException();
				Object abortInfo = getExceptionHandler(e).report(e);
				if (abortInfo != null) {
					final int errorCode = 0;
					mCoordinator.signalOperationAbort(errorCode, abortInfo);
				}
			}
		}
	}

	private long[] notifyProgressGoals(long[] docids) {
		// The byte goal sums each summary's int "Size" field; for example, sizes 1200 and 800 give
		// a goal of 2000 bytes and 2 messages.
		int totalBytes = 0;
		ArrayList foundDocids = new ArrayList(docids.length);
		for (int i = 0; i < docids.length; i++) {
			try {
				SummaryRec summaryRec = mRepository.getSummaryRec(docids[i]);
				totalBytes += summaryRec.getAList().getInt("Size");
				foundDocids.add(new Long(docids[i]));
			} catch (UnknownDocumentException e) {
				mCoordinator.notifyMajorProblem(1,"upload", "Unable to determine document content, skipping", e);
			}
		}
		mCoordinator.notifyMajorStep("Sending mails...",
				2, new String[] { "Bytes",
						"Messages" }, new int[] { 0, 0 }, new int[] {
						totalBytes, foundDocids.size() });

		// When every document was found, the original array is returned without a copy.
		if (foundDocids.size() == docids.length)
			return docids;

		long[] result = new long[foundDocids.size()];
		for (int i = 0; i < foundDocids.size(); i++) {
			result[i] = ((Long) foundDocids.get(i)).longValue();
		}
		return result;
	}

	private void sendSingleMail(ISMTPClient smtpClient, long docId)
			throws SMTPException, Exception {
		CompoundDoc mail = null;
		try {
			// The tag change happens only after sendMail returns normally; an IOException from
			// closing the document is ignored so it cannot hide the send result.
			mail = new CompoundDoc(mRepository.getAsInputStream(docId));
			smtpClient.sendMail(mail);
			changeDocTag(docId);
		} finally {
			try {
				if (mail != null) {
					mail.close();
				}
			} catch (IOException ioe) {
				// failure to close is ignored
			}
		}
	}

	private void changeDocTag(long docid) {
		try {
			mRepository.beginTransaction(TransactionData.CHANGETAGS);
			DocPlusPlus d = mRepository.makeDocPlus(docid, false);
			// With no filter, the transaction is still opened and committed with no change.
			if (mFilter != null) {
				mFilter.apply(d);
			}
			mRepository.commit();
		} catch (Throwable t) {
			try {
				// Abort only runs when a transaction is open, because the failure may have come
				// from beginTransaction itself; any failure in changeDocTag is reported and never
				// reaches the send loop.
				if (mRepository.getTransactionMode() != TransactionData.NOTRANSACTION) {
					mRepository.abort();
				}
			} catch (Throwable rt) {
				// failure to roll back is ignored
			}
			mCoordinator.notifyMajorProblem(0,
					"Could not change Doc tag!", t.getMessage());
		}
	}

	private long[] getDocIds() {
		long[] docids = null;
		ParsedQuery q = new ParsedQuery(mQuery,
				new CaseFolderTokenListener(null));
		try {
			IndexIterator ii = mRepository.getIndexes();
			try {
				PostingStream ps = q.compile(ii);
				try {
					// The posting stream is closed before the index iterator, in the reverse of
					// the order they were opened.
					docids = ParsedQuery.execute(ps);
				} finally {
					ps.close();
				}

			} finally {
				try {
					ii.close();
				} catch (RuntimeException e) {
					ExceptionHandler xh = getExceptionHandler(e);
					xh.log(e);
				}
			}
		} catch (Throwable e) {
			ExceptionHandler xh = getExceptionHandler(e);
			xh.log(e);
		}
		return docids;
	}

	private ExceptionHandler getExceptionHandler(Throwable t) {
		if (t instanceof SMTPProtocolException) {
			return new SMTPProtocolExceptionHandler(mCoordinator);
		} else {
			return new ExceptionHandler(mCoordinator);
		}
	}

	void reportMajorStep(String message) {
		log(Level.INFO, message);
		mCoordinator.notifyMajorStep(message);
	}
	
	private void log(Level logLevel, String message) {
		SMTPUtil.log(logLevel, message);
	}

	private void populateServerData(AList accnt) {
		// Each optional key that is missing or of another type falls back to a default: port 25,
		// an empty user name and password, a timeout of 60000, and no authentication or SSL.
		// Auth-Required is true for any non-zero int, while Smtp-SSL needs a value above zero.
		serverData = new ConnectionData(accnt.getString("Smtp-Server"),
				(accnt.getType("Smtp-Port") == AList.T_INT ? accnt
						.getInt("Smtp-Port") : 25),
				(accnt.getType("User-Name") == AList.T_STRING ? accnt
						.getString("User-Name") : ""),
				(accnt.getType("Password") == AList.T_STRING ? accnt
						.getString("Password") : ""),
				(accnt.getType("Smtp-Timeout") == AList.T_INT ? accnt
						.getInt("Smtp-Timeout") : 60000),
				(accnt.getType("Auth-Required") == AList.T_INT ? (accnt
						.getInt("Auth-Required") == 0 ? false : true) : false),
				(accnt.getType("Smtp-SSL") == AList.T_INT ? (accnt
						.getInt("Smtp-SSL") > 0 ? true : false) : false));
	}

	private void initializeFilter(AList accnt) {
		mFilter = (accnt.getType("filter") == AList.T_OBJECT ? (Filter) accnt
				.getObject("filter") : null);
	}

	private ISMTPClient makeSMTPInstance(ConnectionData serverData) {
		// The property may name a client class with a public constructor that takes
		// ConnectionData; any reflection or construction failure is swallowed, and the default
		// SMTPClient is used instead.
		String cn = System.getProperty("st.ata.mc.applimpl.Upload.smtpclientclass");
		ISMTPClient result = null;
		if (null != cn) {
			try {
				Class clazz = Class.forName(cn);
				Constructor constructor = clazz
						.getConstructor(new Class[] {ConnectionData.class});
				result = (ISMTPClient) constructor
						.newInstance(new Object[] { serverData });
			} catch (Exception e) {
			}
		}

		if (null == result) {
			result = new SMTPClient(serverData);
		}

		return result;
	}
}
