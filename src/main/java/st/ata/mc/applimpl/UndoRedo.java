package st.ata.mc.applimpl;

import java.util.Arrays;
import java.util.LinkedList;

import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Algorithm:
 * On every tagset, find old tags and new tags.  Add old/new pair to a list (called to-undo)
 * On undo:
 * For each docid, 
 *     ADD(oldlist - intersect(newlist, oldlist), docid)
 *     REMOVE(newlist - intersect(newlist, oldlist), docid)
 *     List reversedlist = {oldlist, newlist}
 *     Add reversedlist to a to-redo list
 *     
 * On redo, similar reversing algo will be used.
 * 
 * On a new modification, the to-redo list is cleared.  Both lists keep at most UNDO_DEPTH entries.
 */
public class UndoRedo {

	private static final String UNDO_MESSAGE = "UndoMessage";
	private static final String REDO_MESSAGE = "RedoMessage";
	private static final int UNDO_DEPTH = 15;

	private final LinkedList mRedoStack, mUndoStack;
	private final Repository mRep;

	public UndoRedo(Repository repository) {
		mRep = repository;
		mRedoStack = new LinkedList();
		mUndoStack = new LinkedList();
	}

	/**
	 * Applies the stored additions and removals for each docid in one CHANGETAGS transaction, then
	 * returns the same entry with additions and removals swapped, so applying the result reverses
	 * this call.
	 */
	private AList undo(AList info) {
		String[] mids = info.getStringArray("docids");
		String[][] additions = info.getStringArrayArray("additions");
		String[][] removals = info.getStringArrayArray("removals");
	
		// All docids are parsed before the transaction begins, so a bad id throws before any tag
		// is changed.
		long[] docids = new long[mids.length];
	
		for (int i = 0; i < mids.length; i++)
			docids[i] = parseDocid(mids[i]);
	
		mRep.beginTransaction(TransactionData.CHANGETAGS);
		try {
			for (int i = 0; i < docids.length; i++) {
				// Entry i of additions and removals belongs to docid i; the three arrays must have
				// equal length.
				mRep.modifyTags0(new long[] { docids[i] }, additions[i], removals[i], null);
			}
		} catch (RuntimeException e) {
			mRep.abort();
			throw e;
		}
		mRep.commit();
	
		AList result = new HashtableAList();
		// store the opposite of undoing.
		result.putStringArray("docids", mids);
		result.putStringArrayArray("additions", removals);
		result.putStringArrayArray("removals", additions);
	
		return result;
	}

	/**
	 * list contains 3 important data:
	 * "docids" - from the selection
	 * "additions" - from selection
	 * "removals" - from selection
	 */
	public void modifyTags(AList list, String undoMsg, String redoMsg) {
		addMessage(list, undoMsg, redoMsg);
		add(mUndoStack, list);
		// Any new modification makes the redo history invalid, so it is dropped.
		mRedoStack.clear();	
	}

	public String undoLast() {
		if (!isUndoAvailable())
			return "Nothing to Undo";
		else {
			AList undo = (AList) mUndoStack.removeLast();
			// The popped entry is applied and its inverse goes to the redo stack with the same
			// messages, so redo can replay it.
			AList redo = undo(undo);
			String undoMsg = undo.getString(UNDO_MESSAGE);
			String redoMsg = undo.getString(REDO_MESSAGE);
			addMessage(redo, undoMsg, redoMsg);
			add( mRedoStack, redo);
			return undoMsg;
		}
	}

	public String redoNext() {
		if (!isRedoAvailable())
			return "Nothing to Redo";
		else {
			AList redo = (AList) mRedoStack.removeLast();
			AList undo = undo(redo);
			String undoMsg = redo.getString(UNDO_MESSAGE);
			String redoMsg = redo.getString(REDO_MESSAGE);
			addMessage(undo, undoMsg, redoMsg);
			add(mUndoStack, undo);
			return redoMsg;
		}
	}

	public boolean isUndoAvailable() {
		return mUndoStack.size() > 0;
	}

	/**
	 * getUndoMessage and getRedoMessage call getLast, which throws on an empty stack; check these
	 * first.
	 */
	boolean isRedoAvailable() {
		return mRedoStack.size() > 0;
	}

