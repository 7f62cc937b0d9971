package st.ata.mc.repository;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the contents of a file handed over by the FileManager.
 */
public interface FileProcessor {

    /**
     * Its return value comes back from FileManager.readAtomicFile.
     */
    public Object process(InputStream in) throws IOException;
}
