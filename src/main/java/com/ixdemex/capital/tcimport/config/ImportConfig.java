package com.ixdemex.capital.tcimport.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

/**
 * Configuration loader. Reads a properties file, and lets environment
 * variables override any key.
 *
 * <p>Environment variable naming: key {@code tc.baseUrl} maps to
 * {@code TCIMPORT_TC_BASEURL}; key {@code tc.auth.token} maps to
 * {@code TCIMPORT_TC_AUTH_TOKEN}. Every dot becomes an underscore, uppercased,
 * with the {@code TCIMPORT_} prefix.
 *
 * <p>Relative paths resolved through {@link #resolvePath(String)} (such as the
 * publish outbox) are resolved against the directory containing the config
 * file, not the working directory.
 */
public class ImportConfig {

    private final Properties props;
    private final Path baseDir; // directory the config file lives in

    private ImportConfig(Properties props, Path baseDir) {
        this.props = props;
        this.baseDir = baseDir;
    }

    public static ImportConfig load(Path configFile) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(configFile)) {
            props.load(in);
        }
        // toAbsolutePath first, so a bare name like "tc.properties" still gets a parent (the
        // working directory) instead of null.
        Path dir = configFile.toAbsolutePath().getParent();
        return new ImportConfig(props, dir);
    }

    /** Builds a config from in-memory properties, with no base directory. */
    public static ImportConfig fromProperties(Properties props) {
        // With no base directory, resolvePath returns relative paths unchanged, so they resolve
        // against the working directory.
        return new ImportConfig(props, null);
    }

    /** Resolve a path from the config file; honors absolute paths as-is. */
    public Path resolvePath(String value) {
        Path p = Paths.get(value);
        // Example: config at /opt/app/tc.properties with outboxDir "tc-outbox" gives
        // /opt/app/tc-outbox; "/var/out" is kept as-is.
        if (p.isAbsolute() || baseDir == null) {
            return p;
        }
        return baseDir.resolve(p);
    }

    private static String envKey(String key) {
        // Locale.ROOT keeps the uppercasing independent of the default locale. Example:
        // import.updateExisting becomes TCIMPORT_IMPORT_UPDATEEXISTING.
        return "TCIMPORT_" + key.toUpperCase(Locale.ROOT).replace('.', '_');
    }

    private String get(String key, String dflt) {
        String env = System.getenv(envKey(key));
        // An empty environment variable is ignored, so the environment cannot override a key to
        // empty; the file value or default applies.
        if (env != null && !env.isEmpty()) {
            return env;
        }
        return props.getProperty(key, dflt);
    }

    private String require(String key) {
        String v = get(key, null);
        // A blank value counts as missing. Only require() trims; values from get() are returned
        // untrimmed.
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalStateException(
                    "Missing required config key '" + key + "' (or env var " + envKey(key) + ")");
        }
        return v.trim();
    }

    // --- Teamcenter ----------------------------------------------------

    public String tcBaseUrl() { return require("tc.baseUrl"); }
    public String tcAuthMode() { return get("tc.auth.mode", "none"); }
    public String tcAuthToken() { return get("tc.auth.token", ""); }
    public String tcAuthUser() { return get("tc.auth.user", ""); }
    public String tcAuthPassword() { return get("tc.auth.password", ""); }
    public String tcHealthPath() { return get("tc.path.health", "/health"); }
    public String tcBundlePath() { return get("tc.path.bundle", "/export/bundle"); }
    public String tcProject() { return get("tc.project", ""); }
    /**
     * A non-numeric value throws NumberFormatException on every call.
     */
    public int tcTimeoutMs() { return Integer.parseInt(get("tc.timeoutMs", "30000")); }

    // --- Capital -> Teamcenter publish ---------------------------------

    public Path publishOutboxDir() { return resolvePath(get("publish.outboxDir", "tc-outbox")); }
    /**
     * parseBoolean treats anything but "true", in any case, as false, so a misspelled value
     * disables posting.
     */
    public boolean publishPostEnabled() { return Boolean.parseBoolean(get("publish.postEnabled", "false")); }
    public String publishPostPath() { return get("publish.postPath", "/import/bundle"); }

    // --- Import source / behavior --------------------------------------

    public String sourceMode() { return get("tc.source", "rest"); }
    public String sourceBundleFile() { return get("tc.bundleFile", "bundle.json"); }
    public boolean updateExisting() { return Boolean.parseBoolean(get("import.updateExisting", "true")); }
    public String externalIdProperty() { return get("import.externalIdProperty", "TC_ID"); }
}
