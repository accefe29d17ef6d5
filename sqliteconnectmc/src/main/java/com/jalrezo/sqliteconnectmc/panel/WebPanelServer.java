/*
 * Serves a small HTML console for the plugin's databases over the JDK's built-in HTTP server. It
 * offers a login form, a page that sends SQL to one named database, and a logout action. Every
 * route is wrapped so requests get a 503 page while the access mode disables the panel, and a 500
 * page when a handler throws. Login consults a per-address failure throttle before asking the auth
 * service for a session. The session token then travels in a cookie that requireSession reads back
 * on every page. Query and logout forms must carry the session's CSRF token, and results come back
 * as an escaped text transcript.
 */
package com.jalrezo.sqliteconnectmc.panel;

import com.jalrezo.sqliteconnectmc.DatabaseQueryResult;
import com.jalrezo.sqliteconnectmc.SQLiteConnectMC;
import com.jalrezo.sqliteconnectmc.panel.PanelAuthService.PanelSession;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebPanelServer {
    /**
     * Name of the cookie that holds the session token; buildSessionCookie, clearSessionCookie and
     * requireSession all use it, so changing it makes browsers' existing cookies unreadable.
     */
    private static final String SESSION_COOKIE = "sqliteconnectmc_session";
    /**
     * A window that reaches this many failures blocks its address; the fifth failed POST inside
     * one window sets the block.
     */
    private static final int MAX_FAILED_LOGINS = 5;
    /**
     * Ten minutes (600,000 ms) from the first failure of a window; a failure later than that
     * starts a fresh count.
     */
    private static final long LOGIN_WINDOW_MILLIS = 10L * 60L * 1000L;
    /**
     * Fifteen minutes (900,000 ms) counted from the failure that reached the limit. Because it is
     * longer than the window, a failure arriving after a block ends always finds the window over
     * too, and it starts again at one.
     */
    private static final long LOGIN_BLOCK_MILLIS = 15L * 60L * 1000L;

    private final SQLiteConnectMC plugin;
    /**
     * Failure state per client IP string, or "unknown" when no address is available. It is a
     * concurrent map because handlers run on several pool threads; start and stop clear it, so a
     * restart lifts every block.
     */
    private final Map<String, LoginThrottle> loginThrottles = new ConcurrentHashMap<>();
    /**
     * Both are null while the panel is stopped; start, stop and isRunning are synchronized on this
     * object so they see and change them together.
     */
    private HttpServer server;
    private ExecutorService executorService;

    public WebPanelServer(SQLiteConnectMC plugin) {
        this.plugin = plugin;
    }

    public synchronized void start() {
        // Stopping first lets start act as a restart: an earlier server and pool are shut down and
        // the throttles cleared before any new bind, and a disabled access mode then leaves
        // nothing running.
        stop();
        if (!plugin.getAccessMode().enablesWebPanel()) {
            return;
        }
        try {
            String host = plugin.getConfig().getString("panel.host", "127.0.0.1");
            int configuredPort = plugin.getConfig().getInt("panel.port", 8123);
            // Out-of-range values fall back to the default, so 0 or 70000 bind 8123 while 25565 is
            // kept.
            int port = configuredPort >= 1 && configuredPort <= 65535 ? configuredPort : 8123;

            // A backlog of 0 lets the system pick its default queue length; a port already in use
            // makes this throw, and the catch below reports it.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
            // Contexts match by path prefix, so "/" also receives any path that the four longer
            // contexts do not claim.
            server.createContext("/", withErrorHandling(this::handleRoot));
            server.createContext("/login", withErrorHandling(this::handleLogin));
            server.createContext("/panel", withErrorHandling(this::handlePanel));
            server.createContext("/query", withErrorHandling(this::handleQuery));
            server.createContext("/logout", withErrorHandling(this::handleLogout));

            // At least four worker threads, or one per processor when there are more; 2 processors
            // give 4 threads and 12 give 12.
            executorService = Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors()));
            server.setExecutor(executorService);
            server.start();

            plugin.getLogger().info("SQLiteConnectMC web panel listening at " + getPanelUrl());
            if (isLoopbackHost(host)) {
                plugin.getLogger().info("Web panel is bound to loopback. Put it behind TLS if you need remote access.");
            }
        } catch (Exception exception) {
            plugin.getLogger().severe("Failed to start web panel: " + exception.getMessage());
            // Releases any server or pool created before the exception, so isRunning reports false
            // afterwards.
            stop();
        }
    }

    public synchronized void stop() {
        if (server != null) {
            // The server goes first, with no grace delay, so no new exchanges reach the pool;
            // shutdownNow then interrupts workers that are still handling requests.
            server.stop(0);
            server = null;
        }
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
        loginThrottles.clear();
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    /**
     * Builds the address for the startup log from config, read again on each call rather than
     * taken from the bound socket.
     */
    public String getPanelUrl() {
        String host = plugin.getConfig().getString("panel.host", "127.0.0.1");
        int configuredPort = plugin.getConfig().getInt("panel.port", 8123);
        // The same fallback as start(), so the URL names the port that is bound.
        int port = configuredPort >= 1 && configuredPort <= 65535 ? configuredPort : 8123;
        return "http://" + host + ":" + port + "/";
    }

    private HttpHandler withErrorHandling(HttpHandler handler) {
        // The access mode is checked on every request, so after the mode disables the panel,
        // requests get a 503 page even while the server is still running.
        return exchange -> {
            try {
                if (!plugin.getAccessMode().enablesWebPanel()) {
                    sendHtml(exchange, 503, renderStatusPage(
                            "Panel Disabled",
                            "The web panel is disabled by config."
                    ), null);
                    return;
                }
                handler.handle(exchange);
            } catch (Exception exception) {
                plugin.getLogger().severe("Web panel request failed: " + exception.getMessage());
                if (exchange.getResponseHeaders() != null) {
                    sendHtml(exchange, 500, renderStatusPage(
                            "Server Error",
                            "The web panel hit an internal error while handling your request."
                    ), null);
                }
            }
        };
    }

    /**
     * Handles "/" and every unclaimed path, and only for GET: the browser is sent wherever its
     * session state points.
     */
    private void handleRoot(HttpExchange exchange) throws IOException {
        if (!isMethod(exchange, "GET")) {
            sendMethodNotAllowed(exchange, "GET");
            return;
        }
        // False, because an absent session must not produce a response here; the redirect below is
        // the only one sent.
        PanelSession session = requireSession(exchange, false);
        redirect(exchange, session == null ? "/login" : "/panel", null);
    }

    private void handleLogin(HttpExchange exchange) throws IOException {
        // GET shows the form, or sends a browser that is already signed in straight to the panel.
        if (isMethod(exchange, "GET")) {
            PanelSession session = requireSession(exchange, false);
            if (session != null) {
                redirect(exchange, "/panel", null);
                return;
            }
            sendHtml(exchange, 200, renderLoginPage(null, null, ""), null);
            return;
        }

        if (!isMethod(exchange, "POST")) {
            sendMethodNotAllowed(exchange, "GET, POST");
            return;
        }

        // With no accounts the answer is 503, given before the throttle is consulted, so these
        // attempts count as no failure; any stale cookie is cleared.
        if (!plugin.getPanelAuthService().hasAccountsConfigured()) {
            sendHtml(exchange, 503, renderLoginPage(
                    "No panel accounts are configured yet.",
                    "Use /sqlite panel mail add <mail> pass set <pass> from the server command surface.",
                    ""
            ), clearSessionCookie());
            return;
        }

        String remoteAddress = remoteAddress(exchange);
        // Checked before the body is read, so a blocked address never reaches authenticate; the
        // 429 response leaves the cookie as it is.
        if (!isLoginAllowed(remoteAddress)) {
            sendHtml(exchange, 429, renderLoginPage(
                    "Too many failed login attempts. Try again later.",
                    null,
                    ""
            ), null);
            return;
        }

        Map<String, String> formData = readForm(exchange);
        // Missing fields become empty strings; the email is trimmed but the password is passed
        // exactly as sent.
        String email = formData.getOrDefault("email", "").trim();
        String password = formData.getOrDefault("password", "");

        PanelSession session = plugin.getPanelAuthService().authenticate(email, password);
        // A null session means the credentials were rejected. The typed email is echoed back,
        // escaped, into the form; the password never is.
        if (session == null) {
            recordFailedLogin(remoteAddress);
            sendHtml(exchange, 401, renderLoginPage(
                    "Invalid email or password.",
                    null,
                    email
            ), clearSessionCookie());
            return;
        }

        // Success wipes the address's failure record. The 302 to /panel means a browser refresh
        // reloads the panel instead of resubmitting the login POST.
        loginThrottles.remove(remoteAddress);
        redirect(exchange, "/panel", buildSessionCookie(session));
    }

    private void handlePanel(HttpExchange exchange) throws IOException {
        if (!isMethod(exchange, "GET")) {
            sendMethodNotAllowed(exchange, "GET");
            return;
        }
        // True: when no session is found, requireSession has already sent the redirect, so this
        // handler must send nothing more.
        PanelSession session = requireSession(exchange, true);
        if (session == null) {
            return;
        }

        // Re-sending the session cookie on each page view restarts its Max-Age countdown in the
        // browser.
        sendHtml(exchange, 200, renderPanelPage(
                session,
                plugin.getDatabaseManager().getSelectedDatabase(),
                "",
                null,
                null,
                null
        ), buildSessionCookie(session));
    }

    private void handleQuery(HttpExchange exchange) throws IOException {
        if (!isMethod(exchange, "POST")) {
            sendMethodNotAllowed(exchange, "POST");
            return;
        }

        PanelSession session = requireSession(exchange, true);
        if (session == null) {
            return;
        }

        Map<String, String> formData = readForm(exchange);
        // The hidden csrf field must equal the session's token exactly, and this is checked before
        // any query field is looked at.
        if (!session.csrfToken().equals(formData.getOrDefault("csrf", ""))) {
            sendHtml(exchange, 403, renderStatusPage(
                    "CSRF Rejected",
                    "The panel rejected the request because the CSRF token was missing or invalid."
            ), buildSessionCookie(session));
            return;
        }

        // Both values are trimmed, so a whitespace-only query stops at the emptiness check below.
        String databaseName = formData.getOrDefault("database", "").trim();
        String query = formData.getOrDefault("query", "").trim();
        if (query.isEmpty()) {
            sendHtml(exchange, 400, renderPanelPage(
                    session,
                    databaseName,
                    query,
                    "Enter a query before submitting.",
                    null,
                    null
            ), buildSessionCookie(session));
            return;
        }

        // Only a name from the manager's own list goes on to executeStructuredQuery; any other
        // name re-renders the form with an error and status 400.
        if (!plugin.getDatabaseManager().getDatabaseNames().contains(databaseName)) {
            sendHtml(exchange, 400, renderPanelPage(
                    session,
                    databaseName,
                    query,
                    "Select a valid database first.",
                    null,
                    null
            ), buildSessionCookie(session));
            return;
        }

        try {
            // An SQLException becomes a 400 page whose transcript shows its message; any other
            // exception escapes to the wrapper's 500 page.
            DatabaseQueryResult result = plugin.getDatabaseManager().executeStructuredQuery(databaseName, query);
            sendHtml(exchange, 200, renderPanelPage(
                    session,
                    databaseName,
                    query,
                    null,
                    "Query executed successfully.",
                    result
            ), buildSessionCookie(session));
        } catch (SQLException exception) {
            sendHtml(exchange, 400, renderPanelPage(
                    session,
                    databaseName,
                    query,
                    exception.getMessage(),
                    null,
                    null
            ), buildSessionCookie(session));
        }
    }

    private void handleLogout(HttpExchange exchange) throws IOException {
        if (!isMethod(exchange, "POST")) {
            sendMethodNotAllowed(exchange, "POST");
            return;
        }
        // Logout without a valid session still clears the cookie and redirects. The form body is
        // read and its CSRF token checked only when a session exists.
        PanelSession session = requireSession(exchange, false);
        if (session != null) {
            Map<String, String> formData = readForm(exchange);
            if (!session.csrfToken().equals(formData.getOrDefault("csrf", ""))) {
                sendHtml(exchange, 403, renderStatusPage(
                        "CSRF Rejected",
                        "The panel rejected the logout request because the CSRF token was missing or invalid."
                ), buildSessionCookie(session));
                return;
            }
            // Ends the session on the server side; the cleared cookie sent below only removes the
            // token from this browser.
            plugin.getPanelAuthService().invalidateSession(session.token());
        }
        redirect(exchange, "/login", clearSessionCookie());
    }

    /**
     * Looks up the session named by the session cookie. When redirectToLogin is true and no
     * session is found, it has already answered with a redirect by the time it returns null.
     */
    private PanelSession requireSession(HttpExchange exchange, boolean redirectToLogin) throws IOException {
        // Null when no session cookie was sent, and that value is passed on to getSession as it
        // is.
        String sessionToken = readCookie(exchange, SESSION_COOKIE);
        PanelSession session = plugin.getPanelAuthService().getSession(sessionToken);
        if (session != null) {
            return session;
        }

        if (redirectToLogin) {
            redirect(exchange, "/login", clearSessionCookie());
        }
        return null;
    }

    private Map<String, String> readForm(HttpExchange exchange) throws IOException {
        // The whole body is read into memory and decoded as UTF-8 before it is split.
        String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> formData = new LinkedHashMap<>();
        if (requestBody.isBlank()) {
            return formData;
        }

        // Splits on '&', then each pair at its first '=': "query=a%3Db+c&x" gives query -> "a=b c"
        // and x -> "". Empty pairs from "&&" are skipped, and a repeated key keeps its last value.
        for (String pair : requestBody.split("&")) {
            if (pair.isBlank()) {
                continue;
            }
            String[] parts = pair.split("=", 2);
            // URLDecoder turns '+' into a space and %XX into bytes; a malformed escape throws
            // IllegalArgumentException, which the wrapper turns into a 500 page.
            String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            formData.put(key, value);
        }
        return formData;
    }

    private String renderLoginPage(String error, String note, String email) {
        // The hint appears only while no accounts are configured.
        String accountHint = plugin.getPanelAuthService().hasAccountsConfigured()
                ? ""
                : "<p class=\"hint\">No panel accounts exist yet. Use <code>/sqlite panel mail add &lt;mail&gt; pass set &lt;pass&gt;</code>.</p>";
        String errorHtml = error == null ? "" : "<div class=\"alert alert-error\">" + escapeHtml(error) + "</div>";
        String noteHtml = note == null ? "" : "<div class=\"alert alert-note\">" + escapeHtml(note) + "</div>";
        // The template goes through formatted, so every literal percent sign in the CSS is written
        // %%. The four %s slots take, in order, the error, the note, the escaped email as the
        // input value, and the hint.
        return """
                <!DOCTYPE html>
                <html lang="en">
                  <head>
                    <meta charset="utf-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1">
                    <title>SQLiteConnectMC Panel Login</title>
                    <style>
                      :root {
                        color-scheme: dark;
                        --bg: #05070b;
                        --bg-alt: #091018;
                        --ink: #dff7e7;
                        --muted: #88a394;
                        --panel: rgba(7, 12, 18, 0.94);
                        --line: rgba(96, 255, 162, 0.14);
                        --line-strong: rgba(96, 255, 162, 0.28);
                        --accent: #60ffa2;
                        --accent-strong: #33d98a;
                        --danger: #ff8397;
                        --note: #ffd37c;
                      }

                      * { box-sizing: border-box; }
                      body {
                        margin: 0;
                        min-height: 100vh;
                        display: grid;
                        place-items: center;
                        background:
                          radial-gradient(circle at top left, rgba(96, 255, 162, 0.11), transparent 38%%),
                          radial-gradient(circle at bottom right, rgba(82, 178, 255, 0.1), transparent 34%%),
                          linear-gradient(180deg, var(--bg) 0%%, var(--bg-alt) 100%%);
                        color: var(--ink);
                        font-family: "JetBrains Mono", "Cascadia Code", monospace;
                        padding: 24px;
                      }

                      .shell {
                        width: min(92vw, 560px);
                        background: var(--panel);
                        border: 1px solid var(--line);
                        border-radius: 22px;
                        box-shadow: 0 28px 80px rgba(0, 0, 0, 0.42);
                        overflow: hidden;
                      }

                      .terminal-bar {
                        display: flex;
                        align-items: center;
                        gap: 10px;
                        padding: 14px 18px;
                        border-bottom: 1px solid var(--line);
                        background: rgba(255, 255, 255, 0.02);
                      }

                      .dot {
                        width: 11px;
                        height: 11px;
                        border-radius: 999px;
                        display: inline-block;
                      }

                      .dot-red { background: #ff5f56; }
                      .dot-amber { background: #ffbd2e; }
                      .dot-green { background: #27c93f; }

                      .bar-title {
                        margin-left: 4px;
                        color: var(--muted);
                        font-size: 0.86rem;
                        letter-spacing: 0.12em;
                        text-transform: uppercase;
                      }

                      .shell-body {
                        padding: 30px;
                      }

                      .eyebrow {
                        margin: 0 0 12px;
                        color: var(--accent);
                        letter-spacing: 0.18em;
                        text-transform: uppercase;
                        font-size: 0.82rem;
                      }

                      h1 {
                        margin: 0 0 10px;
                        font-size: clamp(2rem, 4.2vw, 2.8rem);
                        letter-spacing: 0.04em;
                        text-transform: uppercase;
                      }

                      p {
                        margin: 0 0 18px;
                        color: var(--muted);
                        line-height: 1.55;
                      }

                      label {
                        display: block;
                        margin-top: 14px;
                        margin-bottom: 8px;
                        font-size: 0.92rem;
                        color: var(--accent);
                        text-transform: uppercase;
                        letter-spacing: 0.08em;
                      }

                      input {
                        width: 100%%;
                        border-radius: 14px;
                        border: 1px solid var(--line);
                        background: rgba(1, 4, 8, 0.85);
                        color: var(--ink);
                        padding: 14px 16px;
                        font-size: 1rem;
                        font-family: inherit;
                      }

                      input:focus {
                        outline: 2px solid rgba(96, 255, 162, 0.18);
                        border-color: var(--accent);
                      }

                      button {
                        width: 100%%;
                        margin-top: 20px;
                        border: 1px solid var(--line-strong);
                        border-radius: 14px;
                        padding: 14px 16px;
                        background: linear-gradient(135deg, rgba(18, 38, 27, 0.92) 0%%, rgba(10, 24, 17, 0.95) 100%%);
                        color: var(--accent);
                        font-size: 1rem;
                        font-weight: 600;
                        cursor: pointer;
                        text-transform: uppercase;
                        letter-spacing: 0.08em;
                      }

                      .alert {
                        border-radius: 14px;
                        padding: 12px 14px;
                        margin-bottom: 14px;
                        font-size: 0.95rem;
                        border: 1px solid transparent;
                      }

                      .alert-error {
                        background: rgba(255, 131, 151, 0.08);
                        border-color: rgba(255, 131, 151, 0.22);
                        color: var(--danger);
                      }

                      .alert-note {
                        background: rgba(255, 211, 124, 0.08);
                        border-color: rgba(255, 211, 124, 0.22);
                        color: var(--note);
                      }

                      .hint {
                        margin-top: 18px;
                        font-size: 0.92rem;
                      }

                      code {
                        font-family: inherit;
                        background: rgba(255, 255, 255, 0.06);
                        padding: 2px 6px;
                        border-radius: 8px;
                        color: var(--ink);
                      }
                    </style>
                  </head>
                  <body>
                    <main class="shell">
                      <div class="terminal-bar">
                        <span class="dot dot-red"></span>
                        <span class="dot dot-amber"></span>
                        <span class="dot dot-green"></span>
                        <span class="bar-title">sqliteconnectmc@login</span>
                      </div>
                      <div class="shell-body">
                        <p class="eyebrow">SQLite Panel Access</p>
                        <h1>SQLite Console</h1>
                        %s
                        %s
                        <form method="post" action="/login">
                          <label for="email">Email</label>
                          <input id="email" name="email" type="email" autocomplete="username" value="%s" required>
                          <label for="password">Password</label>
                          <input id="password" name="password" type="password" autocomplete="current-password" required>
                          <button type="submit">Connect To Console</button>
                        </form>
                        %s
                      </div>
                    </main>
                  </body>
                </html>
                """.formatted(errorHtml, noteHtml, escapeHtml(email), accountHint);
    }

    private String renderPanelPage(PanelSession session,
                                   String selectedDatabase,
                                   String query,
                                   String error,
                                   String message,
                                   DatabaseQueryResult result) {
        List<String> databaseNames = plugin.getDatabaseManager().getDatabaseNames();
        String effectiveDatabase = selectedDatabase;
        // The requested name is kept only if it is in the list; otherwise the manager's selected
        // database is tried, then the first name. With [main, logs], a request of "" and a
        // selection of "logs" give logs, while a selection of "old" gives main. An empty list
        // leaves the request as given.
        if (!databaseNames.contains(effectiveDatabase) && !databaseNames.isEmpty()) {
            effectiveDatabase = plugin.getDatabaseManager().getSelectedDatabase();
        }
        if (!databaseNames.contains(effectiveDatabase) && !databaseNames.isEmpty()) {
            effectiveDatabase = databaseNames.getFirst();
        }

        // One option per database, with the effective one marked selected; each name is escaped
        // for both the value attribute and the label.
        StringBuilder databaseOptions = new StringBuilder();
        for (String databaseName : databaseNames) {
            String selectedAttribute = databaseName.equals(effectiveDatabase) ? " selected" : "";
            databaseOptions.append("<option value=\"")
                    .append(escapeHtml(databaseName))
                    .append("\"")
                    .append(selectedAttribute)
                    .append(">")
                    .append(escapeHtml(databaseName))
                    .append("</option>");
        }

        // A null or blank name shows as "no-db" in both the title bar and the prompt.
        String promptDatabase = effectiveDatabase == null || effectiveDatabase.isBlank() ? "no-db" : effectiveDatabase;
        // The query box is a single-line text input, so line breaks become spaces: "SELECT *\nFROM
        // t" refills as "SELECT * FROM t". The transcript still receives the raw query with its
        // lines.
        String queryInputValue = query == null
                ? ""
                : query
                .replace('\r', ' ')
                .replace('\n', ' ')
                .trim();

        // The eight %s slots are filled in this order: email, CSRF token for logout, title-bar
        // database, transcript, CSRF token for queries, option list, prompt database, query value.
        // The transcript and the options are already escaped and go in unchanged.
        return """
                <!DOCTYPE html>
                <html lang="en">
                  <head>
                    <meta charset="utf-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1">
                    <title>SQLiteConnectMC Query Panel</title>
                    <style>
                      :root {
                        color-scheme: dark;
                        --bg: #05070b;
                        --bg-alt: #0a1118;
                        --panel: rgba(8, 12, 18, 0.95);
                        --panel-2: rgba(11, 17, 24, 0.96);
                        --line: rgba(98, 255, 170, 0.13);
                        --line-strong: rgba(98, 255, 170, 0.28);
                        --ink: #dff7e7;
                        --muted: #88a394;
                        --accent: #63ffa4;
                        --accent-2: #31d68a;
                        --danger: #ff8397;
                        --ok: #7df3af;
                      }

                      * { box-sizing: border-box; }
                      body {
                        margin: 0;
                        background:
                          radial-gradient(circle at top right, rgba(66, 208, 255, 0.12), transparent 32%%),
                          radial-gradient(circle at bottom left, rgba(99, 255, 164, 0.12), transparent 34%%),
                          linear-gradient(180deg, var(--bg) 0%%, var(--bg-alt) 100%%);
                        color: var(--ink);
                        font-family: "JetBrains Mono", "Cascadia Code", monospace;
                        min-height: 100vh;
                        padding: 24px;
                      }

                      .frame {
                        max-width: 1120px;
                        margin: 0 auto;
                      }

                      .topbar {
                        display: flex;
                        justify-content: space-between;
                        align-items: flex-start;
                        gap: 20px;
                        margin-bottom: 20px;
                      }

                      .eyebrow {
                        margin: 0 0 10px;
                        color: var(--accent);
                        font-size: 0.82rem;
                        letter-spacing: 0.18em;
                        text-transform: uppercase;
                      }

                      .title h1 {
                        margin: 0;
                        font-size: clamp(2rem, 4vw, 3rem);
                        letter-spacing: 0.04em;
                        text-transform: uppercase;
                      }

                      .title p,
                      .meta {
                        margin: 8px 0 0;
                        color: var(--muted);
                        line-height: 1.55;
                      }

                      .terminal {
                        background: var(--panel);
                        border: 1px solid var(--line);
                        border-radius: 22px;
                        box-shadow: 0 22px 56px rgba(0, 0, 0, 0.3);
                        overflow: hidden;
                      }

                      .terminal-bar {
                        display: flex;
                        align-items: center;
                        gap: 10px;
                        padding: 14px 18px;
                        border-bottom: 1px solid var(--line);
                        background: rgba(255, 255, 255, 0.02);
                      }

                      .dot {
                        width: 11px;
                        height: 11px;
                        border-radius: 999px;
                        display: inline-block;
                      }

                      .dot-red { background: #ff5f56; }
                      .dot-amber { background: #ffbd2e; }
                      .dot-green { background: #27c93f; }

                      .bar-title {
                        color: var(--muted);
                        font-size: 0.84rem;
                        letter-spacing: 0.14em;
                        text-transform: uppercase;
                      }

                      .terminal-body {
                        background: rgba(1, 4, 8, 0.6);
                      }

                      .console-screen {
                        min-height: 440px;
                        padding: 24px;
                        border-bottom: 1px solid var(--line);
                        background:
                          linear-gradient(180deg, rgba(255, 255, 255, 0.03) 0%%, rgba(255, 255, 255, 0.01) 100%%),
                          rgba(1, 4, 8, 0.96);
                      }

                      .console-output {
                        margin: 0;
                        min-height: 392px;
                        color: var(--ink);
                        overflow-x: auto;
                        white-space: pre-wrap;
                        line-height: 1.72;
                      }

                      .console-form {
                        display: grid;
                        gap: 16px;
                        padding: 22px 24px 24px;
                      }

                      .connection-row,
                      .command-row {
                        display: grid;
                        grid-template-columns: auto 1fr;
                        gap: 12px;
                        align-items: center;
                      }

                      select,
                      input,
                      button {
                        width: 100%%;
                        border: 1px solid var(--line);
                        background: rgba(1, 4, 8, 0.88);
                        color: var(--ink);
                        padding: 14px 16px;
                        font: inherit;
                        border-radius: 14px;
                      }

                      select:focus,
                      input:focus,
                      button:focus {
                        outline: 2px solid rgba(99, 255, 164, 0.16);
                        border-color: var(--line-strong);
                      }

                      .cmd-token,
                      .prompt-line,
                      code {
                        color: var(--accent);
                        background: rgba(99, 255, 164, 0.08);
                        border: 1px solid rgba(99, 255, 164, 0.16);
                        border-radius: 12px;
                      }

                      .cmd-token {
                        padding: 12px 14px;
                        line-height: 1;
                      }

                      .prompt-line {
                        display: inline-block;
                        white-space: nowrap;
                        padding: 12px 16px;
                        line-height: 1;
                      }

                      .query-input {
                        background: rgba(1, 4, 8, 0.96);
                      }

                      button {
                        border: 1px solid var(--line-strong);
                        padding: 14px 16px;
                        cursor: pointer;
                        font-weight: 600;
                        text-transform: uppercase;
                        letter-spacing: 0.08em;
                      }

                      .ghost {
                        width: auto;
                        min-width: 180px;
                        background: rgba(255, 255, 255, 0.04);
                        color: var(--ink);
                      }

                      code {
                        padding: 4px 8px;
                      }

                      .meta-note {
                        margin: 0;
                        color: var(--muted);
                        font-size: 0.92rem;
                      }

                      @media (max-width: 900px) {
                        .topbar {
                          grid-template-columns: 1fr;
                          display: grid;
                        }

                        .ghost {
                          width: 100%%;
                        }

                        .connection-row,
                        .command-row {
                          grid-template-columns: 1fr;
                        }

                        .prompt-line {
                          width: 100%%;
                        }
                      }
                    </style>
                  </head>
                  <body>
                    <main class="frame">
                      <section class="topbar">
                        <div class="title">
                          <p class="eyebrow">SQLiteConnectMC / SQL Console</p>
                          <h1>SQLite Terminal</h1>
                          <p>Signed in as <strong>%s</strong>.</p>
                        </div>
                        <form method="post" action="/logout">
                          <input type="hidden" name="csrf" value="%s">
                          <button class="ghost" type="submit">Disconnect Session</button>
                        </form>
                      </section>
                      <section class="terminal">
                        <div class="terminal-bar">
                          <span class="dot dot-red"></span>
                          <span class="dot dot-amber"></span>
                          <span class="dot dot-green"></span>
                          <span class="bar-title">sqlite(%s)</span>
                        </div>
                        <div class="terminal-body">
                          <div class="console-screen">%s</div>
                          <form method="post" action="/query" class="console-form">
                            <input type="hidden" name="csrf" value="%s">
                            <div class="connection-row">
                              <span class="cmd-token">.open</span>
                              <select id="database" name="database">%s</select>
                            </div>
                            <div class="command-row">
                              <span class="prompt-line">sqlite(%s)&gt;</span>
                              <input
                                id="query"
                                class="query-input"
                                name="query"
                                type="text"
                                spellcheck="false"
                                autocomplete="off"
                                placeholder="Enter a query here."
                                value="%s"
                                autofocus
                              >
                            </div>
                            <p class="meta-note">Press Enter to execute the current SQL line. Console account management remains available with <code>/sqlite help panel</code>.</p>
                          </form>
                        </div>
                      </section>
                    </main>
                  </body>
                </html>
                """.formatted(
                escapeHtml(session.email()),
                escapeHtml(session.csrfToken()),
                escapeHtml(promptDatabase),
                buildResultsMarkup(promptDatabase, query, error, message, result),
                escapeHtml(session.csrfToken()),
                databaseOptions,
                escapeHtml(promptDatabase),
                escapeHtml(queryInputValue)
        );
    }

    private String buildResultsMarkup(String databaseName, String query, String error, String message, DatabaseQueryResult result) {
        // The whole transcript is escaped once here, so SQL text, error messages and cell values
        // all show as plain text inside the pre block.
        return "<pre class=\"console-output\">" +
                escapeHtml(buildConsoleTranscript(databaseName, query, error, message, result)) +
                "</pre>";
    }

    private String buildConsoleTranscript(String databaseName, String query, String error, String message, DatabaseQueryResult result) {
        String promptDatabase = databaseName == null || databaseName.isBlank() ? "no-db" : databaseName;
        String prompt = "sqlite(" + promptDatabase + ")> ";
        StringBuilder transcript = new StringBuilder();

        // When a query is present, the transcript holds the echoed query and its outcome; with no
        // query, it holds the fixed welcome banner below.
        if (query != null && !query.isBlank()) {
            appendPromptedQuery(transcript, prompt, query);
            // An error ends the transcript at once, so no status line or table follows it.
            if (error != null) {
                transcript.append("\nerror: ").append(error);
                return transcript.toString();
            }

            if (message != null) {
                transcript.append("\nstatus: ").append(message);
            }

            // The table comes first, then the count of rows in the result. When the result is
            // flagged truncated the limit is named, as in "rows displayed: 100 (truncated at 100
            // rows)".
            if (result != null) {
                transcript.append('\n');
                appendAsciiTable(transcript, result);
                transcript.append("\nrows displayed: ").append(result.rows().size());
                if (result.truncated()) {
                    transcript.append(" (truncated at ").append(describeRowLimit()).append(')');
                }
            }
            return transcript.toString();
        }

        // The banner is fixed text apart from the row limit and the target database, and it ends
        // with two sample commands after prompts.
        transcript.append("SQLiteConnectMC SQL Console\n");
        transcript.append("mode: read-only\n");
        transcript.append("row limit: ").append(describeRowLimit()).append("\n");
        transcript.append("allowed statements: SELECT, PRAGMA\n");
        transcript.append("target database: ").append(promptDatabase).append("\n\n");
        transcript.append(prompt).append("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name;\n");
        transcript.append(prompt).append("PRAGMA table_info(players);");
        return transcript.toString();
    }

    private String describeRowLimit() {
        int rowLimit = plugin.getQueryRowLimit();
        // -1 reads as "unlimited"; any other value is shown as a count, so 500 gives "500 rows".
        return rowLimit == -1 ? "unlimited" : rowLimit + " rows";
    }

    private void appendPromptedQuery(StringBuilder transcript, String prompt, String query) {
        // CRLF and lone CR both become LF before trimming, so a query typed on any platform splits
        // the same way.
        String normalizedQuery = query.replace("\r\n", "\n").replace('\r', '\n').trim();
        // The -1 limit keeps empty pieces, so a blank line inside a query still gets its own
        // continuation prompt.
        String[] lines = normalizedQuery.split("\n", -1);
        String continuationPrompt = "   ...> ";
        for (int i = 0; i < lines.length; i++) {
            // "SELECT *\nFROM t" with the prompt "sqlite(main)> " gives "sqlite(main)> SELECT *"
            // then "   ...> FROM t". Each line ends in a newline, which leaves a blank line before
            // any status or error line that follows.
            transcript.append(i == 0 ? prompt : continuationPrompt).append(lines[i]).append('\n');
        }
    }

    private void appendAsciiTable(StringBuilder transcript, DatabaseQueryResult result) {
        // A result without columns gets a note instead of a table, even if it carries rows.
        if (result.columns().isEmpty()) {
            transcript.append("(no columns returned)");
            return;
        }

        // One width per column, starting at the header's length, which cells can only widen. Rows
        // are expected to hold no more cells than there are columns, and no null cells.
        List<Integer> widths = new ArrayList<>();
        for (String column : result.columns()) {
            widths.add(column.length());
        }

        for (List<String> row : result.rows()) {
            // Columns [id, name] with the single row [1, Alex] give widths [2, 4].
            for (int columnIndex = 0; columnIndex < row.size(); columnIndex++) {
                widths.set(columnIndex, Math.max(widths.get(columnIndex), row.get(columnIndex).length()));
            }
        }

        // The layout is separator, header, separator, each row, then separator, with no newline
        // after the last line; the caller appends the row count right after it.
        String separator = buildAsciiSeparator(widths);
        transcript.append(separator).append('\n');
        appendAsciiRow(transcript, result.columns(), widths);
        transcript.append('\n').append(separator);
        for (List<String> row : result.rows()) {
            transcript.append('\n');
            appendAsciiRow(transcript, row, widths);
        }
        transcript.append('\n').append(separator);
    }

    private void appendAsciiRow(StringBuilder transcript, List<String> values, List<Integer> widths) {
        transcript.append('|');
        for (int columnIndex = 0; columnIndex < widths.size(); columnIndex++) {
            // Rows shorter than the header are filled with empty cells, so every line has the same
            // number of columns; with widths [2, 4], the row [1, Alex] renders as "| 1  | Alex |".
            String value = columnIndex < values.size() ? values.get(columnIndex) : "";
            transcript.append(' ').append(padRight(value, widths.get(columnIndex))).append(' ').append('|');
        }
    }

    private String buildAsciiSeparator(List<Integer> widths) {
        StringBuilder separator = new StringBuilder("+");
        for (int width : widths) {
            // Two extra dashes per column cover the single space on each side of a cell, so widths
            // [2, 4] give "+----+------+".
            separator.append("-".repeat(width + 2)).append('+');
        }
        return separator.toString();
    }

    private String padRight(String value, int width) {
        // Math.max keeps repeat from getting a negative count when a value is already as wide as
        // the width or wider.
        return value + " ".repeat(Math.max(0, width - value.length()));
    }

    private String renderStatusPage(String title, String message) {
        // The title fills both the tab title and the heading. All three values are escaped, and
        // the percent signs in the CSS are doubled because of formatted.
        return """
                <!DOCTYPE html>
                <html lang="en">
                  <head>
                    <meta charset="utf-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1">
                    <title>%s</title>
                    <style>
                      body {
                        margin: 0;
                        min-height: 100vh;
                        display: grid;
                        place-items: center;
                        padding: 24px;
                        background:
                          radial-gradient(circle at top, rgba(96, 255, 162, 0.1), transparent 36%%),
                          linear-gradient(180deg, #05070b 0%%, #0a1118 100%%);
                        color: #dff7e7;
                        font-family: "JetBrains Mono", "Cascadia Code", monospace;
                      }

                      article {
                        max-width: 560px;
                        background: rgba(8, 12, 18, 0.95);
                        border-radius: 20px;
                        border: 1px solid rgba(96, 255, 162, 0.14);
                        box-shadow: 0 24px 54px rgba(0, 0, 0, 0.32);
                        padding: 28px;
                      }

                      h1 { margin-top: 0; }
                      p { color: #88a394; line-height: 1.6; }
                    </style>
                  </head>
                  <body>
                    <article>
                      <h1>%s</h1>
                      <p>%s</p>
                    </article>
                  </body>
                </html>
                """.formatted(escapeHtml(title), escapeHtml(title), escapeHtml(message));
    }

    /**
     * Sends a complete HTML response with the given status and, when one is given, a single
     * Set-Cookie header; once it returns the exchange is finished, so callers must not write
     * again.
     */
    private void sendHtml(HttpExchange exchange, int statusCode, String body, String sessionCookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        // The same headers go on every HTML response. The policy allows no scripts or outside
        // resources, only inline styles and form posts to this origin, which is all the rendered
        // pages use.
        headers.set("Content-Type", "text/html; charset=utf-8");
        headers.set("Cache-Control", "no-store");
        headers.set("Pragma", "no-cache");
        headers.set("X-Content-Type-Options", "nosniff");
        headers.set("X-Frame-Options", "DENY");
        headers.set("Referrer-Policy", "no-referrer");
        headers.set(
                "Content-Security-Policy",
                "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'"
        );
        // add appends a Set-Cookie header instead of replacing any already on the response.
        if (sessionCookie != null) {
            headers.add("Set-Cookie", sessionCookie);
        }
        // The exact byte length is declared up front. In this API a length of 0 would mean a
        // chunked body, but every rendered page passed here is non-empty.
        exchange.sendResponseHeaders(statusCode, bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }

    /**
     * Sends a bodyless 302 to a path on this server; like sendHtml, it finishes the exchange.
     */
    private void redirect(HttpExchange exchange, String location, String sessionCookie) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Location", location);
        headers.set("Cache-Control", "no-store");
        headers.set("Pragma", "no-cache");
        if (sessionCookie != null) {
            headers.add("Set-Cookie", sessionCookie);
        }
        // -1 declares that there is no response body, so the exchange is closed directly instead
        // of through a body stream.
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void sendMethodNotAllowed(HttpExchange exchange, String allowedMethods) throws IOException {
        // Set before sendHtml, because headers must be in place before sendResponseHeaders runs
        // inside it.
        exchange.getResponseHeaders().set("Allow", allowedMethods);
        sendHtml(exchange, 405, renderStatusPage(
                "Method Not Allowed",
                "The requested HTTP method is not allowed for this route."
        ), null);
    }

    private boolean isMethod(HttpExchange exchange, String method) {
        // The comparison ignores case, so "get" counts as GET.
        return exchange.getRequestMethod().equalsIgnoreCase(method);
    }

    private boolean isLoginAllowed(String remoteAddress) {
        // Expired entries are pruned on each check, so the map does not grow with addresses that
        // stopped trying.
        cleanupLoginThrottles();
        LoginThrottle throttle = loginThrottles.get(remoteAddress);
        // Allowed when there is no record or its block time has passed; a record that is still
        // counting failures has blockedUntilMillis 0, so it never blocks.
        return throttle == null || throttle.blockedUntilMillis() <= System.currentTimeMillis();
    }

    // Starts a fresh window when none is active; once a window collects enough failures the address is blocked.
    // Synchronized, so failures handled at the same time on pool threads each add to the count.
    private synchronized void recordFailedLogin(String remoteAddress) {
        long now = System.currentTimeMillis();
        LoginThrottle currentThrottle = loginThrottles.get(remoteAddress);
        // Failures at minutes 0, 2, 4, 6 and 8 share the window that began at minute 0, and the
        // fifth sets a block until minute 23. A failure at minute 11 after a lone one at minute 0
        // starts a new window with a count of 1.
        if (currentThrottle == null || currentThrottle.windowStartMillis() + LOGIN_WINDOW_MILLIS < now) {
            loginThrottles.put(remoteAddress, new LoginThrottle(1, now, 0L));
            return;
        }

        int failures = currentThrottle.failures() + 1;
        // Below the limit, the earlier block time is carried over unchanged, and it is 0 for a
        // window that has not reached the limit.
        long blockedUntilMillis = failures >= MAX_FAILED_LOGINS ? now + LOGIN_BLOCK_MILLIS : currentThrottle.blockedUntilMillis();
        loginThrottles.put(remoteAddress, new LoginThrottle(
                failures,
                currentThrottle.windowStartMillis(),
                blockedUntilMillis
        ));
    }

    private void cleanupLoginThrottles() {
        long now = System.currentTimeMillis();
        // An entry is dropped only when both its window and any block have ended, so a running
        // block keeps its entry even after the window has expired.
        loginThrottles.entrySet().removeIf(entry ->
                entry.getValue().windowStartMillis() + LOGIN_WINDOW_MILLIS < now
                        && entry.getValue().blockedUntilMillis() < now
        );
    }

    private String buildSessionCookie(PanelSession session) {
        StringBuilder cookie = new StringBuilder();
        // The browser keeps the cookie for the auth service's session timeout. HttpOnly hides it
        // from page scripts, and SameSite=Strict keeps it off requests started from other sites.
        cookie.append(SESSION_COOKIE)
                .append('=')
                .append(session.token())
                .append("; Path=/; HttpOnly; SameSite=Strict; Max-Age=")
                .append(plugin.getPanelAuthService().getSessionTimeoutSeconds());
        // Secure is added only when panel.secure-cookies is true; browsers never send such a
        // cookie over plain HTTP.
        if (plugin.getConfig().getBoolean("panel.secure-cookies", false)) {
            cookie.append("; Secure");
        }
        return cookie.toString();
    }

    private String clearSessionCookie() {
        StringBuilder cookie = new StringBuilder();
        // Max-Age=0 tells the browser to delete the cookie; the name and Path match
        // buildSessionCookie, so it hits the same cookie.
        cookie.append(SESSION_COOKIE).append("=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0");
        if (plugin.getConfig().getBoolean("panel.secure-cookies", false)) {
            cookie.append("; Secure");
        }
        return cookie.toString();
    }

    private String readCookie(HttpExchange exchange, String cookieName) {
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders == null) {
            return null;
        }

        // Scans every Cookie header and returns the first pair whose name matches exactly. The
        // value is split at its first '=' and returned raw, so "a=1; sqliteconnectmc_session=x=y"
        // gives "x=y".
        for (String header : cookieHeaders) {
            for (String cookie : header.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(cookieName)) {
                    return parts[1];
                }
            }
        }

        return null;
    }

    private String remoteAddress(HttpExchange exchange) {
        // Uses the peer socket address rather than any forwarded header; clients with no resolved
        // address all share the single "unknown" throttle entry.
        if (exchange.getRemoteAddress() == null || exchange.getRemoteAddress().getAddress() == null) {
            return "unknown";
        }
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private boolean isLoopbackHost(String host) {
        return "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host) || "::1".equals(host);
    }

    private String escapeHtml(String value) {
        // Null becomes an empty string, so optional texts such as an absent error can be passed
        // straight through.
        if (value == null) {
            return "";
        }

        StringBuilder escaped = new StringBuilder();
        // Escaping both kinds of quote makes the output fit both element text and quoted attribute
        // values, and the templates use it in both places.
        for (char character : value.toCharArray()) {
            switch (character) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                default -> escaped.append(character);
            }
        }
        return escaped.toString();
    }

    /**
     * An immutable snapshot per address that recordFailedLogin replaces rather than edits;
     * blockedUntilMillis stays 0 until the failure limit is reached.
     */
    private record LoginThrottle(
            int failures,
            long windowStartMillis,
            long blockedUntilMillis
    ) {
    }
}
