package com.jalrezo.sqliteconnectmc;

/**
 * Controls which plugin surfaces are enabled by config.
 *
 * config.yml uses {@code access.mode} to decide whether staff can use the
 * console/player commands, the web panel, or both interfaces at the same time.
 */
public enum AccessMode {
    CONSOLE_PLAYER,
    WEB_PANEL,
    BOTH;

    public boolean allowsConsoleCommands() {
        return this == CONSOLE_PLAYER || this == BOTH;
    }

    public boolean enablesWebPanel() {
        return this == WEB_PANEL || this == BOTH;
    }

    /**
     * Missing, blank or unrecognised values all fall back to CONSOLE_PLAYER, so a typo in
     * access.mode never turns the web panel on.
     */
    public static AccessMode fromConfig(String value) {
        if (value == null || value.isBlank()) {
            return CONSOLE_PLAYER;
        }

        // Normalize human-friendly values so server owners can type either
        // "console-player" or "CONSOLE_PLAYER" in config.yml.
        String normalizedValue = value.trim()
                .toUpperCase()
                .replace('-', '_')
                .replace(' ', '_');
        // After normalising, "web panel", "web-panel" and "WEB_PANEL" all match, and the single
        // words act as shorthands.
        return switch (normalizedValue) {
            case "CONSOLE", "PLAYER", "CONSOLE_PLAYER" -> CONSOLE_PLAYER;
            case "WEB", "PANEL", "WEB_PANEL" -> WEB_PANEL;
            case "BOTH" -> BOTH;
            default -> CONSOLE_PLAYER;
        };
    }
}
