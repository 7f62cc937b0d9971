/*
 * Allocates page-file space with a binary buddy scheme over blocks of 1 to 512 pages, keeping the
 * free blocks of each size as pids in a chain of on-disk list pages that starts at a fixed head
 * page. Three Allocator instances hold the states: pending serves alloc and deleted-page returns
 * with its lists fully loaded; prepared is rebuilt from committed at each prepare by replaying
 * pending's logged grows, shrinks, coalesces and splits and then the transaction's own allocations
 * and deletions; committed holds the decided result. Prepare ends by rewriting every loaded list
 * into pages handed to the transaction, leaving prepared with nothing in memory, which copyState
 * requires when commit, rollForward or rollBack copy states. encode and decode persist the
 * prepared fileEnd and the master records, while the committed fileEnd is rebuilt from the file
 * length.
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;
import st.ata.util.X;

/**
 * PageFileBuddyAllocator.  Buddy allocator for pages.
 *
 * Preserving shadow to store free lists turned out to be rather tricky.
 * There are code ordered below that seem orthogonal to something you intuitively want to do,
 * but the system behaves differently under different ordering.
 * Do not make any assumption that some code are arbitrarily ordered unless they are commented otherwise.
 */
class PageFileBuddyAllocator implements PageFileAllocator {
    private final static Logger LOGGER = Logger.getLogger(PageFileBuddyAllocator.class.getName());
    private final static int BYTESZ_INT = 4;
    private final static int BYTESZ_LONG = 8;
    /**
     * Indices run 0..9, index i meaning a block of 2^i pages; every per-size array in Allocator
     * has MAX_BUDDY_INDEX + 1 slots.
     */
    private final static int MAX_BUDDY_INDEX   = 9;        // Max 512 pages
    /**
     * With this at zero, masterRec is an empty array, encoding or decoding a master record writes
     * and reads nothing, and each loop bounded by this value in resizeFreePages and
     * repackFreeLists runs zero times, so all free pids go to list pages.
     */
    private final static int FREE_LIST_LEN_IN_MASTER_REC = 0;

    /**
     * A list page is 128 longs: slot 0 holds the pid of the next list page, 0 ending the chain,
     * and slots 1..127 hold free pids of one size, ended early by a 0.
     */
    private final static int FREE_PIDS_PER_PAGE = 127;  // one long for the next-page link, the rest for pids

    /**
     * Pids deleted by the application that are not yet back in any free list; clearDeletePending
     * returns them to mPending and removes them here.
     */
    private final Set mDeletedPids = new HashSet();
    private final Allocator mPending;   // current alloc states, as view by application
    private final Allocator mPrepared;      // states *prepared*, but with not finality from commit/rollback
    private final Allocator mCommitted;     // committed free states
    private final transient PageFileInfra mPageFile;

    PageFileBuddyAllocator(final PageFileInfra pagefile) {
        mPageFile = pagefile;
        mPending = new Allocator();
        mPrepared = new Allocator();
        mCommitted = new Allocator();
    }

    public void create() {
        mPageFile.setTail(12L);
    }

    /**
     * Pending keeps its whole free set in memory: this walks every size's chain from its head page
     * until the link is 0, so later allocPid calls on mPending find the lists already loaded.
     */
    public void initialize() {
        mPending.loadAllFreePages();
    }

    //----------------------------------------

    public synchronized PageBufferImpl alloc(final int size) {
        assert PageBufferImpl.isValidLength(size) : "size:" + size;
        final PageBufferImpl buffer = mPageFile.getBuffer(size, true);
        final long pid = mPending.allocPid(indexof(size));
        buffer.setPid(pid);
        return buffer;
    }

    /**
     * Only marks the pid; the block is not freed until clearDeletePending. The assert keeps pids
     * at or below the last list head page, pidValue(10, 1), out, and a pid already marked throws
     * from chkDeletePending before the add is reached.
     */
    public synchronized void deletePending(final long pid) {
        assert pid > PageBufferImpl.pidValue(10, 1) : "pid:" + pid + "pbPid:" + PageBufferImpl.pidValue(10, 1);
        final Long lpid = Long.valueOf(pid);
        chkDeletePending(lpid);
        final boolean added = mDeletedPids.add(lpid);
        assert added : "pid:" + pid;
    }

    /**
     * Throws a RuntimeException for any pid currently marked deleted and still awaiting
     * clearDeletePending; unmarked pids pass silently.
     */
    public synchronized void chkDeletePending(final Long pid) {
        if (mDeletedPids.contains(pid)) {
            throw new RuntimeException("pid:" + pid + " has been deleted.  Likely an attempt is made to check in a deleted pid by some thread" + mDeletedPids.size());
        }
    }

    /**
     * Every pid in the collection must currently be marked, or the remove assert fires. The loop
     * and the merge run while holding mPending's monitor, the same one Allocator's synchronized
     * methods take.
     */
    public synchronized void clearDeletePending(final Collection deletedPages) {
        synchronized (mPending) {
            Iterator it = deletedPages.iterator();
            while (it.hasNext()) {
                final Long deletedPid = (Long) it.next();
                mPending.free(deletedPid);
                final boolean removed = mDeletedPids.remove(deletedPid);
                assert removed : "pid:" + deletedPid;
            }
            // Merging runs once after the whole batch is freed, so buddies freed in the same batch
            // combine; each merge is logged in coalesces for the next prepare to replay.
            mPending.coalesceFreeBlocks();
        }
    }

    /**
     * Builds the prepared state in a fixed order: start from the committed fileEnd and master
     * record, replay the pending state's logged changes, which also clears those logs, then apply
     * this transaction's allocations and deletions and write the free lists into pages handed to
     * the transaction. mCommitted must be quiescent for copyState.
     */
    public synchronized void prepare(final PageFileTransaction transaction) {
        assert mCommitted.fileEnd > 0;
        // copyState copies only fileEnd and masterRec; the free lists themselves are read lazily
        // from disk as recordAlloc and repackFreeLists need them.
        mPrepared.copyState(mCommitted);
        assert mPrepared.fileEnd > 0 : "fileend:" + mPrepared.fileEnd;
        synchronized (mPending) {
            // Replay comes before the transaction's own records so that blocks the application got
            // through a split or file growth already exist in mPrepared's free sets when
            // recordAlloc removes them.
            mPrepared.replayFreeChanges(mPending);
        }
        mPrepared.prepare(transaction);
    }

