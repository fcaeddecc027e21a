package io.github.elvato.helmsman.chat;

import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.net.Sender;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Buffers chat lines and ships them to the server {@value #MAX_BATCH} at a time.
 *
 * <p>
 * The queue is bounded: past {@value #MAX_QUEUED} queued lines the log drops new ones rather than grow without limit.
 */
public final class ChatLog {

    static final int MAX_BATCH = 200;
    static final int MAX_QUEUED = 2000;
    static final int MAX_TEXT = 512;

    private final Sender connection;
    private final Predicate<UUID> mutedByUs;
    private final Queue<Messages.ChatLine> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger queued = new AtomicInteger();

    public ChatLog(Sender connection, Predicate<UUID> mutedByUs) {
        this.connection = connection;
        this.mutedByUs = mutedByUs;
    }

    /** Records one line if {@link #keep} accepts it, with its text cut to {@value #MAX_TEXT} characters. */
    public void record(UUID player, String name, String text, boolean cancelled, int recipients) {
        if (keep(cancelled, mutedByUs.test(player), recipients)) {
            add(new Messages.ChatLine(player, name, cut(text), cancelled, recipients, System.currentTimeMillis()));
        }
    }

    /**
     * Keeps what someone read, and anything we muted ourselves; other lines that reached no one are dropped.
     */
    static boolean keep(boolean cancelled, boolean mutedByUs, int recipients) {
        // A cancelled line survives only if we muted the sender; an uncancelled line with zero
        // recipients is dropped.
        return mutedByUs || (!cancelled && recipients > 0);
    }

    boolean add(Messages.ChatLine line) {
        if (queued.incrementAndGet() > MAX_QUEUED) {
            queued.decrementAndGet();
            return false;
        }
        queue.add(line);
        return true;
    }

    /** Drains the queue onto the connection in batches of at most {@value #MAX_BATCH}. */
    public void flush() {
        List<Messages.ChatLine> batch = new ArrayList<>();
        Messages.ChatLine line;
        while ((line = queue.poll()) != null) {
            // One decrement per polled line keeps the counter in step with the queue; lines added
            // during the drain may go out in this same flush.
            queued.decrementAndGet();
            batch.add(line);
            if (batch.size() == MAX_BATCH) {
                // Full batches go out at once: 450 queued lines become batches of 200, 200 and 50.
                send(batch);
                batch = new ArrayList<>();
            }
        }
        if (!batch.isEmpty()) {
            send(batch);
        }
    }

    private void send(List<Messages.ChatLine> batch) {
        // An immutable copy goes to the supplier, which may be evaluated whenever the connection
        // chooses.
        final List<Messages.ChatLine> lines = List.copyOf(batch);
        connection.send("chat.batch", () -> Messages.chatBatch(lines));
    }

    static String cut(String text) {
        return text.length() <= MAX_TEXT ? text : text.substring(0, MAX_TEXT);
    }
}
