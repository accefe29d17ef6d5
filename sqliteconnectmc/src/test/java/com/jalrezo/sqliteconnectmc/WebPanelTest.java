/*
 * Exercises the web panel over HTTP with the JDK HttpClient, against the harness's panel port on
 * 127.0.0.1. Before every test access.mode is set to BOTH so the panel starts. Accounts are made
 * with the sqlite panel command, then signIn posts the login form and keeps the session cookie.
 * Requests that change state carry a csrf token read from the panel page. The tests check status
 * codes, redirect targets and page fragments.
 */
package com.jalrezo.sqliteconnectmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebPanelTest extends PluginTest {
    /**
     * The password holds spaces, so account creation and login must both keep it whole.
     */
    private static final String MAIL = "admin@example.com";
    private static final String PASSWORD = "correct horse battery";

    /**
     * HttpClient does not follow redirects by default, which lets the tests read each 302 and its
     * Location header.
     */
    final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void enablePanel() throws Exception {
        // This runs after PluginTest's createServer, so the harness already exists. A test that
        // needs another mode sets it again before start.
        server.set("access.mode", "BOTH");
    }

    @Test
    void signInOpensThePanelWithTheConfiguredDatabases() throws Exception {
        server.start();
        server.run("sqlite panel mail add " + MAIL + " pass set " + PASSWORD);
        // Without a session both / and /panel redirect, and the login page serves a form that
        // posts back to /login.
        assertEquals("/login", get("/", null).headers().firstValue("Location").orElseThrow());
        assertEquals(302, get("/panel", null).statusCode());
        assertTrue(get("/login", null).body().contains("<form method=\"post\" action=\"/login\">"));

        HttpResponse<String> login = post("/login", null, "email", MAIL, "password", PASSWORD);
        assertEquals(302, login.statusCode());
        assertEquals("/panel", login.headers().firstValue("Location").orElseThrow());
        String cookie = sessionCookie(login);

        HttpResponse<String> panel = get("/panel", cookie);
        assertEquals(200, panel.statusCode());
        assertTrue(panel.body().contains("Signed in as <strong>" + MAIL + "</strong>"), panel.body());
        // The database picker lists default and marks it as selected.
        assertTrue(panel.body().contains("<option value=\"default\" selected>default</option>"), panel.body());
    }

    @Test
    void aQueryAnswersWithTheRowsAsAnAsciiTable() throws Exception {
        server.start();
        String cookie = signIn();
        // Each column is as wide as its widest cell. id is 2 wide because of its header, and name
        // is 5 wide because of Steve and Notch, so Alex gets one space of padding.
        HttpResponse<String> result = post("/query", cookie, "csrf", csrf(cookie), "database", "default",
                "query", "SELECT id, name FROM players ORDER BY id");
        assertEquals(200, result.statusCode());
        assertTrue(result.body().contains("""
                +----+-------+
                | id | name  |
                +----+-------+
                | 1  | Steve |
                | 2  | Alex  |
                | 3  | Notch |
                +----+-------+
                rows displayed: 3"""), result.body());
    }

    @Test
    void signOutEndsTheSession() throws Exception {
        server.start();
        String cookie = signIn();
        // Logging out also needs the csrf token. Afterwards the old cookie only earns a redirect
        // to /login.
        HttpResponse<String> logout = post("/logout", cookie, "csrf", csrf(cookie));
        assertEquals(302, logout.statusCode());
        assertEquals("/login", logout.headers().firstValue("Location").orElseThrow());
        assertEquals("/login", get("/panel", cookie).headers().firstValue("Location").orElseThrow());
    }

    @Test
    void loginIsRefusedWithoutAccountsForAWrongPasswordAndAfterFiveFailures() throws Exception {
        server.start();
        // With no accounts the page warns, and a login post gets 503 rather than 401.
        assertTrue(get("/login", null).body().contains("No panel accounts exist yet."));
        assertEquals(503, post("/login", null, "email", MAIL, "password", PASSWORD).statusCode());

        server.run("sqlite panel mail add " + MAIL + " pass set " + PASSWORD);
        // Five wrong passwords give 401 each. The sixth try gets 429 even though its password is
        // right.
        for (int attempt = 1; attempt <= 5; attempt++) {
            assertEquals(401, post("/login", null, "email", MAIL, "password", "wrong password").statusCode());
        }
        assertEquals(429, post("/login", null, "email", MAIL, "password", PASSWORD).statusCode());
    }

    @Test
    void queriesAreRefusedWithoutCsrfOrQueryOrKnownDatabaseOrReadOnlySql() throws Exception {
        server.start();
        String cookie = signIn();
        String csrf = csrf(cookie);
        // A missing or forged csrf gives 403. A blank query, an unknown database and a write each
        // give 400, and the write carries the same read-only message the console shows.
        assertEquals(403, post("/query", cookie, "database", "default", "query", "SELECT 1").statusCode());
        assertEquals(403, post("/query", cookie, "csrf", "forged", "database", "default", "query", "SELECT 1").statusCode());
        assertEquals(400, post("/query", cookie, "csrf", csrf, "database", "default", "query", "  ").statusCode());
        assertEquals(400, post("/query", cookie, "csrf", csrf, "database", "nope", "query", "SELECT 1").statusCode());

        HttpResponse<String> write = post("/query", cookie, "csrf", csrf, "database", "default", "query", "DELETE FROM players");
        assertEquals(400, write.statusCode());
        assertTrue(write.body().contains("error: Only read-only (SELECT/PRAGMA) queries are allowed."), write.body());
    }

    @Test
    void consolePlayerModeStartsNoPanelUntilAReloadIntoBoth() throws Exception {
        // CONSOLE_PLAYER replaces the BOTH set in enablePanel, so nothing listens on the panel
        // port and the connection is refused.
        server.set("access.mode", "CONSOLE_PLAYER");
        server.start();
        assertThrows(ConnectException.class, () -> get("/login", null));
        assertTrue(server.run("sqlite help panel").getLast().startsWith("Web panel is disabled by config."));

        server.set("access.mode", "BOTH");
        // After a reload into BOTH the panel is listening, and help gives its URL in place of the
        // notice.
        server.run("sqlitereload");
        assertEquals(200, get("/login", null).statusCode());
        assertEquals("Panel URL: http://127.0.0.1:" + server.panelPort + "/", server.run("sqlite help panel").getLast());
    }

    /**
     * Creates the account, or resets it if it exists, then logs in and returns the cookie as
     * name=value.
     */
    private String signIn() throws Exception {
        server.run("sqlite panel mail add " + MAIL + " pass set " + PASSWORD);
        return sessionCookie(post("/login", null, "email", MAIL, "password", PASSWORD));
    }

    /**
     * Reads the hidden csrf input from the panel page rendered for this session's cookie, and
     * fails if the page has none.
     */
    private String csrf(String cookie) throws Exception {
        Matcher matcher = Pattern.compile("name=\"csrf\" value=\"([^\"]+)\"").matcher(get("/panel", cookie).body());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    /**
     * Keeps only the name=value part before the first semicolon, ready for a Cookie header, and
     * fails if the cookie has another name.
     */
    private static String sessionCookie(HttpResponse<String> response) {
        String header = response.headers().firstValue("Set-Cookie").orElseThrow();
        assertTrue(header.startsWith("sqliteconnectmc_session="), header);
        return header.substring(0, header.indexOf(';'));
    }

    private HttpResponse<String> get(String path, String cookie) throws IOException, InterruptedException {
        return send(request(path, cookie).GET());
    }

    private HttpResponse<String> post(String path, String cookie, String... fields) throws IOException, InterruptedException {
        // The fields come in name, value pairs, and only the values are URL-encoded. For example
        // email, a@b, password, x y becomes email=a%40b&password=x+y.
        String form = Stream.iterate(0, i -> i < fields.length, i -> i + 2)
                .map(i -> fields[i] + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(request(path, cookie)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    private HttpRequest.Builder request(String path, String cookie) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.panelPort + path));
        // A null cookie sends the request with no Cookie header, as a visitor who is not signed
        // in.
        return cookie == null ? builder : builder.header("Cookie", cookie);
    }

    private HttpResponse<String> send(HttpRequest.Builder builder) throws IOException, InterruptedException {
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
