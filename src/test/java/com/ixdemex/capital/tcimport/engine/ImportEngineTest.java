/*
 * Drives ImportEngine with an in-memory source returning a given bundle and a Recorder gateway
 * that logs each call in order, so the tests can check the write order, the single commit, the
 * rollback after a failing write, and that validation errors stop every write. Each bundle starts
 * as the example file and is changed per test to break ids, references or the schema version.
 * Errors are gathered from the report's ERROR messages and searched by substring.
 */
package com.ixdemex.capital.tcimport.engine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdemex.capital.tcimport.TcFixture;
import com.ixdemex.capital.tcimport.capital.CapitalGateway;
import com.ixdemex.capital.tcimport.capital.UpsertResult;
import com.ixdemex.capital.tcimport.model.AllocationDef;
import com.ixdemex.capital.tcimport.model.ComponentDef;
import com.ixdemex.capital.tcimport.model.ConnectionDef;
import com.ixdemex.capital.tcimport.model.FunctionDef;
import com.ixdemex.capital.tcimport.model.ImportBundle;
import com.ixdemex.capital.tcimport.model.ImportReport;
import com.ixdemex.capital.tcimport.model.MessageDef;
import com.ixdemex.capital.tcimport.model.NetworkDef;
import com.ixdemex.capital.tcimport.model.RequirementLink;
import com.ixdemex.capital.tcimport.model.SignalDef;
import com.ixdemex.capital.tcimport.source.SourceAdapter;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImportEngineTest {

    /** Records the calls; knows the ids in {@code known}; throws on the signal named "boom". */
    private static final class Recorder implements CapitalGateway {
        final List<String> calls = new ArrayList<>();
        /**
         * Entries have the form "TYPE:id", such as "FUNCTION:FN-OUTSIDE"; with none given, exists
         * is always false, so every reference has to resolve inside the bundle.
         */
        final Set<String> known;

        Recorder(String... known) { this.known = Set.of(known); }

        @Override public void begin(String path, ImportReport r) { calls.add("begin"); }
        /**
         * The fixed result per type shows up in the counters: every component is UPDATED, giving
         * "components updated" 4, and every connection SKIPPED, giving "connections skipped" 2.
         */
        @Override public UpsertResult upsertComponent(ComponentDef d) { calls.add("component " + d.id); return UpsertResult.UPDATED; }
        @Override public UpsertResult upsertFunction(FunctionDef d) { calls.add("function " + d.id); return UpsertResult.VERIFIED; }
        @Override public UpsertResult upsertNetwork(NetworkDef d) { calls.add("network " + d.id); return UpsertResult.UPDATED; }
        @Override public UpsertResult upsertSignal(SignalDef d) {
            // Throwing in the middle of a run exercises the rollback path; "design locked"
            // reappears in the engine's error text.
            if ("boom".equals(d.name)) throw new IllegalStateException("design locked");
            calls.add("signal " + d.id);
            return UpsertResult.VERIFIED;
        }
        @Override public UpsertResult upsertMessage(MessageDef d) { calls.add("message " + d.id); return UpsertResult.VERIFIED; }
        /**
         * Allocations are logged by their pair key, such as "FN-101->TC-1001".
         */
        @Override public UpsertResult upsertAllocation(AllocationDef d) { calls.add("allocation " + d.pairKey()); return UpsertResult.VERIFIED; }
        @Override public UpsertResult upsertConnection(ConnectionDef d) { calls.add("connection " + d.id); return UpsertResult.SKIPPED; }
        @Override public UpsertResult upsertRequirementLink(RequirementLink d) { calls.add("link " + d.requirementId); return UpsertResult.UPDATED; }
        @Override public boolean exists(String type, String id) { return known.contains(type + ":" + id); }
        @Override public void commit() { calls.add("commit"); }
        @Override public void rollback() { calls.add("rollback"); }
    }

    private static ImportBundle example() throws Exception {
        return new ObjectMapper().readValue(TcFixture.EXAMPLE.toFile(), ImportBundle.class);
    }

    private static ImportReport run(ImportBundle bundle, Recorder gateway) {
        return new ImportEngine(new SourceAdapter() {
            @Override public String describe() { return "test"; }
            @Override public ImportBundle fetchBundle() { return bundle; }
        }, gateway, false).run();
    }

    private static String errors(ImportReport report) {
        // Only ERROR messages are kept, so warnings never satisfy or spoil the substring checks.
        return report.getMessages().stream().filter(m -> m.severity == ImportReport.Severity.ERROR)
                .map(m -> m.text).collect(Collectors.joining("\n"));
    }

    @Test
    void writesInFixedOrderThenCommitsOnce() throws Exception {
        ImportBundle b = example();
        // The engine is expected to write the repeated pair once and warn "Duplicate allocation
        // FN-101->TC-1001".
        b.allocations.add(b.allocations.get(0)); // a repeated pair collapses to one link
        Recorder g = new Recorder();
        ImportReport report = run(b, g);

        assertFalse(report.hasErrors(), report.summary());
        // The expected order is begin, components, functions, the network, signals, messages,
        // allocations, connections and requirement links, and then exactly one commit.
        assertEquals(List.of("begin", "component TC-1000", "component TC-1001", "component TC-1002",
                "component TC-1003", "function FN-100", "function FN-101", "function FN-102", "function FN-103",
                "network NET-LIN-1", "signal SIG-1", "signal SIG-2", "message MSG-1",
                "allocation FN-101->TC-1001", "allocation FN-102->TC-1003", "allocation FN-103->TC-1002",
                "connection CONN-1", "connection CONN-2", "link REQ-10", "link REQ-11", "link REQ-12", "commit"),
                g.calls);
        assertEquals(4, report.getCounters().get("components updated"));
        // The single network counts as a carrier.
        assertEquals(1, report.getCounters().get("carriers updated"));
        assertEquals(2, report.getCounters().get("connections skipped"));
        assertTrue(report.summary().contains("Duplicate allocation FN-101->TC-1001"), report.summary());
    }

    @Test
    void aFailingWriteRollsBack() throws Exception {
        ImportBundle b = example();
        // The second signal, SIG-2, now throws: the run ends with rollback, never commits and
        // never reaches MSG-1.
        b.signals.get(1).name = "boom";
        Recorder g = new Recorder();
        ImportReport report = run(b, g);

        assertTrue(errors(report).contains("Write failed, rolled back: design locked"));
        assertEquals("rollback", g.calls.get(g.calls.size() - 1));
        assertFalse(g.calls.contains("commit"));
        assertFalse(g.calls.contains("message MSG-1"));
    }

    @Test
    void everyDanglingReferenceIsReportedAndNothingIsWritten() throws Exception {
        ImportBundle b = example();
        // Each change breaks a different reference, and all of them are expected in a single run's
        // errors rather than only the first.
        b.functions.get(1).parentId = "FN-X";
        b.allocations.get(0).componentId = "TC-X";
        b.allocations.add(new AllocationDef());
        b.signals.get(0).networkId = "NET-X";
        b.signals.get(0).sourceFunctionId = "FN-Y";
        b.signals.get(0).targetFunctionIds.add("FN-Z");
        b.messages.get(0).signalIds.add("SIG-X");
        b.connections.get(0).toComponentId = "TC-Y";
        b.connections.get(1).fromComponentId = null;
        b.requirementLinks.get(0).targetType = "PORT";
        b.requirementLinks.get(1).targetId = "TC-Z";
        Recorder g = new Recorder();
        String errors = errors(run(b, g));

        for (String expected : new String[] {
            "Function FN-101 references unknown parent 'FN-X'.",
            "Allocation references unknown component 'TC-X'.",
            "Allocation with missing functionId/componentId",
            "Signal SIG-1 references unknown network 'NET-X'.",
            "Signal SIG-1 references unknown source function 'FN-Y'.",
            "Signal SIG-1 references unknown target function 'FN-Z'.",
            "Message MSG-1 references unknown signal 'SIG-X'.",
            "Connection CONN-1 references unknown component 'TC-Y'.",
            "Connection CONN-2 is missing fromComponentId/toComponentId.",
            "Requirement link REQ-10 has unknown targetType 'PORT'.",
            "Requirement link REQ-11 references unknown COMPONENT 'TC-Z'.",
            "Validation failed — nothing was imported."}) {
            assertTrue(errors.contains(expected), expected + " in\n" + errors);
        }
        // Validation failed after begin, so the gateway sees only begin and rollback and no
        // upsert.
        assertEquals(List.of("begin", "rollback"), g.calls);
    }

    @Test
    void referencesResolveAgainstTheDesign() throws Exception {
        ImportBundle b = example();
        b.functions.get(1).parentId = "FN-OUTSIDE";
        b.allocations.get(0).componentId = "TC-OUTSIDE";
        // References that point outside the bundle pass when the gateway's exists knows them.
        ImportReport report = run(b, new Recorder("FUNCTION:FN-OUTSIDE", "COMPONENT:TC-OUTSIDE"));
        assertFalse(report.hasErrors(), report.summary());
    }

    @Test
    void idProblemsStopValidation() throws Exception {
        ImportBundle dup = example();
        // A duplicate id and a blank id " " are both id errors; the test expects no "references
        // unknown" errors, so reference checks do not run after them.
        dup.components.get(1).id = "TC-1000";
        dup.functions.get(0).id = " ";
        String errors = errors(run(dup, new Recorder()));
        assertTrue(errors.contains("Duplicate id 'TC-1000' in components."), errors);
        // An entry without an id is named by its name, here 'Wiping'.
        assertTrue(errors.contains("functions entry 'Wiping' has no id."), errors);
        assertFalse(errors.contains("references unknown"), errors);
    }

    @Test
    void schemaVersionGuard() throws Exception {
        // A missing version and major version 10 both give errors, while 1.4, differing from 1.0
        // only in the minor part, passes.
        for (String version : new String[] {null, "10.0"}) {
            ImportBundle b = example();
            b.meta.schemaVersion = version;
            ImportReport report = run(b, new Recorder());
            assertTrue(report.hasErrors(), String.valueOf(version));
        }
        ImportBundle minor = example();
        minor.meta.schemaVersion = "1.4";
        assertFalse(run(minor, new Recorder()).hasErrors());
    }

    @Test
    void anEmptyValidBundleOnlyWarns() {
        ImportBundle empty = new ImportBundle();
        // An empty bundle with a valid version only warns, and the gateway gets begin then
        // rollback, with no commit.
        empty.meta.schemaVersion = "1.0";
        Recorder g = new Recorder();
        ImportReport report = run(empty, g);
        assertFalse(report.hasErrors());
        assertTrue(report.summary().contains("Bundle is valid but contains no data."));
        assertEquals(List.of("begin", "rollback"), g.calls);
    }
}