    /**
     * Publishes the prepared fileEnd as the page file tail, makes the prepared state the committed
     * one, and resets mPrepared's lazy-load positions so the next prepare reads each list from its
     * head page again. copyState asserts mPrepared is quiescent, as repackFreeLists leaves it.
     */
    public synchronized void commit(final PageFileTransaction transaction) {
        // Grows logged in mPending after prepare replayed and cleared the logs are not part of
        // this commit; they remain logged for the next prepare.
        if (mPending.grows.size() > 0) {
            LOGGER.warning("RARE CASE: pending may have grown between the prepare/commit. Let's see whether it breaks.");
        }
        mPageFile.setTail(mPrepared.fileEnd);
        mCommitted.copyState(mPrepared);
        mPrepared.resetState();
    }

    /**
     * Applies the prepared state to both pending and committed without resetting mPrepared; the
     * page file tail moves to the prepared fileEnd first.
     */
    public synchronized void rollForward() {
        mPageFile.setTail(mPrepared.fileEnd);
        mPending.copyState(mPrepared);
        mCommitted.copyState(mPrepared);
    }

    /**
     * Discards the prepared outcome: pending and prepared both take the committed fileEnd and
     * master record.
     */
    public synchronized void rollBack() {
        mPending.copyState(mCommitted);
        mPrepared.copyState(mCommitted);
    }

    //----------------------------------------

    public int encode(final byte[] rbuf, final int offset) {
        int pos = offset;
        pos += mPrepared.encodePrepared(rbuf, pos);
        pos += mCommitted.encode(rbuf, pos);
        return pos - offset;
    }

    /**
     * Reads in the same order as encode and returns the bytes consumed.
     */
    public int decode(final byte[] rbuf, final int offset) {
        int pos = offset;
        pos += mPrepared.decodePrepared(rbuf, pos);
        pos += mCommitted.decodeCommitted(rbuf, pos);
        // mPending is seeded from the committed state, not the prepared one, so an undecided
        // prepared outcome reaches the application view only through rollForward.
        mPending.copyState(mCommitted);
        return pos - offset;
    }

    //----------------------------------------

    private PageBufferImpl readPage(final long pid) {
        final PageBufferImpl buffer = mPageFile.readPage(pid);
        return buffer;
    }

    //----------------------------------------

    private static final int indexsize(final int index) {
        return 1 << index;
    }

    /**
     * Counts how many times size halves before reaching 1, i.e. floor(log2(size)): 8 -> 4 -> 2 ->
     * 1 gives 3. The bound on index caps the count at MAX_BUDDY_INDEX + 1.
     */
    private static final int indexof(final int size) {
        int index = 0;
        for (int k = size; k > 1 && index <= MAX_BUDDY_INDEX; k = k >> 1, index++) {
            ;
        }
        assert (size >> index == 1) : "size:" + size + " index:" + index;
        return index;
    }

    /**
     * The buddy is the other half of the block's parent: a block aligned to twice its size has its
     * buddy right after it, otherwise right before. Example: offset 12, 4 pages (lengthBits 3): 12
     * % 8 = 4, so the buddy is at 8 with the same lengthBits.
     */
    private static final long buddyof(final long pid) {
        // lengthBits stores index + 1, so the size index is one less.
        final int index = PageBufferImpl.lengthBits(pid) - 1;
        final long offset = PageBufferImpl.offset(pid);
        final int size = indexsize(index);
        final long delta;
        if (offset % (2 * size) == 0) {
            delta = size;
        } else {
            delta = -size;
        }
        final long bpid = PageBufferImpl.pidValue(offset + delta, PageBufferImpl.lengthBits(pid));
        assert (parentof(pid) == parentof(bpid) && pid != bpid) : "pid:" + pid + " bpid:" + bpid;
        return bpid;
    }

    /**
     * Rounds the offset down to a multiple of twice the block size and raises lengthBits by one:
     * offset 12 with 4 pages gives 12 - 12 % 8 = 8, an 8-page block at 8. The assert rejects
     * blocks already at the top index.
     */
    private static final long parentof(final long pid) {
        final int index = PageBufferImpl.lengthBits(pid) - 1;
        assert (index < MAX_BUDDY_INDEX) : "index:" + index;
        final long offset = PageBufferImpl.offset(pid);
        final long delta = offset % indexsize(index + 1);
        return PageBufferImpl.pidValue(offset - delta, PageBufferImpl.lengthBits(pid) + 1);
    }

    /**
     * Halves the block in place: the length argument here is the parent's index, which equals the
     * child's lengthBits. An 8-page block at 8 (lengthBits 4) gives a 4-page block at 8
     * (lengthBits 3).
     */
    private static final long leftchildof(final long pid) {
        final int index = PageBufferImpl.lengthBits(pid) - 1;
        return PageBufferImpl.pidValue(PageBufferImpl.offset(pid), index);
    }

    /**
     * Second half of the block, one child length further on: for the 8-page block at 8,
     * indexsize(2) = 4, giving 4 pages at 12.
     */
    private static final long rightchildof(final long pid) {
        final int index = PageBufferImpl.lengthBits(pid) - 1;
        final int delta = indexsize(index - 1);
        return PageBufferImpl.pidValue(PageBufferImpl.offset(pid) + delta, index);
    }

    //---------------------------------------------

    public void zCheck() {
        mPending.zCheck();
        mPrepared.zCheck();
        mCommitted.zCheck();
    }

    public void zDump(final PrintWriter out) {
        mPending.zDump(out, "Pending State");
        mPrepared.zDump(out, "Prepared State");
        mCommitted.zDump(out, "Committed State");
    }

    /**
     * Prints the pending free blocks, loading any list pages not yet read.
     */
    public void zDumpFreePages(final PrintWriter out) {
        mPending.zDumpFreePages(out);
    }

    //---------------------------------------------

