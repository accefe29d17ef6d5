package com.jalrezo.sqliteconnectmc;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gives each test its own server folder with the plug-in's harness, and disables the plug-in after.
 */
abstract class PluginTest {
    @TempDir
    Path serverFolder;
    PluginHarness server;

    @BeforeEach
    void createServer() throws Exception {
        server = new PluginHarness(serverFolder);
    }

    @AfterEach
    void stopServer() {
        server.close();
    }
}
