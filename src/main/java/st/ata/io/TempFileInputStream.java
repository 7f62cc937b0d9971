package st.ata.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import st.ata.util.FileUtil;

/**
 * An <code>InputStream</code> based reading a temporary file.
 * 
 */
public class TempFileInputStream extends InputStream {

	/**
	 * Reads the temporary file; the file is created empty, so data arrives only through write.
	 */
	private FileInputStream mIn = null;

	private File mFile = null;

	/**
	 * Both constructors open this writer on the temporary file.
	 */
	BufferedOutputStream out = null;

	/**
	 * Creates a temporary file input stream on a new temporary file.
	 * 
	 * @param prefix
	 *            The prefix string to be used in generating the file's name; must be at least three characters long
	 * @param suffix
	 *            The suffix string to be used in generating the file's name; may be null, in which case the suffix ".tmp" will be
	 *            used
	 * 
	 * @throws IllegalArgumentException
	 *             If the prefix argument contains fewer than three characters
	 * @throws IOException
	 *             If a file could not be created
	 * @throws SecurityException
	 *             If a security manager exists and its
	 *             <code>{@link java.lang.SecurityManager#checkWrite(java.lang.String)}</code> method does not allow a file to be
	 *             created
	 */
	public TempFileInputStream(String prefix, String suffix) throws IllegalArgumentException, IOException, SecurityException {

		// The input stream is opened before the output stream, and both point at the same new
		// file.
		mFile = File.createTempFile(prefix, suffix);
		mIn = FileUtil.createFileInputStream(mFile);
		out = new BufferedOutputStream(FileUtil.createFileOutputStream(mFile));
	}

	/**
	 * Creates an input stream on a new temporary file in the given directory.
	 * 
	 * @param prefix
	 *            The prefix string to be used in generating the file's name; must be at least three characters long
	 * @param suffix
	 *            The suffix string to be used in generating the file's name; may be null, in which case the suffix ".tmp" will be
	 *            used
	 * @param dir
	 *            The directory in which the file is to be created, or null if the default temporary-file directory is to be used
	 * 
	 * @throws IllegalArgumentException
	 *             If the prefix argument contains fewer than three characters
	 * @throws IOException
	 *             If a file could not be created
	 * @throws SecurityException
	 *             If a security manager exists and its
	 *             <code>{@link java.lang.SecurityManager#checkWrite(java.lang.String)}</code> method does not allow a file to be
	 *             created
	 */
	public TempFileInputStream(String prefix, String suffix, File dir) throws IllegalArgumentException, IOException,
			SecurityException {

		mFile = File.createTempFile(prefix, suffix, dir);
		mIn = FileUtil.createFileInputStream(mFile);
		out = new BufferedOutputStream(FileUtil.createFileOutputStream(mFile));
	}

	/**
	 * Retrieves the input stream on the file.
	 * 
	 * @return java.io.InputStream The input stream.
	 */
	public InputStream getInputStream() {

		return mIn;
	}

	/**
	 * Retrieves the underlying file.
	 * 
	 * @return java.io.File The file.
	 */
	public File getFile() {

		return mFile;
	}

	/**
	 * Retrieves the next byte of data from this temporary file input stream. This method blocks until input data is available, the
	 * end of the file is detected, or an exception is thrown.
	 * 
	 * @return int The next byte of data, or <code>-1</code> if the end of the file is reached.
	 * @throws IOException
	 *             If an I/O error occurs
	 * 
	 * @see java.io.FileInputStream#read()
	 */
	public int read() throws IOException {

		return mIn.read();
	}

	/**
	 * Reads bytes from this temporary file input stream into the specified byte array, starting at the given offset. This method
	 * blocks until some input is available, the end of the file is detected, or an exception is thrown. This method will not read
	 * more than the number of byte specified by the <code>len</code> argument. It might read less.
	 * 
	 * @param b
	 *            The buffer into which the data is read
	 * @param off
	 *            The start offset of the data
	 * @param len
	 *            The maximum number of bytes to read
	 * 
	 * @throws IndexOutOfBoundsException
	 *             If <code>len</code> is negative, <code>off</code> is negative, or <code>off+len</code> is greater than the length
	 *             of the array <code>b</code>
	 * @throws NullPointerException
	 *             If the array <code>b</code> is <code>null</code>
	 * @throws IOException
	 *             in case of an IOException
	 * 
	 * @see java.io.FileInputStream#read(byte[], int, int)
	 * 
	 * @return The number of bytes actually read
	 */
	public int read(byte[] b, int off, int len) throws IOException {

		return mIn.read(b, off, len);
	}

	/**
	 * Writes are buffered, so bytes become readable only after the buffer fills or the output
	 * stream is closed.
	 */
	public void write(byte[] b, int start, int length) throws IOException {
		out.write(b, start, length);
	}

	/**
	 * Returns the maximum number of bytes that can be read from this temporary file input stream without blocking.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs
	 * 
	 * @see java.io.FileInputStream#available()
	 * 
	 * @return The number of bytes available
	 */
	public int available() throws IOException {

		return mIn.available();
	}

	private void outClose() throws IOException {
		if (null != out)
			out.close();
	}

	/**
	 * Closes the streams and deletes the underlying file.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs
	 * 
	 * @see java.io.FileInputStream#close()
	 */
	public void close() throws IOException {
		// Closing the writer first flushes any buffered bytes; the file is then deleted, so its
		// content is gone after close.
		outClose();
		mIn.close();
		// The boolean result of delete is ignored, so a failed deletion goes unreported.
		mFile.delete();
	}

	public final FileDescriptor getFD() throws IOException {
		return mIn.getFD();
	}

	public synchronized void reset() throws IOException {
		// FileInputStream does not support mark and reset, so this call throws IOException.
		mIn.reset();
	}
}
