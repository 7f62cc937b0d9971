package st.ata.util;

/**
 * A Java object standing for a native object; mPeer is the native pointer.
 */
public class Peer {

    protected final long mPeer;

    /**
     * Holds the native pointer as given; the constructor makes no check of its value.
     */
    public Peer(final long nativePtr) {
        mPeer = nativePtr;
    }

    public long getPeer() {
        return mPeer;
    }
}
