/*
 * Keeps the summary fields given at construction and forwards everything else (contents, me-list,
 * index and tags) to the repository by docid, so nothing but the spam flag changes after
 * construction. Tag reads turn an unknown docid into a MailClientException that lets the caller
 * continue, and getTagids maps tag names to ids through the repository. close does nothing,
 * because the object holds only references and plain values.
 */
package st.ata.mc.repository;

import java.io.InputStream;

import st.ata.mc.index.Index;

/**
 * A document of a repository, known by its docid and the fields of its summary. Contents, index,
 * tags and the me-list are read through the repository.
 */
public class DocPlusPlusImpl implements DocPlusPlus {

    private final Repository mRepository;
    private final long mDocid;
    private final String mDoctype;
    private final long mObjectid;
    private final String mCollection;
    private final int mSize;
    private final long mCreateTime;
    private final boolean mIsNew;
    private final boolean mIsOutgoing;
    /**
     * The only mutable field; neither constructor sets it, so it stays false until setIsSpam is
     * called.
     */
    private boolean mIsSpam;

    public DocPlusPlusImpl(Repository r, long docid, String doctype, long objectid, String collection,
                           int size, long createTime, boolean isNew) {
        // The eight-argument form treats the document as not outgoing.
        this(r, docid, doctype, objectid, collection, size, createTime, isNew, false);
    }

    public DocPlusPlusImpl(Repository r, long docid, String doctype, long objectid, String collection,
                           int size, long createTime, boolean isNew, boolean isOutgoing) {
        mRepository = r;
        mDocid = docid;
        mDoctype = doctype;
        mObjectid = objectid;
        mCollection = collection;
        mSize = size;
        mCreateTime = createTime;
        mIsNew = isNew;
        mIsOutgoing = isOutgoing;
    }

    public long getDocid() {
        return mDocid;
    }

    public String getDoctype() {
        return mDoctype;
    }

    public long getObjectid() {
        return mObjectid;
    }

    public String getCollection() {
        return mCollection;
    }

    public long getCreationTime() {
        return mCreateTime;
    }

    public int getSize() {
        return mSize;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isOutgoing() {
        return mIsOutgoing;
    }

    public boolean getIsSpam() {
        return mIsSpam;
    }

    public void setIsSpam(boolean isSpam) {
        mIsSpam = isSpam;
    }

    public InputStream getAsInputStream() {
        return mRepository.getAsInputStream(mDocid);
    }

    public String[] getMeList() {
        return mRepository.getMeList();
    }

    public Index getIndex() throws InterruptedException {
        return mRepository.getIndexFor(mDocid);
    }

    /**
     * A new document has no tags yet.
     */
    public int[] getTagids() {
        // Returns a fresh empty array without asking the repository, so no tag lookup is made for
        // a document flagged new.
        if (mIsNew) {
            return new int[0];
        }
        String[] tags = getTags();
        int[] tagids = new int[tags.length];
        for (int i = 0; i < tags.length; i++) {
            // Makes one repository lookup per tag and keeps the order of getTags, so tags {a, b}
            // give {id(a), id(b)}.
            tagids[i] = mRepository.getTagId(tags[i]);
        }
        return tagids;
    }

    public String[] getTags() {
        try {
            return mRepository.getTags(mDocid);
        } catch (UnknownDocumentException e) {
            // throwMCEContinue already throws, so the outer throw is never reached; it only lets
            // this branch end without a return value.
            throw e.throwMCEContinue();
        }
    }

    public void addTags(String[] tags) {
        mRepository.addTags(mDocid, tags);
    }

    public void removeTags(String[] tags) {
        mRepository.removeTags(mDocid, tags);
    }

    public void close() {
    }
}
