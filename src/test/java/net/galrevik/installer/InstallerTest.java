/*
 * Starts the Installer and StatusTest main classes as child JVMs and checks what they print. The
 * key test points license.url at an in-process HTTP server that answers 403 to every request,
 * types a key on standard input, and expects the refusal message, no core.jar or config.json in
 * the working directory, and exactly the queries it sent. The status test reads two timestamped
 * lines, checks their timing and the version after each, and expects the process to still be
 * running.
 */
package net.galrevik.installer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer's programs each in a JVM of its own, as a user starts them, so that Setup's
 * Scanner reads the standard input given here.
 */
class InstallerTest {
    @TempDir
    Path dir;

    /**
     * Uses the running JVM's java binary and class path so the child sees the same compiled
     * classes; the temp dir is the working directory, so relative paths such as core.jar resolve
     * there, and stderr is merged into the output being checked.
     */
    private Process java(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    @Test
    void refusedOrEmptyKeyWritesNothing() throws Exception {
        // The handler runs on the server's threads while the test thread reads the list
        // afterwards.
        List<String> queries = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, read back through getAddress for the
        // license.url property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            // Length -1 sends no body; any status but 200 makes License report the key invalid.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        try {
            // "ABC 123" checks URL encoding (it must arrive as ABC+123); the empty key must still
            // send an empty license parameter.
            for (String key : List.of("ABC 123", "")) {
                Process installer = java("-Dlicense.url=http://127.0.0.1:" + server.getAddress().getPort(),
                        "net.galrevik.installer.Installer", "core.jar");
                try (OutputStream in = installer.getOutputStream()) {
                    in.write((key + "\n").getBytes(UTF_8));
                }
                // Blocks until the child closes its output, which happens when it exits.
                String output = new String(installer.getInputStream().readAllBytes(), UTF_8);
                assertTrue(output.contains("Installer > Wie ist deine Linzenz?"), output);
                assertTrue(output.contains("Installer > Deine Lizenz ist nicht gültig!"), output);
                assertFalse(Files.exists(dir.resolve("core.jar")));
                assertFalse(Files.exists(dir.resolve("config.json")));
            }
            assertEquals(List.of("license=ABC+123", "license="), queries);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void statusTestKeepsPrintingTimeAndVersion() throws Exception {
        long start = System.currentTimeMillis();
        Process status = java("net.galrevik.installer.StatusTest");
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(status.getInputStream(), UTF_8));
            long previous = start;
            for (int i = 0; i < 2; i++) {
                String[] line = lines.readLine().split("> ");
                long millis = Long.parseLong(line[0]);
                // The first line may be stamped at start, the second at least 1400 ms after the
                // first, and neither later than now.
                assertTrue(millis >= previous + (i == 0 ? 0 : 1400) && millis <= System.currentTimeMillis());
                // Compares against the double's text, so VERSION "1.0" must print as 1.0.
                assertEquals(String.valueOf(Installer.getVersionNumber()), line[1]);
                previous = millis;
            }
            assertTrue(status.isAlive());
        } finally {
            // The program keeps printing and would not exit on its own.
            status.destroy();
        }
    }
}
