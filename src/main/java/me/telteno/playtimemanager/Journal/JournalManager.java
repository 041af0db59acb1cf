/*
 * Keeps each player's open play session in memory, with its login time and any running AFK or
 * vanish interval, and turns every change of that state into journal database operations. Each
 * change happens under the instance lock: the map is updated, and the matching batch of operations
 * goes to one daemon writer thread, so batches reach the database in the order they were queued.
 * heartbeat and flush write the current time as provisional end times. reset rewrites the journal
 * and restarts open intervals at the current time. shutdown closes every session, stops the writer
 * and waits up to 15 seconds before clearing the singleton.
 */
package me.telteno.playtimemanager.Journal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.telteno.playtimemanager.Database.DAOs.JournalDAO;
import me.telteno.playtimemanager.Database.DatabaseHandler;
import me.telteno.playtimemanager.PlayTimeManager;

public class JournalManager {

    /**
     * Set back to null by shutdown, so the next getInstance builds a fresh manager with a new
     * writer.
     */
    private static JournalManager instance;

    private final PlayTimeManager plugin = PlayTimeManager.getInstance();

    /**
     * Keyed by the player's uuid string; an entry lives from openSession until closeSession or
     * shutdown, and is read and written only while holding the instance lock.
     */
    private final Map<String, OpenSession> open = new HashMap<>();

    /**
     * A single thread runs the batches one at a time in submission order, which the completion
     * markers in reset and flush depend on. Once shut down, execute throws
     * RejectedExecutionException, which every caller here catches.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PTM-Journal-Writer");
        t.setDaemon(true);
        return t;
    });

    private static final class OpenSession {
        /**
         * Login time in milliseconds, passed with the uuid to every DAO call for this session,
         * including its AFK and vanish rows.
         */
        final long login;
        /**
         * -1 means no interval is running, otherwise it holds the start time; all the checks below
         * test for >= 0.
         */
        long afkStart = -1;
        long vanishStart = -1;