    /**
     * inner class Allocator.  State details of the Page Allocation.  Separates basic alloc state,
     * prepared state (only valid within the prepare->rollback/rollwforward transaction), or committed.
     */
    private class Allocator {
        /**
         * List pages read from disk into memory; repackFreeLists must rewrite each one as a list
         * page or release it as an ordinary free page, and it asserts this set ends empty.
         */
        private final SortedSet changedFreePages = new TreeSet();   // free pages changed.
        /**
         * A live tailSet view of changedFreePages holding the pids that order at or after
         * pidValue(10, 1); these spare pages serve as extra list pages or are freed, and adding or
         * removing here changes changedFreePages too.
         */
        private final SortedSet availableFreePages;                 // free pages free'd to be used by other pages
        /**
         * Per index, the pid of the next list page still on disk, starting at the head page
         * pidValue(index + 1, 1) and 0 once the chain is fully loaded. During repackFreeLists it
         * instead tracks the chain being written, each new page linking to the previous value.
         */
        private final long[] nextFreePage = new long[MAX_BUDDY_INDEX + 1];
        /**
         * Free blocks of 2^index pages as pids; allocPid hands out first(), the lowest-ordered
         * one.
         */
        private final SortedSet[] inMemFree = new TreeSet[MAX_BUDDY_INDEX + 1]; // one sorted set per size

        private final List grows = new Vector();    // Used to replay pending grows
        private final List shrinks = new Vector();    // Used to replay pending shrinks
        /**
         * Parent pids split by allocPid, replayed as: allocate the parent, free both children.
         */
        private final List splits = new Vector();
        /**
         * Left pids of merged buddy pairs from coalesceFreeBlocks, replayed as: allocate both
         * halves, free the parent.
         */
        private final List coalesces = new Vector();

        /**
         * File length in pages; every free block must end at or before it, as the asserts in
         * allocPid, recordAlloc and zCheck check. The starting 11 covers offsets 0 through 10,
         * which include the ten list head pages.
         */
        private long fileEnd = 11L;
        /**
         * Copied by copyState and carried through encode/decode; its length is
         * FREE_LIST_LEN_IN_MASTER_REC, so it is currently empty.
         */
        private long[] masterRec = new long[FREE_LIST_LEN_IN_MASTER_REC];

        /**
         * Each size's list starts at its own single head page at offset index + 1, so index 0 uses
         * offset 1 and index 9 uses offset 10.
         */
        Allocator() {
            availableFreePages = changedFreePages.tailSet(Long.valueOf(PageBufferImpl.pidValue(MAX_BUDDY_INDEX + 1, 1)));
            for (int i = 0; i <= MAX_BUDDY_INDEX; i++) {
                inMemFree[i] = new TreeSet();
                nextFreePage[i] = PageBufferImpl.pidValue(i + 1, 1);
            }
        }

        //----------------------------------------------------------------------------------

        /**
         * Alloc page
         */
        long allocPid(final int index) {
            final long pid = allocPid(index, true);
            assert pid >= 0 : "pid:" + pid;
            return pid;
        }

        /**
         * Tries, in order: a loaded free block of this size, the rest of this size's on-disk list,
         * splitting a block one size up (recursing upward without growing), and finally growing
         * the file. Returns -1 only when grow is false and nothing up to index 9 could be split.
         * Example: index 0 with nothing free anywhere recurses to index 9, gets -1 back at every
         * level, and growfile(0) adds one page at fileEnd.
         */
        private synchronized long allocPid(final int index, final boolean grow) {
            assert (index >= 0) : "index:" + index;

            if (inMemFree[index].isEmpty()) {
                loadAllFreePages(index);
                if (inMemFree[index].isEmpty()) {
                    long pid = -1; // -1 == cannot find parent block
                    if (index < MAX_BUDDY_INDEX) {
                        // grow is false here, so only the outermost call extends the file, and it
                        // grows by the requested size rather than the parent's.
                        pid = allocPid(index + 1, false);
                        if (pid > 0) {
                            // Logging the split lets prepare replay it on the prepared state.
                            final boolean added = splits.add(Long.valueOf(pid));
                            assert added : "pid:" + pid;
                            // Both halves go into inMemFree[index]; first() below takes one and
                            // the other stays free.
                            free(PageFileBuddyAllocator.leftchildof(pid));
                            free(PageFileBuddyAllocator.rightchildof(pid));
                        }
                    }
                    if (pid < 0) {
                        if (!grow) {
                            return -1;
                        } else {
                            growfile(index);
                        }
                    }
                }
            }

            assert (!inMemFree[index].isEmpty());
            final Long pidval = (Long) inMemFree[index].first();
            final boolean removed = inMemFree[index].remove(pidval);
            assert removed : "pid:" + pidval;
            assert PageBufferImpl.offset(pidval.longValue()) + PageFileBuddyAllocator.indexsize(index) <= fileEnd : "pid:" + pidval + " index:" + index + " fileEnd:" + fileEnd;
            return pidval;
        }

        /**
         * Marks an already chosen pid as allocated in this state. If it is not among the loaded
         * blocks of its size, the next list page of that size is read and the search repeats, so
         * only as much of the chain is loaded as needed; reaching the chain end without finding it
         * trips the assert with every nextFreePage in the message.
         */
        synchronized void recordAlloc(final long pid) {
            final int index = PageBufferImpl.lengthBits(pid) - 1;
            final long offset = PageBufferImpl.offset(pid);
            final Long pidval = Long.valueOf(pid);
            assert offset + PageFileBuddyAllocator.indexsize(index) <= fileEnd : "offset:" + offset + " size:" + PageFileBuddyAllocator.indexsize(index) + " fileend:" + fileEnd;
            while (!inMemFree[index].remove(pidval)) {
                if (nextFreePage[index] == 0) {
                    StringBuffer strbuf = new StringBuffer();
                    strbuf.append("pid:" + pid + " index:" + index + " offset:" + offset + " ::: ");
                    strbuf.append("nextFreePage=");
                    for (int i = 0; i < nextFreePage.length; i++) {
                        strbuf.append(i + ":" + nextFreePage[i] + ", ");
                    }
                    assert false : strbuf.toString();
                }
                // Lazy load the free list of the current index
                loadNextFreePage(index);
            }
        }

        /**
         * Puts a block back into the in-memory set for its size without merging; merging happens
         * only in coalesceFreeBlocks. A failure is logged with pid, offset and index, then
         * rethrown.
         */
        private void free(final long pid) {
            try {
                addToFree(PageBufferImpl.offset(pid), PageBufferImpl.lengthBits(pid) - 1);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, pid + ";" + PageBufferImpl.offset(pid) + ";" + (PageBufferImpl.lengthBits(pid) - 1), e);
                throw e;
            }
        }

