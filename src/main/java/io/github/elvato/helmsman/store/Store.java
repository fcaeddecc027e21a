package io.github.elvato.helmsman.store;

import io.github.elvato.helmsman.net.FailureLog;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.sqlite.SQLiteConfig;

/**
 * The plugin's SQLite database.
 *
 * <p>Writes go one at a time, in order, through a single writer thread and connection, each
 * {@link Work} as one transaction. Reads run on the caller's thread on connections of their own;
 * in WAL mode they see every committed write and neither wait for writes nor hold them up.
 */
public final class Store implements AutoCloseable {

    /** Work done with a connection. */
    @FunctionalInterface
    public interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /** How long a connection waits for a lock before it fails with SQLITE_BUSY. */
    static final int BUSY_TIMEOUT_MILLIS = 5000;

    /** Writes waiting past this many make {@link #writeDroppable} skip its work. */
    static final int DROPPABLE_QUEUE = 100;

    /** How long close waits for the queued writes to finish. */
    private static final long DRAIN_SECONDS = 30;

    private final String url;
    private final Connection writer;
    private final Logger log;
    private final FailureLog failures;
    private final ExecutorService writes =
            Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("Helmsman database").factory());
    /** Writes handed to the writer thread and not finished yet. */
    private final AtomicInteger pending = new AtomicInteger();
    /** Read connections not in use. */
    private final Queue<Connection> idle = new ConcurrentLinkedQueue<>();
    private volatile boolean closed;

    private Store(String url, Connection writer, Logger log) {
        this.url = url;
        this.writer = writer;
        this.log = log;
        this.failures = new FailureLog(log, System::currentTimeMillis);
    }

    /** Opens (or creates) the database at {@code file} and brings its schema up to date. */
    public static Store open(Path file, Logger log) throws SQLException {
        String url = "jdbc:sqlite:" + file.toAbsolutePath();
        SQLiteConfig config = new SQLiteConfig();
        config.setBusyTimeout(BUSY_TIMEOUT_MILLIS);
        // WAL lets readers work beside the writer; the mode is stored in the file.
        config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        Connection writer = config.createConnection(url);
        try {
            Migrations.apply(writer, Migrations.STEPS);
            // From here on each write is committed or rolled back by hand.
            writer.setAutoCommit(false);
        } catch (SQLException e) {
            writer.close();
            throw e;
        }
        return new Store(url, writer, log);
    }

    /** Runs {@code work} on the caller's thread with a read connection. */
    public <T> T read(Work<T> work) throws SQLException {
        Connection c = idle.poll();
        if (c == null) {
            SQLiteConfig config = new SQLiteConfig();
            config.setBusyTimeout(BUSY_TIMEOUT_MILLIS);
            c = config.createConnection(url);
        }
        try {
            return work.run(c);
        } finally {
            idle.add(c);
            // A connection handed back after close is closed here, since close has already run.
            if (closed && idle.remove(c)) c.close();
        }
    }

    /**
     * Queues {@code work} as one transaction on the writer thread. The future completes with its
     * result once committed, or exceptionally with the exception it threw once rolled back; a
     * failure is logged either way, since many writes are never waited on.
     */
    public <T> CompletableFuture<T> write(Work<T> work) {
        CompletableFuture<T> done = new CompletableFuture<>();
        pending.incrementAndGet();
        try {
            writes.execute(() -> {
                try {
                    T result;
                    try {
                        result = work.run(writer);
                        writer.commit();
                    } catch (Throwable e) {
                        try {
                            writer.rollback();
                        } catch (SQLException failed) {
                            e.addSuppressed(failed);
                        }
                        throw e;
                    }
                    done.complete(result);
                } catch (Throwable e) {
                    failures.warn("write", "Helmsman could not write to its database", e);
                    done.completeExceptionally(e);
                } finally {
                    pending.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException e) {
            // Already closed.
            pending.decrementAndGet();
            done.completeExceptionally(e);
        }
        return done;
    }

    /** Like {@link #write}, but skipped when the writer is already backed up. */
    public void writeDroppable(Work<?> work) {
        if (pending.get() < DROPPABLE_QUEUE) write(work);
    }

    /** Finishes the queued writes, then closes every connection. */
    @Override
    public void close() {
        writes.shutdown();
        try {
            if (!writes.awaitTermination(DRAIN_SECONDS, TimeUnit.SECONDS)) {
                log.warning("Helmsman closed its database with writes still queued.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closed = true;
        for (Connection c; (c = idle.poll()) != null; ) quietly(c);
        quietly(writer);
    }

    private void quietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            log.warning("Helmsman could not close its database: " + e.getMessage());
        }
    }
}
