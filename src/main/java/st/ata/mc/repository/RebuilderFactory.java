/*
 * Has one factory method per manager, each taking the repository directory, a separate rebuild
 * directory and a progress listener. Only the document manager's rebuilder also takes a TagStore,
 * which supplies the tags known for each docid during the rebuild.
 */
package st.ata.mc.repository;

import java.io.File;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 * Supplies the rebuilders of the repository's managers.
 */
public interface RebuilderFactory {

    public Rebuilder getAddressManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl);

    public Rebuilder getDocumentManagerRebuilder(File repository, File rebuildDir, TagStore ts, ProtocolProgressListener ppl);

    public Rebuilder getIndexManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl);

    public Rebuilder getSummaryManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl);

    public Rebuilder getTagManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl);
}