        /**
         * Builds the pid from offset and index (lengthBits = index + 1) and returns it; the assert
         * rejects a block already free at that size.
         */
        private synchronized Long addToFree(final long offset, final int index) {
            final long freePid = PageBufferImpl.pidValue(offset, index + 1);
            assert PageBufferImpl.lengthBits(freePid) - 1 == index : "freePid:" + freePid + ";" + " length:" + (PageBufferImpl.lengthBits(freePid) - 1) + ";" + " index:" + index;
            final Long freePidL = Long.valueOf(freePid);
            final boolean added = inMemFree[index].add(freePidL);
            assert added : "pid:" + freePid;
            return freePidL;
        }

        /**
         * Runs on mPrepared after the replay: allocated pages are removed, loading list pages
         * lazily, and deleted pages are added back without merging. resizeFreePages must run
         * before repackFreeLists, because repack expects enough loaded and spare pages to hold
         * every free pid.
         */
        synchronized void prepare(final PageFileTransaction transaction) {
            Iterator it = transaction.allocatedPages().iterator();
            while (it.hasNext()) {
                final Long pid = (Long) it.next();
                mPrepared.recordAlloc(pid);
            }
            it = transaction.deletedPages().iterator();
            while (it.hasNext()) {
                final Long pid = (Long) it.next();
                mPrepared.free(pid);
            }
            resizeFreePages();
            repackFreeLists(transaction);
        }

        /**
         * Leaves no loaded blocks or pages and points each list back at its head page, so the next
         * use reloads from disk; the replay logs and fileEnd are kept.
         */
        void resetState() {
            changedFreePages.clear();
            for (int i = 0; i <= MAX_BUDDY_INDEX; i++) {
                inMemFree[i].clear();
                nextFreePage[i] = PageBufferImpl.pidValue(i + 1, 1);
            }
        }

        /**
         * Balances the spare list pages in availableFreePages against what repackFreeLists will
         * need, ceil(count / 127) pages per size. Surplus pages are freed as single-page blocks; a
         * shortfall takes a new page from mPending and repeats the count, since that allocation
         * can split or grow and so change the counts.
         */
        private synchronized void resizeFreePages() {
            boolean redo;
            do {
                redo = false; // reset boolean check for Loop
                int openFreePids = 0;
                final int[] freePidCount = new int[MAX_BUDDY_INDEX + 1];
                for (int index = 0; index <= MAX_BUDDY_INDEX; index++) {
                    final int size = inMemFree[index].size();
                    openFreePids += size;
                    freePidCount[index] = size;
                }

                // With FREE_LIST_LEN_IN_MASTER_REC at 0 this test is never true, as a count cannot
                // be negative, so the else branch always runs.
                if (openFreePids < FREE_LIST_LEN_IN_MASTER_REC) {
                    int numToFree = availableFreePages.size();
                    if (numToFree > FREE_LIST_LEN_IN_MASTER_REC - openFreePids) {
                        numToFree -= (numToFree - (FREE_LIST_LEN_IN_MASTER_REC - openFreePids)) / FREE_PIDS_PER_PAGE;
                        freeAvailablePages(numToFree);
                    }
                } else {
                    // Move as many as possible node from master free block down to its children.
                    int masterFreePtr = 0;
                    int iteration = 0;
                    // Counts the free pids that would sit in the master record instead of list
                    // pages, one per size per round from the largest size down; with the master
                    // record length at 0 the body never runs.
                    while (masterFreePtr < FREE_LIST_LEN_IN_MASTER_REC) {
                        for (int index = MAX_BUDDY_INDEX; index >= 0; index--) {
                            if (inMemFree[index].size() > iteration) {
                                freePidCount[index]--;
                                masterFreePtr++;
                            }
                            if (masterFreePtr == FREE_LIST_LEN_IN_MASTER_REC) {
                                break;
                            }
                        }
                        iteration++;
                    }
                    openFreePids += FREE_LIST_LEN_IN_MASTER_REC;

                    int pagesNeeded = 0;
                    for (int index = 0; index <= MAX_BUDDY_INDEX; index++) {
                        // Ceiling division: 128 free pids of one size need 2 pages, 127 need 1,
                        // none need 0.
                        pagesNeeded += (freePidCount[index] + FREE_PIDS_PER_PAGE - 1) / FREE_PIDS_PER_PAGE;
                    }
                    final int extra = availableFreePages.size() - pagesNeeded;
                    if (extra > 0) {
                        // Each page freed becomes one more single-page free pid that may itself
                        // need list space, so the count is cut by (extra + freePidCount[0]) / 128.
                        // Example: extra 3 with 127 single-page pids frees 3 - 130 / 128 = 2,
                        // leaving 129 single-page pids that need exactly the one spare page left.
                        freeAvailablePages(extra - (extra + freePidCount[0]) / (FREE_PIDS_PER_PAGE + 1));
                    } else if (extra < 0) {
                        // The page is allocated through mPending, so the application view also
                        // sees it as taken.
                        final long pid = PageFileBuddyAllocator.this.mPending.allocPid(0);
                        assert pid >= 0 : "pid:" + pid;
                        // Replay must come before recordAlloc: if the allocation split a block or
                        // grew the file, the page exists in this state's free sets only once those
                        // changes are replayed.
                        replayFreeChanges(mPending);
                        // Adding through the view puts the page into changedFreePages, so
                        // repackFreeLists will consume it as a list page.
                        final boolean added = availableFreePages.add(Long.valueOf(pid));
                        assert added : "pid:" + pid;
                        try {
                            LOGGER.info("rare case recordAlloc call, extra:" + extra);
                            recordAlloc(pid);
                            // The counts are recomputed because the replay and recordAlloc changed
                            // the free sets.
                            redo = true;    // sizes changed, so compute them again
                        } catch (RuntimeException e) {
                            try {
                                final StringWriter sw = new StringWriter();
                                final PrintWriter out = new PrintWriter(sw);
                                out.println("startdump");
                                zDump(out, "dump");
                                out.println("enddump");
                                LOGGER.log(Level.SEVERE, sw.getBuffer().toString(), e);
                            } catch (Throwable t) {
                                LOGGER.log(Level.SEVERE, "unable to dump", t);
                            }
                            throw e;
                        }
                    }
                }
            } while (redo);
        }

