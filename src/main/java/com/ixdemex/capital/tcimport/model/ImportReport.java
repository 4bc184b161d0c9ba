/*
 * Accumulates import messages in arrival order, named counters and a dry-run flag, and summary()
 * renders them as a text block. hasErrors() scans the messages for any ERROR entry so a caller can
 * check for failure.
 */
package com.ixdemex.capital.tcimport.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the messages (info, warnings, errors) and counters produced
 * during an import.
 */
public class ImportReport {

    public enum Severity { INFO, WARNING, ERROR }

    public static class Message {
        public final Severity severity;
        public final String text;
        public Message(Severity severity, String text) {
            this.severity = severity;
            this.text = text;
        }
        @Override public String toString() { return "[" + severity + "] " + text; }
    }

    private final List<Message> messages = new ArrayList<>();
    /**
     * Insertion-ordered, so summary() lists counters in the order they were first counted.
     */
    private final Map<String, Integer> counters = new LinkedHashMap<>();
    private boolean dryRun;

    public void info(String text) { messages.add(new Message(Severity.INFO, text)); }
    public void warning(String text) { messages.add(new Message(Severity.WARNING, text)); }
    public void error(String text) { messages.add(new Message(Severity.ERROR, text)); }

    /**
     * The first call for a key stores 1 and each later call adds 1, so three calls give 3.
     */
    public void count(String key) { counters.merge(key, 1, Integer::sum); }

    public void setDryRun(boolean dryRun) { this.dryRun = dryRun; }
    public boolean isDryRun() { return dryRun; }

    public boolean hasErrors() {
        for (Message m : messages) if (m.severity == Severity.ERROR) return true;
        return false;
    }

    /**
     * Both getters return the live collections, so changes made by a caller alter the report.
     */
    public List<Message> getMessages() { return messages; }
    public Map<String, Integer> getCounters() { return counters; }

    /**
     * The header depends on the dry-run flag, each counter key is left-aligned in 40 characters,
     * and the totals line follows. Then each warning and error is listed in arrival order, while
     * INFO messages are left out. For example, counter components=2 and one warning give a counter
     * line, "0 error(s), 1 warning(s)" and "[WARNING] text".
     */
    public String summary() {
        StringBuilder sb = new StringBuilder();
        sb.append(dryRun ? "=== DRY RUN (no changes written) ===\n" : "=== IMPORT RESULT ===\n");
        for (Map.Entry<String, Integer> e : counters.entrySet()) {
            sb.append(String.format("  %-40s %d%n", e.getKey(), e.getValue()));
        }
        int warnings = 0, errors = 0;
        for (Message m : messages) {
            if (m.severity == Severity.WARNING) warnings++;
            if (m.severity == Severity.ERROR) errors++;
        }
        sb.append("  ").append(errors).append(" error(s), ").append(warnings).append(" warning(s)\n");
        for (Message m : messages) {
            if (m.severity != Severity.INFO) sb.append("  ").append(m).append('\n');
        }
        return sb.toString();
    }
}
