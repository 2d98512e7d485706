/*
 * Base for tests that need a running server. Before each test, start builds a TestServer in a
 * fresh JUnit temporary folder, and stop closes it afterwards, so no data carries from one test to
 * the next.
 */
package org.talmero.discordbansn;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test gets a fresh server with the plugin and its own database.
 */
abstract class ServerTest {
    @TempDir
    Path folder;
    TestServer s;

    @BeforeEach
    void start() throws Exception {
        s = new TestServer(folder);
    }

    @AfterEach
    void stop() {
        s.close();
    }

    /**
     * Passes if any printed line contains the text, so a colour code or prefix around it does not
     * matter.
     */
    static void assertSent(List<String> output, String line) {
        assertTrue(output.stream().anyMatch(l -> l.contains(line)), () -> "no \"" + line + "\" in " + output);
    }
}
