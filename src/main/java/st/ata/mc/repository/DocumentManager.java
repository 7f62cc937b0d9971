/*
 * Declares the document operations offered on top of ResourceManager. One builds a DocPlusPlus in
 * a Repository from an input stream plus its format, size, name, type, title, author and sent
 * time. Others read selected parts of a document by docid as an AList, stream a document, save
 * parts to a directory, or read its Properties. purge removes a batch of docids while reporting
 * through a ProtocolProgressListener.
 */
package st.ata.mc.repository;

import java.io.InputStream;
import java.util.Properties;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;

public interface DocumentManager
extends ResourceManager
{


    //
    // READ OPERATIONS
    //


    public
    DocPlusPlus
    newDocument
        (
        Repository                  repository,
        InputStream                 is,
        String                      format,
        long                        size,
        String                      name,
        int                         type,
        String                      title,
        String                      author,
        long                        sent
        );


    /**
     * Parts are selected by an int array; the overload below adds a copyParts flag to the same
     * request.
     */
    public
    AList
    getPart
        (
        long                        docid,
        int[]                       parts
        );


    public
    AList
    getPart
        (
        long                        docid,
        int[]                       parts,
        boolean                     copyParts
        );


    public
    InputStream
    getAsInputStream
        (
        long                        docid
        );


    public
    void
    savePartAs
        (
        long                        docid,
        int[]                       parts,
        String                      dir
        );


    //
    // WRITE OPERATIONS
    //


    public
    long[]
    purge
        (
        long[]                      docids,
        ProtocolProgressListener    listener,    // notifications when purging
        Object[]                    notifications
        );


    public
    Properties
    getProperties
        (
        long                        docid
        );


}