        OpenSession(long login) {
            this.login = login;
        }
    }

    private JournalManager() {
    }

    public static synchronized JournalManager getInstance() {
        if (instance == null) {
            instance = new JournalManager();
        }
        return instance;
    }

    /** Opens a journal session for the player. */
    public synchronized void openSession(String uuid) {
        long now = System.currentTimeMillis();
        OpenSession existing = open.get(uuid);
        // A repeated open keeps the original login and inserts no second session row; a running
        // vanish interval stays open.
        if (existing != null) {
            // Session already open: just close the pending AFK interval.
            if (existing.afkStart >= 0) {
                enqueue(List.of(JournalDAO.updateAfkEnd(uuid, existing.afkStart, now)));
                existing.afkStart = -1;
            }
            return;
        }
        open.put(uuid, new OpenSession(now));
        enqueue(List.of(JournalDAO.insertSession(uuid, now)));
    }

    /** All the sessions currently open, with their login time. */
    public synchronized Map<String, Long> openSessions() {
        // Copies into a new map so the caller can iterate it without holding the lock.
        Map<String, Long> out = new LinkedHashMap<>();
        for (Map.Entry<String, OpenSession> e : open.entrySet()) {
            out.put(e.getKey(), e.getValue().login);
        }
        return out;
    }

    /** Closes the player's open session, if any. */
    public synchronized void closeSession(String uuid) {
        // Removing first makes a second close return early, so no duplicate logout update is
        // written.
        OpenSession session = open.remove(uuid);
        if (session == null) {
            return;
        }
        long now = System.currentTimeMillis();
        enqueue(closeOps(uuid, session, now));
    }

    /** Records that a player went AFK. */
    public synchronized void afkStarted(String uuid) {
        OpenSession session = open.get(uuid);
        // Skips when there is no session or an AFK interval is already running, so a repeated
        // start neither moves afkStart nor inserts a second row.
        if (session == null || session.afkStart >= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        session.afkStart = now;
        enqueue(List.of(JournalDAO.insertAfk(uuid, session.login, now)));
    }

    /** Records that a player left AFK. */
    public synchronized void afkEnded(String uuid) {
        OpenSession session = open.get(uuid);
        if (session == null || session.afkStart < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // The end update is addressed by afkStart, so the value is used before being reset to -1.
        enqueue(List.of(JournalDAO.updateAfkEnd(uuid, session.afkStart, now)));
        session.afkStart = -1;
    }

    /** Records that a player turned vanish on. */
    public synchronized void vanishStarted(String uuid) {
        OpenSession session = open.get(uuid);
        if (session == null || session.vanishStart >= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        session.vanishStart = now;
        enqueue(List.of(JournalDAO.insertVanish(uuid, session.login, now)));
    }

    /** Records that a player turned vanish off. */
    public synchronized void vanishEnded(String uuid) {
        OpenSession session = open.get(uuid);
        if (session == null || session.vanishStart < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        enqueue(List.of(JournalDAO.updateVanishEnd(uuid, session.vanishStart, now)));
        session.vanishStart = -1;
    }

    /**
     * Wipes the journal (all, or just one player - null for all) and immediately
     * continues recording the currently open sessions. The delete+insert
     * goes through the same single-thread writer, serialized after anything still
     * in the queue. Completes once the reset had its turn on the writer; if the
     * writer is already shut down, completes right away.
     */
    public CompletableFuture<Void> reset(String uuid) {
        // The future is created outside the lock; building the operations, updating the map and
        // queuing the marker all happen inside it, so no other call can queue work in between.
        CompletableFuture<Void> done = new CompletableFuture<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            List<JournalDAO.Op> ops = new ArrayList<>(
                    uuid == null ? JournalDAO.deleteAll() : JournalDAO.deleteOfPlayer(uuid));
            // Iterates a copy of the keys because the loop puts new values into the map.
            for (String openUuid : new ArrayList<>(open.keySet())) {
                if (uuid != null && !uuid.equals(openUuid)) {
                    continue;
                }
                OpenSession old = open.get(openUuid);
                // History is deleted and the session restarts at now. For example, a player who
                // logged in at 1000, went AFK at 5000 and is reset at 9000 gets a session row and
                // an AFK row that both start at 9000.
                OpenSession s = new OpenSession(now);
                ops.add(JournalDAO.insertSession(openUuid, now));
                if (old.afkStart >= 0) {
                    s.afkStart = now;
                    ops.add(JournalDAO.insertAfk(openUuid, now, now));
                }
                if (old.vanishStart >= 0) {
                    s.vanishStart = now;
                    ops.add(JournalDAO.insertVanish(openUuid, now, now));
                }
                open.put(openUuid, s);
            }
            enqueue(ops);
            // queued behind the delete+insert: completing here guarantees
            // that everything enqueued before reset() has been written
            try {
                writer.execute(() -> done.complete(null));
            } catch (RejectedExecutionException e) {
                // A rejected marker means the writer is shut down, so the future completes at once
                // rather than never.
                done.complete(null);
            }
        }
        return done;
    }

    /** Checkpoints all the open sessions. */
    public synchronized void heartbeat() {
        // Writes now as the logout and interval end for every open session, leaving the in-memory
        // state unchanged, so stored rows cover time up to the last heartbeat even while sessions
        // stay open.
        long now = System.currentTimeMillis();
        List<JournalDAO.Op> ops = new ArrayList<>();
        for (Map.Entry<String, OpenSession> e : open.entrySet()) {
            String uuid = e.getKey();
            OpenSession s = e.getValue();
            ops.add(JournalDAO.updateSessionLogout(uuid, s.login, now));
            if (s.afkStart >= 0) {
                ops.add(JournalDAO.updateAfkEnd(uuid, s.afkStart, now));
            }
            if (s.vanishStart >= 0) {
                ops.add(JournalDAO.updateVanishEnd(uuid, s.vanishStart, now));
            }
        }
        enqueue(ops);
    }

    /** Enqueues a heartbeat and completes once it has been written. */
    public CompletableFuture<Void> flush() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        synchronized (this) {
            // The lock is reentrant, so heartbeat runs under the same hold, and the marker is
            // queued directly after its batch.
            heartbeat();
            try {
                writer.execute(() -> future.complete(null));
            } catch (RejectedExecutionException e) {
                future.complete(null);
            }
        }
        return future;
    }

    /** Closes all the open sessions and drains the writer queue. */
    public void shutdown() {
        synchronized (this) {
            long now = System.currentTimeMillis();
            List<JournalDAO.Op> ops = new ArrayList<>();
            for (Map.Entry<String, OpenSession> e : open.entrySet()) {
                ops.addAll(closeOps(e.getKey(), e.getValue(), now));
            }
            // Cleared only after the close operations have been built from the entries.
            open.clear();
            enqueue(ops);
            // Lets already queued batches run but rejects new ones.
            writer.shutdown();
        }
        // Waits outside the lock, so other callers are not blocked for up to 15 seconds; their
        // work is rejected instead.
        try {
            if (!writer.awaitTermination(15, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Timed out while saving the playtime journal");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
        synchronized (JournalManager.class) {
            // Uses the class lock, the same one getInstance holds.
            instance = null;
        }
    }

    /**
     * Shared by closeSession and shutdown. It builds the logout update, then the AFK end and
     * vanish end if those are running, all stamped with the same now.
     */
    private List<JournalDAO.Op> closeOps(String uuid, OpenSession session, long now) {
        List<JournalDAO.Op> ops = new ArrayList<>();
        ops.add(JournalDAO.updateSessionLogout(uuid, session.login, now));
        if (session.afkStart >= 0) {
            ops.add(JournalDAO.updateAfkEnd(uuid, session.afkStart, now));
        }
        if (session.vanishStart >= 0) {
            ops.add(JournalDAO.updateVanishEnd(uuid, session.vanishStart, now));
        }
        return ops;
    }

    /**
     * An empty list queues no task; each batch is written by one executeBatch call.
     */
    private void enqueue(List<JournalDAO.Op> ops) {
        if (ops.isEmpty()) {
            return;
        }
        try {
            writer.execute(() -> {
                try {
                    DatabaseHandler.getInstance().getJournalDAO().executeBatch(ops);
                } catch (Exception e) {
                    // The error is logged and not rethrown, so later batches still run.
                    plugin.getLogger().log(Level.SEVERE, "Failed to write the playtime journal", e);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // the writer is already shutting down: nothing to do
        }
    }
}
