/*
 * Keeps web panel accounts, each an email with a salt and a PBKDF2 password hash, together with
 * in-memory login sessions keyed by random tokens. reload() rebuilds the accounts from config and
 * drops every session. upsertAccount hashes a password with a fresh salt and writes the account
 * both to memory and to config. authenticate recomputes the hash to check a login and opens a
 * session that carries a separate CSRF token, and getSession pushes a session's expiry forward on
 * each lookup. Public methods are synchronized, and expired sessions are only removed when
 * authenticate or getSession runs.
 */
package com.jalrezo.sqliteconnectmc.panel;

import com.jalrezo.sqliteconnectmc.SQLiteConnectMC;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.configuration.ConfigurationSection;

public class PanelAuthService {
    /**
     * These are the PBKDF2 settings. A 256-bit result is 32 bytes, which is 44 Base64 characters,
     * and a 16-byte salt is 24 Base64 characters.
     */
    private static final int HASH_ITERATIONS = 120_000;
    private static final int HASH_BITS = 256;
    private static final int SALT_BYTES = 16;

    private final SQLiteConnectMC plugin;
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Keys are emails after normalizeEmail, meaning trimmed and lower-cased.
     */
    private final Map<String, PanelAccount> accountsByEmail = new ConcurrentHashMap<>();
    /**
     * Sessions exist only in this map, so they are lost on reload or restart.
     */
    private final Map<String, PanelSession> sessionsByToken = new ConcurrentHashMap<>();
    /**
     * Defaults to 30 minutes, which is 1,800,000 ms, until reload() reads the configured value.
     */
    private long sessionTimeoutMillis = 30L * 60L * 1000L;

    public PanelAuthService(SQLiteConnectMC plugin) {
        this.plugin = plugin;
    }

    public synchronized void reload() {
        accountsByEmail.clear();
        // Clearing the sessions logs every panel user out whenever the config is reloaded.
        sessionsByToken.clear();

        // The timeout has a floor of 5 minutes. A configured 2 becomes 5, or 300,000 ms, while 30
        // stays 1,800,000 ms.
        int sessionTimeoutMinutes = Math.max(5, plugin.getConfig().getInt("panel.session-timeout-minutes", 30));
        sessionTimeoutMillis = sessionTimeoutMinutes * 60L * 1000L;

        ConfigurationSection accountsSection = plugin.getConfig().getConfigurationSection("panel.accounts");
        if (accountsSection == null) {
            return;
        }

        // Only direct children are read. A child that is not a section is skipped at the next
        // check.
        for (String accountKey : accountsSection.getKeys(false)) {
            ConfigurationSection accountSection = accountsSection.getConfigurationSection(accountKey);
            if (accountSection == null) {
                continue;
            }

            String email = normalizeEmail(accountSection.getString("email"));
            String salt = accountSection.getString("salt");
            String passwordHash = accountSection.getString("password-hash");
            // The salt and hash are not decoded here. Bad Base64 only shows up when someone tries
            // to log in.
            if (email == null || salt == null || passwordHash == null) {
                plugin.getLogger().warning("Skipping invalid panel account entry for key '" + accountKey + "'.");
                continue;
            }

            // When two entries normalize to the same email, the later one replaces the earlier.
            accountsByEmail.put(email, new PanelAccount(email, salt, passwordHash));
        }
    }

    public synchronized boolean hasAccountsConfigured() {
        return !accountsByEmail.isEmpty();
    }

    public synchronized AccountUpsertResult upsertAccount(String email, String password) {
        String normalizedEmail = normalizeEmail(email);
        // Validation is minimal: after trimming and lower-casing, the address needs an "@" and
        // must contain no space.
        if (normalizedEmail == null || !normalizedEmail.contains("@") || normalizedEmail.contains(" ")) {
            throw new IllegalArgumentException("A valid email address is required.");
        }
        if (password == null || password.length() < 10) {
            throw new IllegalArgumentException("Password must be at least 10 characters long.");
        }

        byte[] saltBytes = new byte[SALT_BYTES];
        secureRandom.nextBytes(saltBytes);
        byte[] hashBytes = hashPassword(password.toCharArray(), saltBytes);

        PanelAccount account = new PanelAccount(
            normalizedEmail,
            Base64.getEncoder().encodeToString(saltBytes),
            Base64.getEncoder().encodeToString(hashBytes)
        );

        // This is checked before the put so the result can tell a new account from a replaced one.
        boolean existed = accountsByEmail.containsKey(normalizedEmail);
        accountsByEmail.put(normalizedEmail, account);

        String configPath = "panel.accounts." + accountKey(normalizedEmail);
        plugin.getConfig().set(configPath + ".email", normalizedEmail);
        plugin.getConfig().set(configPath + ".salt", account.saltBase64());
        plugin.getConfig().set(configPath + ".password-hash", account.passwordHashBase64());
        // Writes the whole in-memory config to disk.
        plugin.saveConfig();

        return existed ? AccountUpsertResult.UPDATED : AccountUpsertResult.CREATED;
    }

