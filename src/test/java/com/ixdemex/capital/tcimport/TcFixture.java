package com.ixdemex.capital.tcimport;

import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.sun.net.httpserver.HttpServer;
import tcservice.TcService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The tc-service replacement on a free port with its own data folder, and a config file pointing
 * at it that the plugin finds through -Dtcimport.config.
 */
public final class TcFixture implements AutoCloseable {

    public static final Path EXAMPLE = Paths.get("examples/bundle.json");
    public static final Path DESIGNS = Paths.get("stubs/capital/designs");

    public final Path data;
    public final Path config;
    public final Path outbox;
    private final HttpServer server;

    private TcFixture(Path dir, HttpServer server, String... configLines) throws IOException {
        this.server = server;
        this.data = dir.resolve("tc-data");
        this.outbox = dir.resolve("outbox");
        this.config = dir.resolve("tc-connection.properties");
        Files.write(config, ("tc.baseUrl=http://localhost:" + server.getAddress().getPort() + "\n"
                + "publish.outboxDir=" + outbox.toString().replace("\\", "/") + "\n"
                + String.join("\n", configLines) + "\n").getBytes());
        System.setProperty("tcimport.config", config.toString());
    }

    /** A service that asks for no credentials. */
    public static TcFixture start(Path dir, String... configLines) throws IOException {
        return startSecured(dir, null, null, null, configLines);
    }

    /** A service that asks for a token, or for a user and password. */
    public static TcFixture startSecured(Path dir, String token, String user, String password,
                                  String... configLines) throws IOException {
        HttpServer server = TcService.start(0, dir.resolve("tc-data"), token, user, password);
        return new TcFixture(dir, server, configLines);
    }

    /** Stores a bundle file as the bundle of a project (null: the default bundle). */
    public TcFixture seed(String project, Path bundle) throws IOException {
        Files.copy(bundle, data.resolve(project == null ? "bundle.json" : project + ".json"),
                StandardCopyOption.REPLACE_EXISTING);
        return this;
    }

    public ImportConfig importConfig() throws IOException {
        return ImportConfig.load(config);
    }

    /** Stops the service, so that it no longer answers; the config stays. */
    public void stop() {
        server.stop(0);
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("tcimport.config");
    }
}
