package io.github.elvato.helmsman.web;

import com.sun.net.httpserver.HttpExchange;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.auth.Sessions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Server-sent events to the signed-in browsers. Each message is one {@code data:} line holding a
 * JSON envelope. Every client has its own queue and writer thread, so a slow client never holds
 * up a publisher; one that falls too far behind is dropped (the browser reconnects and is greeted
 * afresh).
 */
public final class EventStream {

    /** Frames a client may have waiting before it is dropped. */
    private static final int QUEUE_LIMIT = 256;
    /** An idle stream gets a comment line this often, which finds closed connections. */
    private static final long PING_MILLIS = 15_000;

    private final LongSupplier clock;
    private final ThreadFactory threads;
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    private volatile Function<Role, List<String>> greeting = role -> List.of();

    public EventStream(LongSupplier clock, ThreadFactory threads) {
        this.clock = clock;
        this.threads = threads;
    }

    /** The frames a newly connected client receives first, for its role. */
    public void onConnect(Function<Role, List<String>> greeting) {
        this.greeting = greeting;
    }

    /** Answers 200 text/event-stream and keeps the exchange open; the handler returns at once. */
    public void open(Request req) throws IOException {
        Client client = new Client(req.session(), req.exchange());
        // Registered and greeted in one step: a frame published meanwhile waits and so comes
        // after the greeting, never before it.
        synchronized (client) {
            clients.add(client);
            try {
                for (String frame : greeting.apply(client.session.role())) {
                    client.queue.add(frame);
                }
            } catch (RuntimeException e) {
                clients.remove(client);
                throw e;
            }
        }
        req.exchange().getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        try {
            req.exchange().sendResponseHeaders(200, 0);
        } catch (IOException e) {
            client.close();
            throw e;
        }
        threads.newThread(client).start();
    }

    /** Sends each client the frame built for its role; a null frame skips that client. */
    public void publish(Function<Role, String> frame) {
        for (Client client : clients) {
            String json = frame.apply(client.session.role());
            if (json != null) {
                client.offer(json);
            }
        }
    }

    /** Sends the frame to clients of at least this role. */
    public void publish(Role minRole, String json) {
        publish(role -> role.atLeast(minRole) ? json : null);
    }

    public void closeWhere(Predicate<Sessions.Session> which) {
        for (Client client : clients) {
            if (which.test(client.session)) {
                client.close();
            }
        }
    }

    public void closeAll() {
        closeWhere(session -> true);
    }

    private final class Client implements Runnable {

        final Sessions.Session session;
        final HttpExchange exchange;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>(QUEUE_LIMIT);
        volatile boolean closed;

        Client(Sessions.Session session, HttpExchange exchange) {
            this.session = session;
            this.exchange = exchange;
        }

        synchronized void offer(String json) {
            if (!closed && !queue.offer(json)) {
                close();
            }
        }

        /** Never blocks: the writer thread ends the exchange once it wakes. */
        void close() {
            closed = true;
            clients.remove(this);
            queue.clear();
            queue.offer("");
        }

        @Override
        public void run() {
            try {
                OutputStream out = exchange.getResponseBody();
                while (true) {
                    String json = queue.poll(PING_MILLIS, TimeUnit.MILLISECONDS);
                    // A stream ends with its session, even if it was never revoked.
                    if (closed || clock.getAsLong() >= session.expiresAt()) {
                        break;
                    }
                    String frame = json == null ? ": ping\n\n" : "data: " + json.replace("\n", "\ndata: ") + "\n\n";
                    out.write(frame.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // The browser went away, or the thread was stopped.
            } finally {
                close();
                exchange.close();
            }
        }
    }
}