	String getUndoMessage() {
		AList undo = (AList) mUndoStack.getLast();
		return undo.getString(UNDO_MESSAGE);
	}

	String getRedoMessage() {
		AList redo = (AList) mRedoStack.getLast();
		return redo.getString(REDO_MESSAGE);
	}

	void reset() {
		mUndoStack.clear();
		mRedoStack.clear();
	}

	private static void addMessage(AList list, String undoMsg, String redoMsg) {
		list.putString(UNDO_MESSAGE, undoMsg);
		list.putString(REDO_MESSAGE, redoMsg);
	}
	
	private static void add(LinkedList stack, AList list) {
		// Bounded to UNDO_DEPTH (15); the oldest entry is dropped so the newest always fits.
		if (stack.size() == UNDO_DEPTH)
			stack.removeFirst();
		stack.addLast(list);
	}
	
	/**
	 * Sorts the oldTags and newTags in this function
	 * 
	 * @param additions will contain the tags only in oldTags at pos after call
	 * @param removals will contain the tags only in newTags at pos after call
	 */
	public static void findDifference(String[] oldTags, String[] newTags, String[][] additions, String[][] removals, int pos) {
		// Sorting both arrays in place lets one merge pass find the differences; both are
		// reordered and overwritten.
		Arrays.sort(oldTags);
		Arrays.sort(newTags);
		
		int oldIndex = 0, newIndex = 0;
		int oldOut = 0, newOut = 0;
		
		// Merge walk: equal tags are skipped, and tags found only on one side are packed to the
		// front of their own array.
		while (oldIndex < oldTags.length && newIndex < newTags.length) {
			int cmp = oldTags[oldIndex].compareTo(newTags[newIndex]);
			if (cmp == 0) {
				oldIndex++; newIndex++;
			} else if (cmp < 0) {
				oldTags[oldOut++] = oldTags[oldIndex++];
			} else {
				newTags[newOut++] = newTags[newIndex++];
			}
		}
		
		// Only one array can still have items once the loop ends, and they have no match on the
		// other side.
		if (oldIndex < oldTags.length) {
			while (oldIndex < oldTags.length)
				oldTags[oldOut++] = oldTags[oldIndex++];
		} else {
			while (newIndex < newTags.length)
				newTags[newOut++] = newTags[newIndex++];
		}
		
		// Example: old {a,b,c}, new {b,d} gives additions {a,c} and removals {d}. The untrimmed
		// array is reused only when every tag differs.
		if (oldOut < oldTags.length) {
			String[] trimmed = new String[oldOut];
			System.arraycopy(oldTags, 0, trimmed, 0, oldOut);
			
			additions[pos] = trimmed;			
		} else
			additions[pos] = oldTags;
		
		if (newOut < newTags.length) {
			String[] trimmed = new String[newOut];
			System.arraycopy(newTags, 0, trimmed, 0, newOut);
			
			removals[pos] = trimmed;			
		} else
			removals[pos] = newTags;
		
	}
	
	/**
	 * Collects the addition and removal tags whose flag is set into
	 * additions[pos] and removals[pos].
	 * 
	 * @param additions OUT
	 * @param removals OUT 
	 */
	public static void findDifference(String[] additionTags, boolean[] additionData,
			String[] removalTags, boolean[] removalData, String[][] additions, String[][] removals, int pos) {
		assert removalTags.length == removalData.length : removalTags.length +"=="+ removalData.length;
		assert additionTags.length == additionData.length : additionTags.length +"=="+ additionData.length;
		difference(additionTags, additionData, additions, pos);
		difference(removalTags, removalData, removals, pos);
	}
	
	private static void difference(String[] tags, boolean[] data, String[][] results, int pos) {
		int count = 0;
		
		for (int i = 0; i < tags.length; i++)
			if (data[i]) count++;
		
		// Flagged tags are written from the end backwards, so the result is in reverse input
		// order.
		String[] chgs = new String[count];
		for (int i = 0; i < tags.length; i++)
			if (data[i])
				chgs[--count] = tags[i];
		
		results[pos] = chgs;
	}	

	private static long parseDocid(String docid) {
		try {
			return Long.parseLong(docid);
		} catch (NumberFormatException e) {
			throw new MailClientException(0, e);
		}	
	}
}