        /**
         * Releases the highest-ordered spare list pages as single-page free blocks, here and also
         * directly in mPending so the application can use them at once; removing from
         * changedFreePages takes them out of the view. numToFree must not exceed
         * availableFreePages.size(), since last() on an empty set throws NoSuchElementException.
         */
        private void freeAvailablePages(final int numToFree) {

            for (int i = 0; i < numToFree; i++) {
                final Long freepidL = (Long) availableFreePages.last();
                final long freepid = freepidL.longValue();
                assert PageBufferImpl.lengthBits(freepid) == 1 : "" + freepid + ";" + PageBufferImpl.lengthBits(freepid);
                free(freepid);
                PageFileBuddyAllocator.this.mPending.free(freepid); // Just free, as this can be used immediately.
                final boolean remove = changedFreePages.remove(freepidL);
                assert remove : "freepid:" + freepid;
                assert !availableFreePages.contains(freepidL);
            }
        }

        /**
         * Only pairs whose left member is aligned to twice the size count as buddies; the left pid
         * is recorded, and the parent is added back here and again during replay. The top index is
         * never merged.
         */
        private synchronized void coalesceFreeBlocks() {
            // Sizes are walked from the smallest up, so a parent created at index + 1 is itself
            // checked for merging in the next pass. Example at index 2 (4 pages): free offsets 8
            // and 12 merge since 12 - 8 = 4 and 8 % 8 = 0; offsets 12 and 16 do not, as 12 % 8 =
            // 4.
            for (int index = 0; index < MAX_BUDDY_INDEX; index++) {
                long lastoffset = 0;
                Long lastpid = null;
                final long size = indexsize(index);

                // A snapshot array is iterated so blocks can be removed from the live set inside
                // the loop; only consecutive entries are compared, so a pair is found when
                // neighbours in pid order are also neighbours in offset.
                final Object[] freepids = inMemFree[index].toArray();
                for (int i = 0; i < freepids.length; i++) {
                    final Long pid = (Long) freepids[i];
                    final long offset = PageBufferImpl.offset(pid.longValue());
                    if (lastpid != null && offset - lastoffset == size && lastoffset % (2 * size) == 0) {
                        boolean removed = inMemFree[index].remove(pid);
                        assert removed : "removed pid:" + pid;
                        removed = inMemFree[index].remove(lastpid);
                        assert removed : "removed lastpid:" + lastpid;

                        final boolean added = coalesces.add(lastpid);
                        assert added : "added lastpid:" + lastpid;
                        free(PageFileBuddyAllocator.parentof(lastpid.longValue()));
                    }
                    // After a merge lastpid becomes the right half, whose offset is not aligned to
                    // twice the size, so it cannot pair with the next block.
                    lastoffset = offset;
                    lastpid = pid;
                }
            }
        }

        /**
         * tryToShrink.  Releases free blocks that end at fileEnd, moving fileEnd back, as long as
         * no grow has been requested.
         */
        private void tryToShrink() {
            // After each shrink the scan restarts from index 0, because fileEnd has moved and
            // another block may now end there; it stops as soon as a pass finds none.
            while (grows.size() == 0) {
                boolean shrank = false;
                index_loop_for_shrink :
                for (int index = 0; index <= MAX_BUDDY_INDEX; index++) {
                    if (inMemFree[index].size() != 0) {

                        final Long pidval = (Long) inMemFree[index].last();
                        final long lastPid = pidval.longValue();
                        final long offset = PageBufferImpl.offset(lastPid);
                        if (offset + PageFileImpl.length(lastPid) == fileEnd) {
                            fileEnd = offset;
                            final boolean added = shrinks.add(pidval);
                            assert added : "pid:" + pidval;
                            final boolean removed = inMemFree[index].remove(pidval);
                            assert removed : "pid:" + pidval;
                            shrank = true;
                            break index_loop_for_shrink;
                        }

                    }
                }
                if (!shrank)
                    return;
            }
        }

