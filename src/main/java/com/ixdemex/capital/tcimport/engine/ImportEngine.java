/*
 * Runs one import from a source adapter into a CapitalGateway and records every message in a
 * single ImportReport. A gateway session is opened before validation and shared with the write
 * phase. While validating, any reference that is not defined in the bundle is looked up through
 * gateway.exists(). Once begin() has been called, each path ends with exactly one commit or
 * rollback, except a runtime failure in validation, which is rolled back and then rethrown. Fetch
 * failures return before begin(), so they need neither.
 */
package com.ixdemex.capital.tcimport.engine;

import com.ixdemex.capital.tcimport.capital.CapitalGateway;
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

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Teamcenter -> Capital import pipeline.
 *
 * <p>Stages, in order, each a phase over the whole bundle:
 *
 * <ol>
 *   <li>fetch — ask the source adapter for a bundle;</li>
 *   <li>normalize — let the bundle normalize itself;</li>
 *   <li>validate — schema version, missing/duplicate ids, every cross-reference
 *       resolves;</li>
 *   <li>write — only when validation passes, every upsert is issued in
 *       order with a single commit; any runtime failure rolls the
 *       whole import back.</li>
 * </ol>
 */
public class ImportEngine {

    private final SourceAdapter source;
    private final CapitalGateway gateway;
    /**
     * Only copied onto the report; whether anything is really written depends on the gateway
     * passed in.
     */
    private final boolean dryRun;

    public ImportEngine(SourceAdapter source, CapitalGateway gateway, boolean dryRun) {
        this.source = source;
        this.gateway = gateway;
        this.dryRun = dryRun;
    }

    public ImportReport run() {
        ImportReport report = new ImportReport();
        report.setDryRun(dryRun);
        report.info("Source: " + source.describe());

        ImportBundle bundle;
        try {
            // Returning here, before gateway.begin(), means no session exists yet and nothing
            // needs rolling back.
            bundle = source.fetchBundle();
        } catch (SourceAdapter.SourceException e) {
            report.error("Fetch failed: " + e.getMessage());
            return report;
        }
        if (bundle == null) {
            report.error("Source returned no bundle.");
            return report;
        }
        // Both validation and write see the bundle as it is after normalize(), not as it was
        // fetched.
        bundle.normalize();
        // The session is opened before validation, which already queries the gateway through
        // exists(). Every early return after this point, and a runtime failure in validation,
        // rolls it back.
        gateway.begin("Teamcenter import"
                + (bundle.meta.project != null ? " — " + bundle.meta.project : ""), report);

        boolean valid;
        // The exception is rethrown after rollback, so the caller gets it instead of a report.
        try {
            valid = validate(bundle, report);
        } catch (RuntimeException e) {
            gateway.rollback();
            throw e;
        }
        if (!valid) {
            gateway.rollback();
            report.error("Validation failed — nothing was imported.");
            return report;
        }
        // Emptiness is checked only after validation passes. The session is rolled back and only a
        // warning is added, so report.hasErrors() stays false.
        if (bundle.isEmpty()) {
            gateway.rollback();
            report.warning("Bundle is valid but contains no data.");
            return report;
        }
        // write() ends the session itself, with a commit or a rollback.
        write(bundle, report);
        return report;
    }

    // --- validation -------------------------------------------------------