    public synchronized PanelSession authenticate(String email, String password) {
        // Expired sessions are pruned on every login attempt.
        cleanupExpiredSessions();

        String normalizedEmail = normalizeEmail(email);
        if (normalizedEmail == null || password == null) {
            return null;
        }

        PanelAccount account = accountsByEmail.get(normalizedEmail);
        if (account == null) {
            return null;
        }

        // Base64 decoding throws IllegalArgumentException if the stored value is malformed.
        byte[] expectedHash = Base64.getDecoder().decode(account.passwordHashBase64());
        byte[] actualHash = hashPassword(password.toCharArray(), Base64.getDecoder().decode(account.saltBase64()));
        // MessageDigest.isEqual does not return early at the first differing byte.
        if (!MessageDigest.isEqual(expectedHash, actualHash)) {
            return null;
        }

        // Each successful login adds a new session, and the user's earlier sessions stay valid.
        return createSession(normalizedEmail);
    }

    public synchronized PanelSession getSession(String token) {
        cleanupExpiredSessions();
        if (token == null || token.isBlank()) {
            return null;
        }

        PanelSession existingSession = sessionsByToken.get(token);
        if (existingSession == null) {
            return null;
        }

        // The expiry slides: every lookup resets it to now plus the timeout. The record is
        // immutable, so a new instance replaces the old one.
        long refreshedExpiry = System.currentTimeMillis() + sessionTimeoutMillis;
        PanelSession refreshedSession = new PanelSession(existingSession.token(), existingSession.email(), existingSession.csrfToken(), refreshedExpiry);
        sessionsByToken.put(token, refreshedSession);
        return refreshedSession;
    }

    /**
     * Removing an unknown token does nothing.
     */
    public synchronized void invalidateSession(String token) {
        if (token == null || token.isBlank()) {
            return;
        }
        sessionsByToken.remove(token);
    }

    /**
     * For example, 1,800,000 ms is reported as 1800 seconds.
     */
    public synchronized long getSessionTimeoutSeconds() {
        return sessionTimeoutMillis / 1000L;
    }

    private PanelSession createSession(String email) {
        long expiresAtMillis = System.currentTimeMillis() + sessionTimeoutMillis;
        // The session token and the CSRF token come from two separate random draws.
        PanelSession session = new PanelSession(randomToken(), email, randomToken(), expiresAtMillis);
        sessionsByToken.put(session.token(), session);
        return session;
    }

    private void cleanupExpiredSessions() {
        long now = System.currentTimeMillis();
        // Because the comparison is strict, a session whose expiry equals now survives until the
        // next cleanup.
        sessionsByToken.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() < now);
    }

    private String accountKey(String email) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(email.getBytes(StandardCharsets.UTF_8));
    }

    private String normalizeEmail(String email) {
        if (email == null) {
            return null;
        }
        String normalizedEmail = email.trim().toLowerCase();
        return normalizedEmail.isBlank() ? null : normalizedEmail;
    }

    private String randomToken() {
        // 32 random bytes encode to 43 URL-safe characters once padding is removed.
        byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private byte[] hashPassword(char[] password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, HASH_ITERATIONS, HASH_BITS);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return secretKeyFactory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Any provider or key-spec failure is rethrown as an unchecked exception, so callers
            // do not have to declare it.
            throw new IllegalStateException("Failed to hash panel password.", e);
        }
    }

    public enum AccountUpsertResult {
        CREATED,
        UPDATED
    }

    /**
     * Stores the salt and hash as Base64 text, in the same form as the config.
     */
    private record PanelAccount(String email, String saltBase64, String passwordHashBase64) {
    }

    /**
     * expiresAtMillis is an epoch-millisecond time compared against System.currentTimeMillis().
     */
    public record PanelSession(String token, String email, String csrfToken, long expiresAtMillis) {
    }
}