        /**
         * repackfreelists.  Traverse and reassignt to individual free pages.
         */
        private synchronized void repackFreeLists(final PageFileTransaction transaction) {
            int masterFreePtr = 0;
            masterptrloop:
            {
                // Moves the lowest pid of each size into masterRec, one per size per round from
                // the largest size down; with the master record length at 0 neither this loop nor
                // the terminator below runs.
                boolean wroteData = true;
                while (wroteData && masterFreePtr < FREE_LIST_LEN_IN_MASTER_REC) {
                    wroteData = false;
                    for (int index = MAX_BUDDY_INDEX; index >= 0; index--) {
                        if (inMemFree[index].size() != 0) {
                            final Long nextFree = (Long) inMemFree[index].first();
                            if (nextFree.longValue() != 0) {
                                final boolean removed = inMemFree[index].remove(nextFree);
                                assert removed : "nextFree:" + nextFree;
                                masterRec[masterFreePtr++] = nextFree.longValue();
                                wroteData = true;
                            }
                            if (masterFreePtr == FREE_LIST_LEN_IN_MASTER_REC) {
                                break masterptrloop;
                            }
                        }
                    }
                }
            }
            if (masterFreePtr < FREE_LIST_LEN_IN_MASTER_REC) {
                masterRec[masterFreePtr] = 0; // Nuke the rest
            }

            for (int index = MAX_BUDDY_INDEX; index >= 0; index--) {

                // A size with free pids whose head page was never loaded must load it first, so
                // the head is reused and its on-disk successors stay linked after the rewritten
                // pages; index 0 is loaded even when empty because its list absorbs the spare
                // pages freed below.
                if ((!inMemFree[index].isEmpty() || index == 0) && nextFreePage[index] == PageBufferImpl.pidValue(index + 1, 1)) {
                    // First lazy iteration.  If there is something here, then there may be a next page.
                    loadNextFreePage(index);
                }

                // By index 0 every other size has taken its pages, so changedFreePages holds only
                // index 0's head and spare pages. Spare capacity beyond the current pids becomes
                // free pages, each costing one slot: 3 changed pages (381 slots) and 100 pids give
                // 281 / 128 = 2 pages freed, leaving 102 pids for the one page left.
                if (index == 0) {
                    final int extraFreePids = changedFreePages.size() * FREE_PIDS_PER_PAGE - inMemFree[0].size();
                    final int extraFreePages = extraFreePids / (FREE_PIDS_PER_PAGE + 1);
                    freeAvailablePages(extraFreePages);
                    assert (!inMemFree[0].isEmpty() || availableFreePages.size() == 0);
                }
                final Long listHeadPid = Long.valueOf(PageBufferImpl.pidValue(index + 1, 1));
                assert (inMemFree[index].isEmpty()
                        || changedFreePages.contains(listHeadPid));
                int iter = 0;
                // At index 0 the loop also continues with no pids left while exactly one changed
                // page, the head, remains, writing it as an empty list page.
                while (!inMemFree[index].isEmpty() || ((index == 0 && changedFreePages.size() == 1))) {
                    iter++;
                    try {
                        assert (index > 0 || changedFreePages.size() == 0
                                || changedFreePages.contains(listHeadPid))
                                : "" + inMemFree[index].isEmpty() + ";" + index + ";" + iter;
                    } catch (RuntimeException re) {
                        try {
                            final StringWriter sw = new StringWriter();
                            final PrintWriter out = new PrintWriter(sw);
                            zDump(out, "RuntimeException:" + re);
                            LOGGER.log(Level.SEVERE, sw.getBuffer().toString(), re);
                        } catch (Throwable t) {
                            LOGGER.log(Level.SEVERE, "unable to dump", t);
                        }
                        throw re;
                    }

                    Long freePid;
                    // The head page is used once the rest fits in one page. At index 0 with
                    // exactly 127 pids and a spare page still waiting, the spare takes them
                    // instead, because after the head was used the spare would be left with no
                    // page choice that fits.
                    if (inMemFree[index].size() <= FREE_PIDS_PER_PAGE
                            && !(index == 0 && (inMemFree[index].size() == FREE_PIDS_PER_PAGE) && availableFreePages.size() > 0)) {

                        assert (changedFreePages.contains(listHeadPid)) : "pid:" + listHeadPid;
                        freePid = listHeadPid;
                    } else {
                        freePid = (Long) availableFreePages.first();
                        assert(freePid.longValue() != listHeadPid.longValue()) : "" + freePid.longValue() + "!=" + listHeadPid.longValue();
                    }
                    assert (changedFreePages.contains(listHeadPid)) : "pid:" + listHeadPid;
                    // The link written next is the previous chain start, so this page goes in
                    // front of it and becomes the new start.
                    final PageBufferImpl buffer = popChangedPage(freePid);
                    X.encodeLong(buffer.getData(), 0, nextFreePage[index]);
                    nextFreePage[index] = buffer.getPid();
                    assert (index > 0 || changedFreePages.size() == 0 || changedFreePages.contains(listHeadPid)) : "index:" + index + " size:" + changedFreePages.size() + " pid:" + listHeadPid;
                    // Takes pids from the high end; when they run out early a 0 after the last pid
                    // ends the page's list, matching where loadNextFreePage stops, and a full page
                    // needs no 0 since readers stop after 127 slots.
                    for (int i = 0; i < FREE_PIDS_PER_PAGE; i++) {
                        if (inMemFree[index].isEmpty()) {
                            X.encodeLong(buffer.getData(), (i + 1) * BYTESZ_LONG, 0);
                            break;
                        } else {
                            freePid = (Long) inMemFree[index].last();
                            assert PageBufferImpl.lengthBits(freePid.longValue()) - 1 == index
                                    : "freePid" + freePid + ";" + (PageBufferImpl.lengthBits(freePid.longValue()) - 1) + ";" + index;
                            final boolean removed = inMemFree[index].remove(freePid);
                            assert removed : "freePid:" + freePid;
                            X.encodeLong(buffer.getData(), (i + 1) * BYTESZ_LONG, freePid.longValue());
                        }
                    }
                    assert (index > 0 || changedFreePages.size() == 0 || changedFreePages.contains(listHeadPid)) : "index:" + index + " size:" + changedFreePages.size() + " pid:" + listHeadPid;
                    assert (inMemFree[index].isEmpty() || changedFreePages.contains(listHeadPid)) : "index:" + index + " pid:" + (listHeadPid);
                    transaction.changedPage(buffer);
                    assert (inMemFree[index].isEmpty() || changedFreePages.contains(listHeadPid)) : "index:" + index + " pid:" + (listHeadPid);
                }
                // Reached when a loaded head page had no pids left to hold; it is still rewritten
                // so the chain keeps its link, with a 0 in the first pid slot marking it empty.
                if (changedFreePages.contains(listHeadPid)) {
                    final PageBufferImpl buffer = popChangedPage(listHeadPid);
                    X.encodeLong(buffer.getData(), 0, nextFreePage[index]);
                    X.encodeLong(buffer.getData(), BYTESZ_LONG, 0);  // add 0 to indicate the end of linked list.
                    transaction.changedPage(buffer);
                }
            }
            assert changedFreePages.isEmpty() : "changedFreePages:" + changedFreePages.size();
            for (int i = MAX_BUDDY_INDEX; i >= 0; i--) {
                assert inMemFree[i].isEmpty() : "" + inMemFree[i].size() + "=>" + i;
            }
        }

        /**
         * Claims a loaded page for rewriting: asserts it was in changedFreePages, removes it, and
         * returns a buffer from getBuffer with the pid set, not the page's on-disk contents, so
         * callers write every slot they rely on.
         */
        PageBufferImpl popChangedPage(final Long pid) {
            final boolean remove = changedFreePages.remove(pid);
            assert remove : "pid:" + pid;
            final PageBufferImpl buffer = mPageFile.getBuffer(PageFileImpl.length(pid), true);
            buffer.setPid(pid);
            return buffer;
        }

