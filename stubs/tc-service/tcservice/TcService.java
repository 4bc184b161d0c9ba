/*
 * Stand-in for tc-service, the Teamcenter-side REST service, which can't be had here: a small
 * working replacement that stores and serves bundles as JSON files in a data folder, one file
 * per project (bundle.json when a request names none).
 */
package tcservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * {@code GET /health}, {@code GET /export/bundle?project=P} and {@code POST /import/bundle?project=P}.
 * With a token, or a user and password, every request must carry the matching Authorization header.
 *
 * <p>Usage: {@code TcService <port> <dataDir> [--token T | --user U --password P]}
 */
public final class TcService {

    private final Path dataDir;
    private final String expectedAuth; // null: no credentials required

    private TcService(Path dataDir, String expectedAuth) {
        this.dataDir = dataDir;
        this.expectedAuth = expectedAuth;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: TcService <port> <dataDir> [--token T | --user U --password P]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]),
                option(args, "--token"), option(args, "--user"), option(args, "--password"));
        System.out.println("tc-service stand-in on http://localhost:" + server.getAddress().getPort()
                + ", data in " + Paths.get(args[1]).toAbsolutePath());
    }

    /** Starts the service on localhost ({@code port} 0 picks a free one); the data folder is created. */
    public static HttpServer start(int port, Path dataDir, String token, String user, String password)
            throws IOException {
        Files.createDirectories(dataDir);
        String auth = token != null ? "Bearer " + token
                : user != null ? "Basic " + Base64.getEncoder().encodeToString(
                        (user + ":" + (password != null ? password : "")).getBytes(StandardCharsets.UTF_8))
                : null;
        TcService service = new TcService(dataDir, auth);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        String body;
        if (expectedAuth != null && !expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "Unauthorized";
        } else if ("GET".equals(method) && "/health".equals(path)) {
            status = 200;
            body = "OK";
        } else if ("GET".equals(method) && "/export/bundle".equals(path)) {
            String project = project(exchange);
            Path file = bundleFile(project);
            if (Files.isRegularFile(file)) {
                status = 200;
                body = Files.readString(file);
            } else {
                status = 404;
                body = "No bundle for project '" + (project != null ? project : "(default)") + "'";
            }
        } else if ("POST".equals(method) && "/import/bundle".equals(path)) {
            byte[] content = exchange.getRequestBody().readAllBytes();
            Files.write(bundleFile(project(exchange)), content);
            status = 200;
            body = "Stored " + content.length + " bytes";
        } else {
            status = 404;
            body = "No such endpoint: " + method + " " + path;
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 && path.endsWith("/bundle") && "GET".equals(method)
                        ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One JSON file per project; project names are made safe as file names. */
    private Path bundleFile(String project) {
        return dataDir.resolve(project == null ? "bundle.json"
                : project.replaceAll("[^A-Za-z0-9._ -]", "_") + ".json");
    }

    private static String project(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith("project=")) {
                String value = URLDecoder.decode(pair.substring("project=".length()), StandardCharsets.UTF_8);
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private static String option(String[] args, String flag) {
        for (int i = 2; i < args.length - 1; i++) {
            if (flag.equals(args[i])) {
                return args[i + 1];
            }
        }
        return null;
    }
}
