/*
 * Keeps web login accounts in a map keyed by lowercased name, loaded once from a colon-separated
 * file at construction and rewritten in full after each successful set or remove. Each account
 * stores its own random salt and iteration count, so verify re-derives the hash with the
 * parameters on its line. Lookups and changes lock the instance. Verify locks only for the map
 * read, so the slow derivation runs outside the lock. An unknown name is checked against a dummy
 * record so it costs one full derivation.
 */
package me.telteno.playtimemanager.Web;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Web GUI logins backed by a users file,
 * hashed with PBKDF2-HmacSHA256 (salted, multi-iteration, constant-time compare).
 *
 * Format: one user per line, {@code username:iterations:saltBase64:hashBase64}.
 * Login names follow the {@code [A-Za-z0-9_.-]{1,32}} rules.
 */
public class WebUsers {

    public static final int MIN_PASSWORD_LENGTH = 8;
    private static final int ITERATIONS = 120_000;
    private static final String PASSWORD_ALPHABET = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final File file;
    private final SecureRandom random = new SecureRandom();
    /**
     * Lookups ignore case, so setting "ALICE" replaces "alice" and stores the new spelling in slot
     * 0.
     */
    private final Map<String, String[]> users = new TreeMap<>(); // lowercase name -> [name, iterations, salt, hash]
    private final String[] dummy; // burned on unknown users so timing matches real accounts

    public WebUsers(File file) {
        this.file = file;
        // Holds [iterations, salt, hash] straight from hash, one slot shorter than a user entry,
        // which starts with the name.
        this.dummy = hash("dummy-password", newSalt(), ITERATIONS);
        load();
    }

    public static boolean validName(String name) {
        return name != null && name.matches("[A-Za-z0-9_.-]{1,32}");
    }

    public synchronized boolean exists(String name) {
        return name != null && users.containsKey(name.toLowerCase());
    }

    public synchronized List<String> names() {
        List<String> out = new ArrayList<>();
        users.values().forEach(u -> out.add(u[0]));
        return out;
    }

    public synchronized boolean set(String name, String password) throws IOException {
        // A rejected name or password returns false before any hashing, leaving the map and file
        // unchanged.
        if (!validName(name) || password == null || password.length() < MIN_PASSWORD_LENGTH) return false;
        String[] h = hash(password, newSalt(), ITERATIONS);
        users.put(name.toLowerCase(), new String[]{name, h[0], h[1], h[2]});
        save();
        return true;
    }

    public synchronized boolean remove(String name) throws IOException {
        if (name == null || users.remove(name.toLowerCase()) == null) return false;
        save();
        return true;
    }

    /** @return the account's name on success, null on bad credentials. */
    public String verify(String name, String password) {
        String[] u;
        synchronized (this) {
            // Only this read is locked, so concurrent logins do not queue behind each other's
            // derivations.
            u = name == null ? null : users.get(name.toLowerCase());
        }
        // A null name slot pads the dummy so indices 1 to 3 line up with a real entry.
        String[] ref = u != null ? u : new String[]{null, dummy[0], dummy[1], dummy[2]};
        // A null password is hashed as an empty string, so every call still performs a full
        // derivation.
        String[] h = hash(password == null ? "" : password, Base64.getDecoder().decode(ref[2]), Integer.parseInt(ref[1]));
        boolean ok = MessageDigest.isEqual(h[2].getBytes(StandardCharsets.UTF_8), ref[3].getBytes(StandardCharsets.UTF_8));
        // Testing u keeps a dummy match from succeeding, and returns the stored spelling, e.g.
        // "alice" logs in as "Alice".
        return (u != null && ok) ? u[0] : null;
    }

    /** A random, human-friendly password (no ambiguous characters). */
    public String generatePassword() {
        StringBuilder sb = new StringBuilder();
        // Sixteen characters always meet MIN_PASSWORD_LENGTH, so set accepts a generated password.
        for (int i = 0; i < 16; i++) {
            sb.append(PASSWORD_ALPHABET.charAt(random.nextInt(PASSWORD_ALPHABET.length())));
        }
        return sb.toString();
    }

    private byte[] newSalt() {
        byte[] s = new byte[16];
        random.nextBytes(s);
        return s;
    }

    private static String[] hash(String password, byte[] salt, int iterations) {
        try {
            // A 256-bit key gives a 32-byte hash, encoded as 44 Base64 characters.
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256))
                    .getEncoded();
            return new String[]{String.valueOf(iterations),
                    Base64.getEncoder().encodeToString(salt),
                    Base64.getEncoder().encodeToString(h)};
        } catch (Exception e) {
            // Checked crypto exceptions are rethrown unchecked, so callers declare none.
            throw new IllegalStateException(e);
        }
    }

    private void load() {
        if (!file.exists()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Neither valid names nor Base64 contain a colon, so a well-formed line splits
                // into four fields. Other lines are skipped, and a later duplicate name overwrites
                // an earlier one.
                String[] p = line.split(":");
                if (p.length == 4 && validName(p[0])) {
                    users.put(p[0].toLowerCase(), p);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    private void save() throws IOException {
        File parent = file.getParentFile();
        // Files.write still throws IOException if the directory could not be created.
        if (parent != null) parent.mkdirs();
        List<String> lines = new ArrayList<>();
        users.values().forEach(u -> lines.add(String.join(":", u)));
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }
}
