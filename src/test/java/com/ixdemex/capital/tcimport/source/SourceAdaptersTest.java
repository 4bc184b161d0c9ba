/*
 * Exercises the REST adapter's project selection, authentication modes and error messages against
 * fixture servers. It also checks how the file adapter handles a truncated file and the example
 * bundle. When one test starts a second or third fixture, it gives each its own subdirectory of
 * the temp directory.
 */
package com.ixdemex.capital.tcimport.source;

import com.ixdemex.capital.tcimport.TcFixture;
import com.ixdemex.capital.tcimport.model.ImportBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SourceAdaptersTest {

    @TempDir
    Path dir;

    /**
     * A bundle with only meta is enough to tell the projects apart.
     */
    private Path otherProjectBundle() throws IOException {
        Path other = dir.resolve("other.json");
        Files.writeString(other, "{\"meta\":{\"schemaVersion\":\"1.0\",\"project\":\"Rig A\"}}");
        return other;
    }

    @Test
    void fetchesTheProjectItIsGiven() throws Exception {
        try (TcFixture tc = TcFixture.start(dir, "tc.project=auto").seed(null, TcFixture.EXAMPLE)
                .seed("Rig A", otherProjectBundle())) {
            // "auto" is for the plugin to resolve: on its own it asks for the default bundle.
            assertEquals("Demo Vehicle", new TeamcenterRestAdapter(tc.importConfig()).fetchBundle().meta.project);
            // An explicit project overrides the config and shows up in describe().
            TeamcenterRestAdapter rig = new TeamcenterRestAdapter(tc.importConfig(), "Rig A");
            assertTrue(rig.describe().endsWith("(project Rig A)"), rig.describe());
            assertEquals("Rig A", rig.fetchBundle().meta.project);

            // An unseeded project produces a SourceException that carries both the HTTP status and
            // the server's message.
            SourceAdapter.SourceException missing = assertThrows(SourceAdapter.SourceException.class,
                    () -> new TeamcenterRestAdapter(tc.importConfig(), "Rig B").fetchBundle());
            assertTrue(missing.getMessage().startsWith("HTTP 404"), missing.getMessage());
            assertTrue(missing.getMessage().contains("No bundle for project 'Rig B'"), missing.getMessage());
        }
        // With a named project in the config, the single-argument constructor fetches that
        // project.
        try (TcFixture tc = TcFixture.start(dir.resolve("2"), "tc.project=Rig A").seed("Rig A", otherProjectBundle())) {
            assertEquals("Rig A", new TeamcenterRestAdapter(tc.importConfig()).fetchBundle().meta.project);
        }
    }

    @Test
    void sendsTheConfiguredCredentials() throws Exception {
        // In token mode the configured token matches what the fixture expects, so testConnection
        // returns without throwing.
        try (TcFixture tc = TcFixture.startSecured(dir, "s3cret", null, null, "tc.auth.mode=token", "tc.auth.token=s3cret")) {
            new TeamcenterRestAdapter(tc.importConfig()).testConnection();
        }
        // Basic mode passes when the configured user and password match the fixture's.
        try (TcFixture tc = TcFixture.startSecured(dir.resolve("2"), null, "ann", "pw", "tc.auth.mode=basic",
                "tc.auth.user=ann", "tc.auth.password=pw")) {
            new TeamcenterRestAdapter(tc.importConfig()).testConnection();
        }
        // This fixture demands a token, but the config sets no auth mode, so testConnection fails
        // with HTTP 401.
        try (TcFixture tc = TcFixture.startSecured(dir.resolve("3"), "s3cret", null, null)) {
            IOException refused = assertThrows(IOException.class,
                    () -> new TeamcenterRestAdapter(tc.importConfig()).testConnection());
            assertTrue(refused.getMessage().startsWith("HTTP 401"), refused.getMessage());
        }
    }

    @Test
    void aMalformedAnswerOrFileNamesTheCause() throws Exception {
        Path bad = dir.resolve("bad.json");
        // Truncated JSON, used both as a served bundle and as a file.
        Files.writeString(bad, "{\"components\": [");
        try (TcFixture tc = TcFixture.start(dir).seed(null, bad)) {
            // Over HTTP the message mentions malformed JSON, while the file adapter names the file
            // path instead.
            SourceAdapter.SourceException e = assertThrows(SourceAdapter.SourceException.class,
                    () -> new TeamcenterRestAdapter(tc.importConfig()).fetchBundle());
            assertTrue(e.getMessage().contains("malformed JSON"), e.getMessage());
        }
        SourceAdapter.SourceException e = assertThrows(SourceAdapter.SourceException.class,
                () -> new FileSourceAdapter(bad).fetchBundle());
        assertTrue(e.getMessage().startsWith("Malformed bundle file " + bad), e.getMessage());

        // The example bundle reads back with four components, and the first has no parentId.
        ImportBundle read = new FileSourceAdapter(TcFixture.EXAMPLE).fetchBundle();
        assertEquals(4, read.components.size());
        assertNull(read.components.get(0).parentId);
    }
}
