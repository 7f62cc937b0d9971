package st.ata.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * A FileChannel that survives interrupts of the threads using it. NIO closes a channel when a
 * thread blocked in it is interrupted; here the operations run on a helper thread that is never
 * interrupted, while the caller waits. An interrupt of the caller is kept and, for read, reported
 * as InterruptedException once the operation is over.
 */
public class InterruptibleFileChannel {

    /**
     * A cached pool of daemon threads: idle helpers end by themselves and never keep the JVM
     * running.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(final Runnable r) {
            final Thread t = new Thread(r, "InterruptibleFileChannel");
            t.setDaemon(true);
            return t;
        }
    });

    private final FileChannel mChannel;

    public InterruptibleFileChannel(final FileChannel channel) {
        mChannel = channel;
    }

    /** Runs op away from the calling thread; interrupted[0] tells whether the caller was interrupted. */
    private Object run(final Callable op, final boolean[] interrupted) throws IOException {
        // The helper thread is never interrupted. On an interrupt the caller only records it and
        // keeps waiting, so NIO has no cause to close the channel.
        final Future f = IO.submit(op);
        boolean intr = false;
        try {
            while (true) {
                try {
                    // Retried after each interrupt until op finishes. An interrupted caller never
                    // returns before the operation is over.
                    return f.get();
                } catch (final InterruptedException e) {
                    intr = true;
                } catch (final ExecutionException e) {
                    // Unwraps the failure so callers see the IOException or RuntimeException that
                    // op threw. Any other throwable, errors included, is wrapped in an
                    // IOException.
                    final Throwable c = e.getCause();
                    if (c instanceof IOException) {
                        throw (IOException) c;
                    }
                    if (c instanceof RuntimeException) {
                        throw (RuntimeException) c;
                    }
                    throw new IOException(c);
                }
            }
        } finally {
            // When interrupted is given, the caller handles the interrupt. Otherwise the flag is
            // set again on the calling thread.
            if (interrupted != null) {
                interrupted[0] = intr;
            } else if (intr) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Reads from position until dst is full or the file ends; returns the bytes read, -1 at the
     * end of the file.
     */
    public int read(final ByteBuffer dst, final long position) throws IOException, InterruptedException {
        // An interrupt already pending is reported before any I/O starts. Thread.interrupted also
        // clears the flag.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        final boolean[] intr = new boolean[1];
        final Integer n = (Integer) run(new Callable() {
            public Object call() throws IOException {
                int total = 0;
                while (dst.hasRemaining()) {
                    // A positional read does not move the channel position.
                    final int k = mChannel.read(dst, position + total);
                    if (k < 0) {
                        // Returns -1 only when nothing was read. A partial read that meets the end
                        // of file returns its count.
                        return Integer.valueOf(total == 0 ? -1 : total);
                    }
                    total += k;
                }
                return Integer.valueOf(total);
            }
        }, intr);
        // Thrown after the read completed, so dst already holds the bytes that were read.
        if (intr[0]) {
            throw new InterruptedException();
        }
        return n.intValue();
    }

    public int write(final ByteBuffer src) throws IOException {
        return ((Integer) run(new Callable() {
            public Object call() throws IOException {
                int total = 0;
                // Loops because FileChannel.write may write fewer bytes than remain.
                while (src.hasRemaining()) {
                    total += mChannel.write(src);
                }
                return Integer.valueOf(total);
            }
        }, null)).intValue();
    }

    public long size() throws IOException {
        return ((Long) run(new Callable() {
            public Object call() throws IOException {
                return Long.valueOf(mChannel.size());
            }
        }, null)).longValue();
    }

    public void truncate(final long size) throws IOException {
        run(new Callable() {
            public Object call() throws IOException {
                mChannel.truncate(size);
                return null;
            }
        }, null);
    }

    /**
     * Runs on the calling thread, not on a helper.
     */
    public void close() throws IOException {
        mChannel.close();
    }
}
