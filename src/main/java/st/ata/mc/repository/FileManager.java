/*
 * Hands out streams for files in the repository directory, either atomic or transactional.
 * readAtomicFile takes a FileProcessor, whose process method reads a file's stream and yields an
 * Object.
 */
package st.ata.mc.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files kept in the repository directory outside the page file.
 */
public interface FileManager {

    public OutputStream createAtomicFile(String prefix, String suffix) throws IOException;

    public Object readAtomicFile(String prefix, String suffix, FileProcessor reader);

    public OutputStream createTransactionalFile(String prefix, String suffix) throws IOException;

    public InputStream openTransactionalFile(String prefix, String suffix) throws IOException;
}