        /**
         * growfile
         */
        private void growfile(final int index) {
            final long len = PageFileBuddyAllocator.indexsize(index);
            long toGrow;
            if (fileEnd % len != 0) {
                toGrow = 2 * len - (fileEnd % len);
            } else {
                toGrow = len;
            }
            long mylen = 1;
            // Adding the lowest bits first keeps each new block aligned to its own size; when
            // fileEnd is already aligned, toGrow is len and only the one block is added.
            for (int idx2 = 0; idx2 <= index; idx2++) {
                if ((toGrow & mylen) != 0) {
                    final Long newPid = addToFree(fileEnd, idx2);
                    final boolean added = grows.add(newPid);
                    assert added : "pid:" + newPid;
                    fileEnd += mylen;
                }
                mylen *= 2;
            }
        }

        /**
         * Reads every list page of every size; each page read also goes into changedFreePages.
         */
        void loadAllFreePages() {
            for (int i = 0; i <= MAX_BUDDY_INDEX; i++) {
                loadAllFreePages(i);
            }
        }

        private void loadAllFreePages(final int index) {
            while (nextFreePage[index] != 0) {
                loadNextFreePage(index);
            }
        }

        /**
         * Reads one list page, so nextFreePage[index] must not be 0: records the page in
         * changedFreePages so repackFreeLists must reuse or free it, advances nextFreePage to its
         * link, and adds its pids to the size's set, stopping at the first 0 or after 127. The
         * closing assert holds because each chain begins at its head page, so after any load the
         * head is among the loaded pages.
         */
        private synchronized void loadNextFreePage(final int index) {
            final PageBufferImpl freePage = PageFileBuddyAllocator.this.readPage(nextFreePage[index]);
            boolean added = changedFreePages.add(Long.valueOf(nextFreePage[index]));
            assert added : "pid:" + nextFreePage[index];
            nextFreePage[index] = X.decodeLong(freePage.getData(), 0);

            assert nextFreePage[index] == 0
                    || PageBufferImpl.lengthBits(nextFreePage[index]) == 1
                    : "" + nextFreePage[index] + ";" + PageBufferImpl.lengthBits(nextFreePage[index]);

            for (int i = 0; i < FREE_PIDS_PER_PAGE; i++) {
                final long freePid = X.decodeLong(freePage.getData(), (i + 1) * BYTESZ_LONG);
                if (freePid == 0) break;

                assert PageBufferImpl.lengthBits(freePid) == index + 1
                        : "" + freePid + ";" + PageBufferImpl.lengthBits(freePid) + "/" + (index + 1);

                addToFree(PageBufferImpl.offset(freePid), index);
            }
            assert (nextFreePage[index] != PageBufferImpl.pidValue(index + 1, 1))
                    && changedFreePages.contains(Long.valueOf(PageBufferImpl.pidValue(index + 1, 1)));
        }

        //----------------------------------------------------------------------------------

        /**
         * Low level state copy/merge methods
         */
        @SneakyThrows
        synchronized void copyState(final Allocator from) {
            assert from.changedFreePages.isEmpty() : "Cannot copy from non-quescent page";
            for (int i = 0; i <= MAX_BUDDY_INDEX; i++) {
                assert from.inMemFree[i].isEmpty() : "Cannot copy from non-quesecent page";
            }
            fileEnd = from.fileEnd;
            masterRec = (long[]) from.masterRec.clone();
        }

        /**
         * Replays the pending shrinks, grows, coalesces and splits of another allocator onto this one.
         */
        synchronized void replayFreeChanges(final Allocator from) {
            assert fileEnd > 0 : "FileEnd:" + fileEnd;
            // Shrinks are walked from the newest entry back, each marked allocated here and
            // pulling fileEnd down to its offset.
            for (int i = from.shrinks.size() - 1; i >= 0; i--) {
                final long newPid = ((Long) from.shrinks.get(i)).longValue();
                final long newOffset = PageBufferImpl.offset(newPid);
                if (newOffset < fileEnd) {
                    recordAlloc(newPid);
                    fileEnd = newOffset;
                } else {
                    assert false : "" + newOffset + ";" + fileEnd;
                }
            }
            // Grows are applied in logged order; each must start at or past the current fileEnd,
            // which grows by the block's length before the block is freed here. Afterwards fileEnd
            // must equal the source's.
            final int size = from.grows.size();
            for (int i = 0; i < size; i++) {
                final long newPid = ((Long) from.grows.get(i)).longValue();
                final long newOffset = PageBufferImpl.offset(newPid);
                if (newOffset < fileEnd) {
                    assert false;
                } else {
                    final int add = PageFileImpl.length(newPid);
                    fileEnd += add;
                    free(newPid);
                }
            }
            assert from.fileEnd == fileEnd : "" + from.fileEnd + "!=" + fileEnd;
            // A merge is replayed by taking both halves out of this state's free sets, loading
            // list pages as needed, and freeing the parent.
            for (int i = 0; i < from.coalesces.size(); i++) {
                final long pid = ((Long) from.coalesces.get(i)).longValue();
                recordAlloc(pid);
                recordAlloc(PageFileBuddyAllocator.buddyof(pid));
                final long parentpid = PageFileBuddyAllocator.parentof(pid);
                final int parentidx = PageBufferImpl.lengthBits(parentpid) - 1;
                // Loads the parent's head page before freeing into that size, if it has not been
                // loaded yet. The parent index is taken as lengthBits - 1.
                if (nextFreePage[parentidx] == PageBufferImpl.pidValue(parentidx + 1, 1))
                    loadNextFreePage(parentidx);
                free(parentpid);
            }
            // Splits are replayed last, the reverse of a merge: take the parent, free both halves.
            for (int i = 0; i < from.splits.size(); ++i) {
                final long pid = ((Long) from.splits.get(i)).longValue();
                recordAlloc(pid);
                free(PageFileBuddyAllocator.leftchildof(pid));
                free(PageFileBuddyAllocator.rightchildof(pid));
            }

            // Clearing the source's logs means each logged change is replayed only once.
            from.shrinks.clear();
            from.grows.clear();
            from.coalesces.clear();
            from.splits.clear();
        }

        /**
         * Layout: fileEnd as one long, then the master record; returns the bytes written.
         */
        int encodePrepared(final byte[] rbuf, final int pos) {
            X.encodeLong(rbuf, pos, fileEnd);
            final int delta = encode(rbuf, pos + BYTESZ_LONG);
            return delta + BYTESZ_LONG;
        }

        int encodeCommitted(final byte[] rbuf, final int pos) {
            X.encodeLong(rbuf, pos, fileEnd);
            final int delta = encode(rbuf, pos + BYTESZ_LONG);
            return delta + BYTESZ_LONG;
        }