    private boolean validate(ImportBundle b, ImportReport report) {
        // The checks keep going after a failure, so one run reports every reference problem rather
        // than only the first.
        boolean ok = true;

        // Schema version guard: the importer supports one major schema version.
        if (b.meta == null || b.meta.schemaVersion == null) {
            report.error("meta.schemaVersion is missing.");
            return false;
        }
        // Only the text before the first dot is compared, as a string: "1.4.2" gives "1", and
        // "01.2" gives "01". No numeric parsing happens.
        String major = b.meta.schemaVersion.split("\\.")[0];
        if (!ImportBundle.SUPPORTED_MAJOR_VERSION.equals(major)) {
            report.error("Unsupported schema version " + b.meta.schemaVersion
                    + " (importer supports 1.x).");
            return false;
        }

        // Per-kind id collection checks: non-blank, unique within the bundle.
        Set<String> componentIds = collectIds("components", b.components, c -> c.id, c -> c.name, report);
        // All five collections are checked before the null test, so id problems in every kind are
        // reported together.
        Set<String> functionIds = collectIds("functions", b.functions, f -> f.id, f -> f.name, report);
        Set<String> networkIds = collectIds("networks", b.networks, n -> n.id, n -> n.name, report);
        Set<String> signalIds = collectIds("signals", b.signals, s -> s.id, s -> s.name, report);
        Set<String> messageIds = collectIds("messages", b.messages, m -> m.id, m -> m.name, report);
        if (componentIds == null || functionIds == null || networkIds == null
                || signalIds == null || messageIds == null) {
            return false; // id-level problems make further checks meaningless
        }

        // Function hierarchy references.
        for (FunctionDef f : b.functions) {
            // Each reference check follows the same rule: the id is accepted if the bundle defines
            // it or gateway.exists() finds it. The in-bundle set is tested first, so the gateway
            // is only queried for ids outside the bundle. A null parent is allowed.
            if (f.parentId != null && !functionIds.contains(f.parentId)
                    && !gateway.exists("FUNCTION", f.parentId)) {
                report.error("Function " + f.id + " references unknown parent '"
                        + f.parentId + "'.");
                ok = false;
            }
        }

        // Allocation pairs — dangling ends rejected before anything is written.
        Set<String> allocationPairs = new HashSet<>();
        for (AllocationDef a : b.allocations) {
            // With an end missing, the reference and duplicate checks are skipped for this row.
            if (a.functionId == null || a.componentId == null) {
                report.error("Allocation with missing functionId/componentId: " + a);
                ok = false;
                continue;
            }
            if (!functionIds.contains(a.functionId) && !gateway.exists("FUNCTION", a.functionId)) {
                report.error("Allocation references unknown function '" + a.functionId + "'.");
                ok = false;
            }
            if (!componentIds.contains(a.componentId) && !gateway.exists("COMPONENT", a.componentId)) {
                report.error("Allocation references unknown component '" + a.componentId + "'.");
                ok = false;
            }
            // The pair is recorded even when its references failed; write() applies the same
            // pairKey dedup, so the first occurrence is the one written.
            if (!allocationPairs.add(a.pairKey())) {
                // Duplicate rows collapse to the one link; not an error.
                report.warning("Duplicate allocation " + a.pairKey() + " — collapsed to one.");
            }
        }

        // Signals.
        for (SignalDef s : b.signals) {
            if (s.networkId != null && !networkIds.contains(s.networkId)
                    && !gateway.exists("NETWORK", s.networkId)) {
                report.error("Signal " + s.id + " references unknown network '" + s.networkId + "'.");
                ok = false;
            }
            if (s.sourceFunctionId != null && !functionIds.contains(s.sourceFunctionId)
                    && !gateway.exists("FUNCTION", s.sourceFunctionId)) {
                report.error("Signal " + s.id + " references unknown source function '"
                        + s.sourceFunctionId + "'.");
                ok = false;
            }
            for (String tf : s.targetFunctionIds) {
                if (!functionIds.contains(tf) && !gateway.exists("FUNCTION", tf)) {
                    report.error("Signal " + s.id + " references unknown target function '" + tf + "'.");
                    ok = false;
                }
            }
        }

        // Messages.
        for (MessageDef m : b.messages) {
            if (m.networkId != null && !networkIds.contains(m.networkId)
                    && !gateway.exists("NETWORK", m.networkId)) {
                report.error("Message " + m.id + " references unknown network '" + m.networkId + "'.");
                ok = false;
            }
            for (String sid : m.signalIds) {
                if (!signalIds.contains(sid) && !gateway.exists("SIGNAL", sid)) {
                    report.error("Message " + m.id + " references unknown signal '" + sid + "'.");
                    ok = false;
                }
            }
        }

        // Connections.
        Set<String> connectionIds = collectIds("connections", b.connections, c -> c.id, c -> c.name, report);
        // Connections are collected last because no other kind refers to them. An id problem here
        // stops only the connection checks, and the errors already reported above remain.
        if (connectionIds == null) {
            return false;
        }
        for (ConnectionDef cn : b.connections) {
            if (cn.fromComponentId == null || cn.toComponentId == null) {
                report.error("Connection " + cn.id + " is missing fromComponentId/toComponentId.");
                ok = false;
                continue;
            }
            // Both ends are checked independently, so one connection can add two errors.
            for (String cid : new String[]{cn.fromComponentId, cn.toComponentId}) {
                if (!componentIds.contains(cid) && !gateway.exists("COMPONENT", cid)) {
                    report.error("Connection " + cn.id + " references unknown component '" + cid + "'.");
                    ok = false;
                }
            }
            if (cn.networkId != null && !networkIds.contains(cn.networkId)
                    && !gateway.exists("NETWORK", cn.networkId)) {
                report.error("Connection " + cn.id + " references unknown network '" + cn.networkId + "'.");
                ok = false;
            }
            for (String sid : cn.signalIds) {
                if (!signalIds.contains(sid) && !gateway.exists("SIGNAL", sid)) {
                    report.error("Connection " + cn.id + " references unknown signal '" + sid + "'.");
                    ok = false;
                }
            }
        }

        // Requirement links: only link what can be linked — and report the rest.
        for (RequirementLink rl : b.requirementLinks) {
            // The null check must come before the switch below, because switching on a null String
            // throws NullPointerException.
            if (rl.requirementId == null || rl.targetType == null || rl.targetId == null) {
                report.error("Requirement link with missing fields: " + rl);
                ok = false;
                continue;
            }
            Set<String> pool;
            // Matching is exact and case-sensitive. Only these three kinds can be link targets, so
            // NETWORK or MESSAGE targets are rejected.
            switch (rl.targetType) {
                case "FUNCTION":  pool = functionIds;  break;
                case "COMPONENT": pool = componentIds; break;
                case "SIGNAL":    pool = signalIds;    break;
                default:
                    report.error("Requirement link " + rl.requirementId
                            + " has unknown targetType '" + rl.targetType + "'.");
                    ok = false;
                    continue;
            }
            // The targetType string itself is passed as the kind to gateway.exists().
            if (!pool.contains(rl.targetId) && !gateway.exists(rl.targetType, rl.targetId)) {
                report.error("Requirement link " + rl.requirementId + " references unknown "
                        + rl.targetType + " '" + rl.targetId + "'.");
                ok = false;
            }
        }

        return ok;
    }

