/*
 * Runs the command-line importer: the first argument picks a command, and flags may appear
 * anywhere after it. test-connection loads the configuration and checks the Teamcenter-side
 * service. validate and dry-run build a source adapter from a file or from Teamcenter, then run
 * ImportEngine with a DryRunGateway. The result of run() becomes the process exit status.
 */
package com.ixdemex.capital.tcimport.cli;

import com.ixdemex.capital.tcimport.capital.DryRunGateway;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.engine.ImportEngine;
import com.ixdemex.capital.tcimport.model.ImportReport;
import com.ixdemex.capital.tcimport.source.FileSourceAdapter;
import com.ixdemex.capital.tcimport.source.SourceAdapter;
import com.ixdemex.capital.tcimport.source.TeamcenterRestAdapter;

import java.nio.file.Paths;

/**
 * Standalone command-line entry point.
 *
 * Exit codes: 0 = validated clean, 1 = completed with errors,
 * 2 = could not run (bad usage or configuration).
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) {
        try {
            // Any exception thrown by run(), such as a config load failure or a failed connection
            // test, is caught below and exits with 2.
            System.exit(run(args));
        } catch (Exception e) {
            // If the exception has no message, this prints "ERROR: null".
            System.err.println("ERROR: " + e.getMessage());
            System.exit(2);
        }
    }

    private static int run(String[] args) throws Exception {
        if (args.length == 0) {
            usage();
            return 2;
        }
        String command = args[0];
        String file = argValue(args, "--file");
        String configPath = argValue(args, "--config");
        // --from-tc is tested before --file below, so when both are given the live Teamcenter
        // source wins.
        boolean fromTc = hasFlag(args, "--from-tc");

        switch (command) {
            case "test-connection": {
                // Only this branch and --from-tc read the config file; a file-based validate never
                // needs one.
                ImportConfig config = loadConfig(configPath);
                TeamcenterRestAdapter tc = new TeamcenterRestAdapter(config);
                System.out.println("Testing " + tc.describe() + " ...");
                tc.testConnection();
                System.out.println("OK — Teamcenter-side service is reachable.");
                return 0;
            }
            case "validate":
            case "dry-run": {
                SourceAdapter source;
                if (fromTc) {
                    source = new TeamcenterRestAdapter(loadConfig(configPath));
                } else if (file != null) {
                    source = new FileSourceAdapter(Paths.get(file));
                } else {
                    System.err.println("Need --file <bundle.json> or --from-tc");
                    return 2;
                }
                // validate and dry-run share this one path, both with dryRun true and a
                // DryRunGateway, so they behave the same here.
                ImportEngine engine = new ImportEngine(source, new DryRunGateway(), true);
                ImportReport report = engine.run();
                System.out.println(report.summary());
                // Warnings alone, such as for a valid but empty bundle, still exit 0.
                return report.hasErrors() ? 1 : 0;
            }
            default:
                usage();
                return 2;
        }
    }

    private static ImportConfig loadConfig(String configPath) throws Exception {
        // The default is a relative path, so it is resolved against the working directory.
        return ImportConfig.load(Paths.get(configPath != null
                ? configPath : "config/tc-connection.properties"));
    }

    private static String argValue(String[] args, String flag) {
        // The loop stops before the last element, so a trailing flag has no value:
        // ["validate","--file"] yields null. The next token is taken verbatim, even if it is
        // another flag, and the first occurrence wins.
        for (int i = 0; i < args.length - 1; i++) {
            if (flag.equals(args[i])) {
                return args[i + 1];
            }
        }
        return null;
    }

    private static boolean hasFlag(String[] args, String flag) {
        // Matches the exact token at any position, including a value slot: "--file --from-tc" also
        // sets fromTc.
        for (String a : args) {
            if (flag.equals(a)) {
                return true;
            }
        }
        return false;
    }

    private static void usage() {
        System.err.println("Capital <- Teamcenter import (standalone mode)");
        System.err.println("  test-connection [--config < file>]        ping the TC-side service");
        System.err.println("  validate  --file <bundle.json>           validate a bundle, write nothing");
        System.err.println("  dry-run   --file <bundle.json>           validate + show what would be imported");
        System.err.println("  dry-run   --from-tc [--config < file>]    same, fetching live from Teamcenter");
        System.err.println("Default config file: config/tc-connection.properties");
    }
}
