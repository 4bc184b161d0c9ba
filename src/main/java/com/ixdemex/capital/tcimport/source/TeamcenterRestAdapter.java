/*
 * Connects to the Teamcenter-side REST service over HTTP: fetchBundle GETs the bundle path and
 * parses the answer as an ImportBundle, testConnection GETs the health path, and post sends a JSON
 * body. All three go through send, which builds the URL with an optional encoded project query,
 * applies the configured timeout and auth header, and turns transport failures and non-2xx
 * statuses into IOExceptions whose message names the URL. The project comes from the constructor
 * or, when that is null, from tc.project.
 */
package com.ixdemex.capital.tcimport.source;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.model.ImportBundle;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * Talks to the Teamcenter-side REST service (tc-service) with the {@code tc.*} keys of
 * {@link ImportConfig}: base URL, paths, timeout and credentials ({@code tc.auth.mode} none,
 * token or basic).
 */
public class TeamcenterRestAdapter implements SourceAdapter {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final ImportConfig config;
    /**
     * May be null; project() then consults the config on each call.
     */
    private final String project;

    public TeamcenterRestAdapter(ImportConfig config) {
        this(config, null);
    }

    /** {@code project} overrides tc.project; null falls back to it. */
    public TeamcenterRestAdapter(ImportConfig config, String project) {
        this.config = config;
        this.project = project;
    }

    @Override
    public String describe() {
        String p = project();
        return config.tcBaseUrl() + (p != null ? " (project " + p + ")" : "");
    }

    /** Pings the health path; throws when there is no 2xx answer. */
    public void testConnection() throws IOException {
        send("GET", config.tcHealthPath(), null, null);
    }

    @Override
    public ImportBundle fetchBundle() throws SourceException {
        String body;
        try {
            // Transport and HTTP-status failures from send already name the URL, so the message is
            // passed on unchanged.
            body = send("GET", config.tcBundlePath(), project(), null);
        } catch (IOException e) {
            throw new SourceException(e.getMessage(), e);
        }
        try {
            return JSON.readValue(body, ImportBundle.class);
        } catch (JsonProcessingException e) {
            throw new SourceException("Teamcenter answered with malformed JSON: " + e.getOriginalMessage(), e);
        }
    }

    /** POSTs a JSON body to {@code path}, with {@code project} as a query parameter when not null. */
    public String post(String path, String project, String json) throws IOException {
        // Uses the project argument as given, not project(), so a null here sends no query
        // parameter even when tc.project is set.
        return send("POST", path, project, json);
    }

    /** The constructor's project, else tc.project unless blank or "auto" (which only the plugin resolves). */
    private String project() {
        if (project != null) {
            return project;
        }
        String configured = config.tcProject();
        // Example: tc.project set to "AUTO" or "  " yields null, so no project query parameter is
        // sent.
        return configured.isBlank() || "auto".equalsIgnoreCase(configured) ? null : configured;
    }

    private String send(String method, String path, String project, String body) throws IOException {
        String url = config.tcBaseUrl() + path
                + (project != null ? "?project=" + URLEncoder.encode(project, StandardCharsets.UTF_8) : "");
        Duration timeout = Duration.ofMillis(config.tcTimeoutMs());
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout)
                .method(method, body != null
                        ? HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)
                        : HttpRequest.BodyPublishers.noBody());
        // Only requests with a body declare a JSON content type; GETs send none.
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        // Any other mode, including none, adds no Authorization header.
        String mode = config.tcAuthMode();
        if ("token".equalsIgnoreCase(mode)) {
            request.header("Authorization", "Bearer " + config.tcAuthToken());
        } else if ("basic".equalsIgnoreCase(mode)) {
            // Example: user "u" and password "p" give the pair "u:p", sent as "Basic dTpw".
            String pair = config.tcAuthUser() + ":" + config.tcAuthPassword();
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        // A client is built per call; the same timeout bounds connecting here and, through the
        // request, waiting for the response.
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(timeout).build();
        HttpResponse<String> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption after it is
            // wrapped as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling " + url, e);
        } catch (IOException e) {
            throw new IOException("No answer from " + url + ": " + e, e);
        }
        // Anything outside 200..299 fails: 204 passes, while a 404 with body "no such project"
        // throws "HTTP 404 from <url>: no such project".
        if (response.statusCode() / 100 != 2) {
            String text = response.body() == null ? "" : response.body().trim();
            throw new IOException("HTTP " + response.statusCode() + " from " + url
                    + (text.isEmpty() ? "" : ": " + text));
        }
        return response.body();
    }
}
