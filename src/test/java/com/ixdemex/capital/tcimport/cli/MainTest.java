/*
 * Runs the command-line entry point in a child JVM on the test's own class path, with stderr
 * merged into stdout, and checks exit codes and printed text for validate, dry-run and
 * test-connection on bundle files and against the local service that TcFixture starts. The exit
 * codes expected here are 0 on success, 1 for a bundle that fails validation or cannot be fetched,
 * and 2 for a missing source or an unreachable service.
 */
package com.ixdemex.capital.tcimport.cli;

import com.ixdemex.capital.tcimport.TcFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command line as a user runs it: a separate process, its output and exit code. */
class MainTest {

    @TempDir
    Path dir;

    private record Run(int exit, String out) {}

    private Run cli(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 4];
        // Uses the running JVM's own java binary and class path so the child sees the same classes
        // as the test.
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = Main.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    @Test
    void validateAndDryRunAFile() throws Exception {
        Run ok = cli("validate", "--file", TcFixture.EXAMPLE.toString());
        assertEquals(0, ok.exit(), ok.out());
        // The column spacing of the counter table is part of the expected text.
        assertTrue(ok.out().contains("components created                       4"), ok.out());
        assertTrue(ok.out().contains("0 error(s), 0 warning(s)"), ok.out());

        Path broken = dir.resolve("broken.json");
        // Replaces the function id of one allocation with FN-999, which no function in the example
        // defines, so the dry run must fail validation.
        Files.writeString(broken, Files.readString(TcFixture.EXAMPLE).replace("\"FN-103\", \"componentId\"",
                "\"FN-999\", \"componentId\""));
        Run bad = cli("dry-run", "--file", broken.toString());
        assertEquals(1, bad.exit(), bad.out());
        assertTrue(bad.out().contains("Allocation references unknown function 'FN-999'."), bad.out());
    }

    @Test
    void missingFileAndMissingSource() throws Exception {
        Run missing = cli("dry-run", "--file", dir.resolve("nope.json").toString());
        assertEquals(1, missing.exit());
        assertTrue(missing.out().contains("Fetch failed: Bundle file not found"), missing.out());

        Run none = cli("validate");
        // Neither --file nor --from-tc is given, so the command exits with 2 and a usage hint.
        assertEquals(2, none.exit());
        assertTrue(none.out().contains("Need --file <bundle.json> or --from-tc"), none.out());
    }

    @Test
    void testConnectionAndDryRunFromTc() throws Exception {
        // try-with-resources stops the service and clears the tcimport.config property at the end.
        try (TcFixture tc = TcFixture.start(dir).seed(null, TcFixture.EXAMPLE)) {
            String config = tc.config.toString();
            Run ok = cli("test-connection", "--config", config);
            assertEquals(0, ok.exit(), ok.out());
            assertTrue(ok.out().contains("OK"), ok.out());

            Run live = cli("dry-run", "--from-tc", "--config", config);
            assertEquals(0, live.exit(), live.out());
            assertTrue(live.out().contains("requirement links updated                3"), live.out());

            // The service stops but its config file remains, so the next call reaches no server
            // and fails with the "No answer from" wrapping done by the REST adapter.
            tc.stop();
            Run down = cli("test-connection", "--config", config);
            assertEquals(2, down.exit());
            assertTrue(down.out().contains("ERROR: No answer from http://localhost:"), down.out());
        }
    }
}
