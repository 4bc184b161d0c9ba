package com.ixdemex.capital.tcimport.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.model.ImportBundle;
import com.ixdemex.capital.tcimport.model.ImportReport;
import com.ixdemex.capital.tcimport.source.TeamcenterRestAdapter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Delivers a bundle extracted from Capital to Teamcenter: always as a JSON file in the outbox
 * ({@code publish.outboxDir}), and, when {@code publish.postEnabled} is true, also as a POST to
 * {@code tc.baseUrl + publish.postPath}.
 */
public class PublishService {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);

    private final ImportConfig config;

    public PublishService(ImportConfig config) {
        this.config = config;
    }

    /**
     * Writes the outbox file, then posts when enabled. A failed post throws; the outbox file
     * stays written.
     *
     * @return the outbox file
     */
    public Path publish(ImportBundle bundle, String designName, ImportReport report) throws IOException {
        Instant now = Instant.now();
        if (bundle.meta.generatedAt == null) {
            bundle.meta.generatedAt = now.toString();
        }
        String json = JSON.writerWithDefaultPrettyPrinter().writeValueAsString(bundle);

        Path dir = config.publishOutboxDir();
        Files.createDirectories(dir);
        String base = designName.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + STAMP.format(now);
        Path file = dir.resolve(base + ".json");
        for (int n = 2; Files.exists(file); n++) {
            file = dir.resolve(base + "-" + n + ".json");
        }
        Files.writeString(file, json);
        report.info("Outbox file written: " + file.toAbsolutePath());
        report.count("outbox files written");

        if (config.publishPostEnabled()) {
            new TeamcenterRestAdapter(config).post(config.publishPostPath(), bundle.meta.project, json);
            report.count("posted to Teamcenter");
        }
        return file;
    }
}
