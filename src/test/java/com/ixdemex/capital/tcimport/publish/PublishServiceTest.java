/*
 * Calls the publish service directly with the example bundle and checks the outbox files, the
 * report counters and, when posting is on, what the fixture stores. A refused post surfaces as an
 * IOException, and the outbox file written before the post is still there.
 */
package com.ixdemex.capital.tcimport.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdemex.capital.tcimport.TcFixture;
import com.ixdemex.capital.tcimport.model.ImportBundle;
import com.ixdemex.capital.tcimport.model.ImportReport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PublishServiceTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path dir;

    /**
     * generatedAt is cleared so the test can see that publishing fills it in again.
     */
    private static ImportBundle bundle() throws IOException {
        ImportBundle b = JSON.readValue(TcFixture.EXAMPLE.toFile(), ImportBundle.class);
        b.meta.generatedAt = null;
        return b;
    }

    @Test
    void writesANewOutboxFileEachTime() throws Exception {
        try (TcFixture tc = TcFixture.start(dir)) {
            PublishService service = new PublishService(tc.importConfig());
            ImportReport report = new ImportReport();
            // Publishing the same bundle under the same name twice must still yield two distinct
            // files.
            Path first = service.publish(bundle(), "Demo Vehicle/Platform", report);
            Path second = service.publish(bundle(), "Demo Vehicle/Platform", report);

            assertNotEquals(first, second);
            assertEquals(tc.outbox, first.getParent());
            // The slash and the space in "Demo Vehicle/Platform" become underscores, and a dash
            // separates the name from the rest of the file name.
            assertTrue(first.getFileName().toString().startsWith("Demo_Vehicle_Platform-"), first.toString());
            ImportBundle written = JSON.readValue(first.toFile(), ImportBundle.class);
            assertNotNull(written.meta.generatedAt);
            assertEquals(4, written.components.size());
            // One report counts both publishes. With posting off there is no post counter, and
            // nothing appears in the fixture's data directory.
            assertEquals(2, report.getCounters().get("outbox files written"));
            assertFalse(report.getCounters().containsKey("posted to Teamcenter"));
            assertFalse(Files.exists(tc.data.resolve("Demo Vehicle.json")));
        }
    }

    @Test
    void postsToTeamcenterWhenEnabled() throws Exception {
        try (TcFixture tc = TcFixture.start(dir, "publish.postEnabled=true")) {
            ImportReport report = new ImportReport();
            new PublishService(tc.importConfig()).publish(bundle(), "Demo", report);
            assertEquals(1, report.getCounters().get("posted to Teamcenter"));
            // The stored file is named after the bundle's own project, Demo Vehicle, not the
            // publish name "Demo".
            ImportBundle stored = JSON.readValue(tc.data.resolve("Demo Vehicle.json").toFile(), ImportBundle.class);
            assertEquals(2, stored.connections.size());
        }
    }

    @Test
    void aRefusedPostThrowsAndKeepsTheOutboxFile() throws Exception {
        // The fixture demands a token that the config does not send, so the post is refused with
        // 401.
        try (TcFixture tc = TcFixture.startSecured(dir, "s3cret", null, null, "publish.postEnabled=true")) {
            IOException e = assertThrows(IOException.class,
                    () -> new PublishService(tc.importConfig()).publish(bundle(), "Demo", new ImportReport()));
            assertTrue(e.getMessage().startsWith("HTTP 401"), e.getMessage());
            try (var files = Files.list(tc.outbox)) {
                // The outbox file is still present after the refused post.
                assertEquals(1, files.count());
            }
        }
    }
}