    /** @return the set of usable ids, or null if any element lacks an id or ids repeat. */
    private <T> Set<String> collectIds(String kind, Iterable<T> items,
                                       IdGetter<T> idG, IdGetter<T> nameG,
                                       ImportReport report) {
        // Insertion order is kept. For ids "a","b","a", the second "a" is reported and null is
        // returned. An id of only spaces counts as missing, but non-blank ids are stored
        // untrimmed.
        Set<String> ids = new LinkedHashSet<>();
        boolean clean = true;
        for (T item : items) {
            String id = idG.get(item);
            if (id == null || id.trim().isEmpty()) {
                report.error(kind + " entry '" + nameG.get(item) + "' has no id.");
                clean = false;
                continue;
            }
            // Each repeat is reported separately, so three copies of one id give two errors.
            if (!ids.add(id)) {
                report.error("Duplicate id '" + id + "' in " + kind + ".");
                clean = false;
            }
        }
        return clean ? ids : null;
    }

    /**
     * Lets collectIds read the id and display name from any definition type through a lambda.
     */
    private interface IdGetter<T> { String get(T item); }

    // --- write phase ------------------------------------------------------

    /**
     * Everything is upserted in a fixed order, then one commit; any runtime
     * failure rolls the whole import back.
     */
    private void write(ImportBundle b, ImportReport report) {
        // Each kind is upserted before the kinds that reference it: components and functions
        // before allocations, networks and signals before messages and connections, and
        // requirement links last.
        try {
            for (ComponentDef c : b.components) {
                // The count key is the kind plus the upsert result's label(), so tallies are kept
                // per kind and outcome; networks are tallied as "carriers".
                report.count("components " + gateway.upsertComponent(c).label());
            }
            for (FunctionDef f : b.functions) {
                report.count("functions " + gateway.upsertFunction(f).label());
            }
            for (NetworkDef n : b.networks) {
                report.count("carriers " + gateway.upsertNetwork(n).label());
            }
            for (SignalDef s : b.signals) {
                report.count("signals " + gateway.upsertSignal(s).label());
            }
            for (MessageDef m : b.messages) {
                report.count("messages " + gateway.upsertMessage(m).label());
            }

            // Repeats the pairKey dedup from validate, so the duplicates warned about there are
            // skipped here.
            Set<String> seen = new HashSet<>();
            for (AllocationDef a : b.allocations) {
                if (!seen.add(a.pairKey())) {
                    continue; // collapsed duplicate
                }
                report.count("allocations " + gateway.upsertAllocation(a).label());
            }

            for (ConnectionDef cn : b.connections) {
                report.count("connections " + gateway.upsertConnection(cn).label());
            }
            for (RequirementLink rl : b.requirementLinks) {
                report.count("requirement links " + gateway.upsertRequirementLink(rl).label());
            }

            // The commit is reached only after every upsert succeeds.
            gateway.commit();
            report.info("Import committed.");
        } catch (RuntimeException e) {
            // A failing commit is also caught here. Unlike a validation failure, this one is
            // recorded in the report and not rethrown.
            gateway.rollback();
            report.error("Write failed, rolled back: " + e.getMessage());
        }
    }
}
