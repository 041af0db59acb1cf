/*
 * Tests the dashboard's account store and WebAuth on their own, without a server. WebUsers keeps
 * the accounts in a file. WebAuth checks logins against that file, issues session tokens, locks
 * accounts after repeated failures and counts requests per bucket and address.
 */
package me.telteno.playtimemanager.Web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class WebAuthTest {

    @Test
    void fiveFailuresLockTheAccountWhateverTheCase() throws Exception {
        File file = new File(Files.createTempDirectory("ptm").toFile(), "web-users.txt");
        WebUsers users = new WebUsers(file);
        assertTrue(users.set("Admin", "secretpass1"));
        // A five-character password is refused.
        assertFalse(users.set("Admin", "short"));
        // A second WebUsers on the same file still finds the account, so set() wrote it to the
        // file.
        WebAuth auth = new WebAuth(12, new WebUsers(file));
        for (int i = 0; i < 5; i++) {
            // The five failures alternate lower and upper case, and all of them count against the
            // one account.
            assertNull(auth.login(i % 2 == 0 ? "admin" : "ADMIN", "wrong-password", "1.2.3.4"));
        }
        assertTrue(auth.isLocked("Admin"));
        // Once the account is locked, even the right password gets no session.
        assertNull(auth.login("admin", "secretpass1", "1.2.3.4"));
    }

    @Test
    void sessionsEndWithLogoutOrTheAccount() throws Exception {
        WebUsers users = new WebUsers(new File(Files.createTempDirectory("ptm").toFile(), "web-users.txt"));
        users.set("admin", "secretpass1");
        users.set("other", "secretpass2");
        WebAuth auth = new WebAuth(12, users);
        // login() returns a session token, matches the name ignoring case, and validate() reports
        // the name as stored, "admin".
        String a = auth.login("ADMIN", "secretpass1", "ip");
        String b = auth.login("other", "secretpass2", "ip");
        assertEquals("admin", auth.validate(a).user());
        // Revoking by name, in any case, ends only that account's sessions.
        auth.logoutUser("Admin");
        assertNull(auth.validate(a));
        assertNotNull(auth.validate(b));
        // Removing an account also ends its open sessions.
        users.remove("other");
        assertNull(auth.validate(b));
        assertEquals(0, auth.activeSessions().size());
    }

    @Test
    void theRateLimitCountsPerBucketAndIp() {
        // Rate limiting works without a user store.
        WebAuth auth = new WebAuth(1, null);
        // With a limit of 3, three calls in bucket "login" from "a" pass and the fourth is
        // refused. Another address or another bucket starts its own count.
        for (int i = 0; i < 3; i++) assertTrue(auth.allow("login", "a", 3));
        assertFalse(auth.allow("login", "a", 3));
        assertTrue(auth.allow("login", "b", 3));
        assertTrue(auth.allow("api", "a", 3));
    }
}