        /**
         * core encode method
         */
        int encode(final byte[] rbuf, final int offset) {
            int pos = offset;
            for (int b = 0; b < FREE_LIST_LEN_IN_MASTER_REC; b++) {
                X.encodeLong(rbuf, pos, masterRec[b]);
                pos += BYTESZ_LONG;
            }
            return pos - offset;
        }

        /**
         * Mirror of encodePrepared: fileEnd first, then the master record.
         */
        int decodePrepared(final byte[] rbuf, final int offset) {
            fileEnd = X.decodeLong(rbuf, offset);
            final int delta = decode(rbuf, offset + BYTESZ_LONG);
            return delta + BYTESZ_LONG;
        }

        int decode(final byte[] rbuf, final int offset) {
            int pos = offset;
            for (int b = 0; b < FREE_LIST_LEN_IN_MASTER_REC; b++) {
                masterRec[b] = X.decodeLong(rbuf, pos);
                pos += BYTESZ_LONG;
            }
            return pos - offset;
        }

        /**
         * The committed fileEnd is not stored; it is the page file's data length divided by 1024,
         * the bytes in one 128-long page, e.g. 16384 bytes give 16 pages, matching commit setting
         * the tail to the committed fileEnd.
         */
        int decodeCommitted(final byte[] rbuf, final int pos) {
            fileEnd = mPageFile.getDataLength() / 1024L;
            return decode(rbuf, pos);
        }

        /**
         * Debug listing of the loaded pids per size and the loaded list pages, then a walk of each
         * unloaded chain.
         */
        synchronized void zDump(final PrintWriter out, final String msg) {
            out.println(msg);
            out.println("InMemFree");
            for (int i = 0; i < inMemFree.length; i++) {
                final SortedSet t = inMemFree[i];
                if (t.size() != 0) {
                    out.println("  index:" + i + " size:" + t.size());
                    final Iterator it = t.iterator();
                    while (it.hasNext()) {
                        final long pid = ((Long) it.next()).longValue();
                        PageBufferImpl.zDump(out, pid);
                    }
                }
            }


            out.println();
            out.println("Changed Free page, size:" + changedFreePages.size());
            for (Iterator it = changedFreePages.iterator(); it.hasNext(); ) {
                final long pid = ((Long) it.next()).longValue();
                out.println("  pid=" + pid + " offset=" + PageBufferImpl.offset(pid) + " size=" + PageFileImpl.length(pid));
            }

            out.println();
            for (int i = 0; i < nextFreePage.length; i++) {
                mZDumpNextFreePage(nextFreePage[i]);
            }

            out.println();
        }

        /**
         * Loads every list first so the output covers the whole free set, one line per free block.
         */
        void zDumpFreePages(final PrintWriter out) {
            loadAllFreePages();
            for (int i = 0; i <= MAX_BUDDY_INDEX; i++) {
                final Iterator iter = inMemFree[i].iterator();
                while (iter.hasNext()) {
                    final Long pid = (Long) iter.next();
                    out.println(PageFileImpl.length(i + 1) + " " + pid);
                }
            }
        }

        /**
         * Follows a chain from the given pid through each page's link until 0, reading every page
         * and asserting each lies within fileEnd.
         */
        private void mZDumpNextFreePage(long currFreePagePid) {
            PageBufferImpl freePage;

            while (currFreePagePid != 0) {
                assert PageBufferImpl.offset(currFreePagePid) <= fileEnd
                        : "" + PageBufferImpl.offset(currFreePagePid) + "<=" + fileEnd;
                freePage = PageFileBuddyAllocator.this.readPage(currFreePagePid);
                for (int i = 0; i < FREE_PIDS_PER_PAGE; i++) {
                    final long freePid = X.decodeLong(freePage.getData(), (i + 1) * BYTESZ_LONG);
                    if (freePid == 0) break;
                }
                currFreePagePid = X.decodeLong(freePage.getData(), 0);
            }
        }

        /**
         * Asserts that each loaded pid sits in the set for its size and ends within fileEnd, then
         * applies the same checks to the pids in every page not yet loaded.
         */
        synchronized void zCheck() {
            for (int i = 0; i < inMemFree.length; i++) {
                final SortedSet t = inMemFree[i];
                if (t.size() != 0) {
                    final Iterator it = t.iterator();
                    while (it.hasNext()) {
                        final long freePid = ((Long) it.next()).longValue();
                        assert PageBufferImpl.lengthBits(freePid) - 1 == i
                                : "freePid:" + freePid + ";" + (PageBufferImpl.lengthBits(freePid) - 1) + ";" + i;
                        assert PageBufferImpl.offset(freePid) + PageFileImpl.length(freePid) <= fileEnd
                                : "" + freePid + ";" + PageBufferImpl.offset(freePid) + "+" + PageFileImpl.length(freePid)
                                + ">" + fileEnd;
                    }
                }
            }
            for (int i = 0; i < nextFreePage.length; i++) {
                mZCheckNextFreePage(nextFreePage[i], i);
            }
        }

        /**
         * Walks the rest of one chain from the given pid, checking that each listed pid's size
         * matches index and that its block ends within fileEnd.
         */
        private void mZCheckNextFreePage(long currFreePagePid, final int index) {
            PageBufferImpl freePage;

            while (currFreePagePid != 0) {
                freePage = PageFileBuddyAllocator.this.readPage(currFreePagePid);
                for (int i = 0; i < FREE_PIDS_PER_PAGE; i++) {
                    final long freePid = X.decodeLong(freePage.getData(), (i + 1) * BYTESZ_LONG);
                    if (freePid == 0) break;
                    assert PageBufferImpl.lengthBits(freePid) - 1 == index
                            : "freePid:" + freePid + ";" + (PageBufferImpl.lengthBits(freePid) - 1) + ";" + index;
                    assert PageBufferImpl.offset(freePid) + PageFileImpl.length(freePid) <= fileEnd
                            : "" + freePid + ";" + PageBufferImpl.offset(freePid) + "+" + PageFileImpl.length(freePid)
                            + ">" + fileEnd;
                }
                currFreePagePid = X.decodeLong(freePage.getData(), 0);
            }
        }
    }
}
