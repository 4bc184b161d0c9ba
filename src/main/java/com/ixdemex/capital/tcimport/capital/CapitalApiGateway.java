/*
 * Checks import definitions against a live architecture design and writes onto the matching
 * elements through the plugin API. begin clears the five lookup maps and refills them from the
 * design, keyed by each element's external-id property and by its Name attribute. Every upsert
 * reads only these maps and reports to the stored report, so begin or indexDesign must run first.
 * Components, carriers and requirement-link targets get properties and attributes written through
 * their setter. Functions, signals, messages, allocations and connections are only checked, and a
 * mismatch gives a warning and SKIPPED. commit and rollback empty the maps.
 */
package com.ixdemex.capital.tcimport.capital;

import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXWriteableObject;
import com.mentor.chs.api.capture.IXFunction;
import com.mentor.chs.api.capture.IXFunctionMessage;
import com.mentor.chs.api.capture.IXFunctionSignal;
import com.mentor.chs.api.define.IXCarrier;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.plugin.IXAttributeSetter;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.model.AllocationDef;
import com.ixdemex.capital.tcimport.model.ComponentDef;
import com.ixdemex.capital.tcimport.model.ConnectionDef;
import com.ixdemex.capital.tcimport.model.FunctionDef;
import com.ixdemex.capital.tcimport.model.ImportReport;
import com.ixdemex.capital.tcimport.model.MessageDef;
import com.ixdemex.capital.tcimport.model.NetworkDef;
import com.ixdemex.capital.tcimport.model.ParameterDef;
import com.ixdemex.capital.tcimport.model.RequirementLink;
import com.ixdemex.capital.tcimport.model.SignalDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link CapitalGateway} backed by a live Capital architecture design, via the plugin API.
 *
 * <p>Elements are matched by the external-id property first and the {@code Name} attribute
 * second, over the design's component/function/signal/message/carrier sets:
 *
 * <ul>
 * <li><b>Elements</b> — components and carriers are written to ({@link #upsertComponent}/{@link
 *     #upsertNetwork}); functions are <em>verified, not created</em>.
 * <li><b>Messages and signals</b> are verified as present in the design and assigned to their
 *     carrier; they are not moved between carriers.
 * <li><b>Requirement links</b> are stamped as {@code REQ_<id>} properties on their target
 *     elements.
 * </ul>
 *
 * <p>{@link #failed} is set on rollback and can be read via {@link #hasFailed}.
 */
public class CapitalApiGateway implements CapitalGateway {

    /**
     * Supplies the external-id property name, used both to build the indexes and to stamp ids. It
     * also supplies the updateExisting switch that gates attribute writes.
     */
    private final ImportConfig config;
    private final IXPlatformArchitectureDesign design;
    /**
     * Set by indexDesign, and every warning goes here, so it must be set before any upsert runs.
     */
    private ImportReport report;
    /**
     * Cleared by begin and set by rollback. commit leaves it unchanged.
     */
    private boolean failed;

    // external-id (and, secondarily, Name) -> live element, per kind
    private final Map<String, IXComponent> components = new HashMap<>();
    /**
     * Like components, each map also holds Name keys. A lookup by id can therefore hit an element
     * whose Name equals that id.
     */
    private final Map<String, IXCarrier> carriers = new HashMap<>();
    private final Map<String, IXFunctionSignal> signals = new HashMap<>();
    private final Map<String, IXFunctionMessage> messages = new HashMap<>();
    private final Map<String, IXFunction> functions = new HashMap<>();

    public CapitalApiGateway(ImportConfig config, IXPlatformArchitectureDesign design) {
        this.config = config;
        this.design = design;
    }

    /** True once the import has been rolled back. */
    public boolean hasFailed() { return failed; }

    @Override
    public void begin(String label, ImportReport report) {
        // Cleared before indexing so that a rollback from an earlier run does not carry into this
        // one.
        this.failed = false;
        indexDesign(report);
    }

    /** Index the architecture design's elements by external-id property and Name attribute. */
    public void indexDesign(ImportReport report) {
        this.report = report;
        // Clearing first matters because put alone would keep keys of elements that are no longer
        // in the design.
        components.clear();
        carriers.clear();
        signals.clear();
        messages.clear();
        functions.clear();
        for (IXComponent c : design.getComponents()) index(components, c);
        for (IXCarrier c : design.getCarriers()) index(carriers, c);
        for (IXFunctionSignal s : design.getSignals()) index(signals, s);
        for (IXFunctionMessage m : design.getMessages()) index(messages, m);
        // Functions are gathered from each component's own list, so only functions allocated to
        // some component are indexed.
        for (IXComponent c : design.getComponents()) {
            for (IXFunction f : c.getFunctions()) index(functions, f);
        }
        // These are map sizes, and an element can sit under both its external id and its Name. For
        // example, 3 components that have both report as 6.
        report.info("Design indexed: " + components.size() + " components, "
                + carriers.size() + " carriers, " + signals.size() + " signals, "
                + messages.size() + " messages, " + functions.size() + " allocated functions.");
    }

    @Override
    public UpsertResult upsertComponent(ComponentDef def) {
        // Tries the external id, then the name. If id C-17 is not indexed but name ECU1 is, that
        // element is used and C-17 is stamped onto it below, so the next run finds it by id.
        IXComponent live = find(components, def.id, def.name);
        if (live == null) {
            report.warning("Component '" + def.name + "' (" + def.id + ") not found in the design"
                    + " — create it in Systems Architect, then re-run.");
            return UpsertResult.SKIPPED;
        }
        IXAttributeSetter setter = setterFor(live, "component " + def.name);
        if (setter == null) return UpsertResult.SKIPPED;
        // The external id is written even when updateExisting is off, and the result is UPDATED in
        // both cases.
        setter.addProperty(config.externalIdProperty(), def.id);
        if (config.updateExisting()) {
            // Null fields are passed over, so an absent value never overwrites what the design
            // already holds.
            if (def.partNumber != null) setter.addAttribute("PartNumber", def.partNumber);
            if (def.revision != null) setter.addAttribute("Revision", def.revision);
            if (def.description != null) setter.addAttribute("Description", def.description);
            if (def.domain != null) setter.addProperty("TC_DOMAIN", def.domain);
            stampParameters(setter, def.parameters);
            stampAttributes(setter, def.attributes);
        }
        return UpsertResult.UPDATED;
    }

    @Override
    public UpsertResult upsertNetwork(NetworkDef def) {
        IXCarrier live = find(carriers, def.id, def.name);
        if (live == null) {
            report.warning("Carrier '" + def.name + "' (" + def.id + ") not found in the design"
                    + " — create it in Systems Architect, then re-run.");
            return UpsertResult.SKIPPED;
        }
        IXAttributeSetter setter = setterFor(live, "carrier " + def.name);
        if (setter == null) return UpsertResult.SKIPPED;
        setter.addProperty(config.externalIdProperty(), def.id);
        if (config.updateExisting()) {
            if (def.protocol != null) setter.addProperty("TC_PROTOCOL", def.protocol);
            // String.valueOf turns the boxed number into its decimal text before it is stored as a
            // property.
            if (def.baudRate != null) setter.addProperty("TC_BAUD_RATE", String.valueOf(def.baudRate));
            stampParameters(setter, def.parameters);
            stampAttributes(setter, def.attributes);
        }
        return UpsertResult.UPDATED;
    }

    @Override
    public UpsertResult upsertFunction(FunctionDef def) {
        IXFunction live = find(functions, def.id, def.name);
        // Only allocated functions are indexed, so a function that exists in the design but is
        // unallocated also takes the warning branch.
        if (live != null) return UpsertResult.VERIFIED;
        report.warning("Function '" + def.name + "' (" + def.id + ") is not allocated in this design."
                + " Associate its functional design and allocate it (manually or via"
                + " Allocate-by-Attribute/Property constraints).");
        return UpsertResult.SKIPPED;
    }

    @Override
    public UpsertResult upsertSignal(SignalDef def) {
        IXFunctionSignal live = find(signals, def.id, def.name);
        if (live == null) {
            report.warning("Signal '" + def.name + "' (" + def.id + ") not present in the design"
                    + " — check the associated functional designs.");
            return UpsertResult.SKIPPED;
        }
        // networkId is used directly as a map key, so it must match a carrier's external id or
        // Name. An unknown carrier makes isAssignedTo false and the signal SKIPPED. A null
        // networkId skips the check and yields VERIFIED.
        if (def.networkId != null && !isAssignedTo(carriers.get(def.networkId), live, null)) {
            report.warning("Signal '" + def.name + "' is not assigned to carrier '" + def.networkId
                    + "' — assign it in Systems Architect (manually or via constraints).");
            return UpsertResult.SKIPPED;
        }
        return UpsertResult.VERIFIED;
    }

    @Override
    public UpsertResult upsertMessage(MessageDef def) {
        IXFunctionMessage live = find(messages, def.id, def.name);
        if (live == null) {
            report.warning("Message '" + def.name + "' (" + def.id + ") not present in the design"
                    + " — check the associated functional designs.");
            return UpsertResult.SKIPPED;
        }
        // The same check as for signals, with the message passed in the last slot.
        if (def.networkId != null && !isAssignedTo(carriers.get(def.networkId), null, live)) {
            report.warning("Message '" + def.name + "' is not assigned to carrier '" + def.networkId
                    + "' — assign it in Systems Architect (manually or via constraints).");
            return UpsertResult.SKIPPED;
        }
        return UpsertResult.VERIFIED;
    }

    @Override
    public UpsertResult upsertAllocation(AllocationDef def) {
        // A plain get with no name fallback, so componentId must equal an indexed key. The
        // component's live function list is scanned rather than the functions map, because that
        // map does not record which component holds a function.
        IXComponent component = components.get(def.componentId);
        if (component == null) {
            report.warning("Allocation " + def.pairKey() + ": component not found in the design.");
            return UpsertResult.SKIPPED;
        }
        for (IXFunction f : component.getFunctions()) {
            if (matches(f, def.functionId)) return UpsertResult.VERIFIED;
        }
        report.warning("Function '" + def.functionId + "' is not allocated to component '"
                + def.componentId + "' — allocate it in Systems Architect.");
        return UpsertResult.SKIPPED;
    }

    @Override
    public UpsertResult upsertConnection(ConnectionDef def) {
        // A null name means only the given ids are tried. They can still match Name keys, since
        // names share the map.
        boolean hasFrom = find(components, def.fromComponentId, null) != null;
        boolean hasTo = find(components, def.toComponentId, null) != null;
        if (hasFrom && hasTo) return UpsertResult.VERIFIED;
        // Only the missing endpoints are named. With just C2 missing, the text ends "endpoint
        // component 'C2' not found in the design."
        report.warning("Connection " + def.id + " (" + def.name + "): endpoint component"
                + (hasFrom ? "" : " '" + def.fromComponentId + "'")
                + (hasTo ? "" : " '" + def.toComponentId + "'") + " not found in the design.");
        return UpsertResult.SKIPPED;
    }

    @Override
    public UpsertResult upsertRequirementLink(RequirementLink link) {
        IXObject target = null;
        // NETWORK, MESSAGE or any other type leaves target null and ends in the warning below.
        // These are plain gets, so targetId must be an indexed key.
        if ("COMPONENT".equals(link.targetType)) target = components.get(link.targetId);
        else if ("FUNCTION".equals(link.targetType)) target = functions.get(link.targetId);
        else if ("SIGNAL".equals(link.targetType)) target = signals.get(link.targetId);
        if (target == null) {
            report.warning("Requirement " + link.requirementId + ": target " + link.targetType
                    + " '" + link.targetId + "' not found in the design.");
            return UpsertResult.SKIPPED;
        }
        IXAttributeSetter setter = setterFor(target, link.targetType + " " + link.targetId);
        if (setter == null) return UpsertResult.SKIPPED;
        // With linkType null and requirementName Brake this gives "trace|Brake", written under
        // REQ_42 for requirement 42. With both null it is just "trace".
        String linkMeta = (link.linkType != null ? link.linkType : "trace")
                + (link.requirementName != null ? "|" + link.requirementName : "");
        setter.addProperty("REQ_" + link.requirementId, linkMeta);
        return UpsertResult.UPDATED;
    }

    @Override
    public boolean exists(String elementType, String id) {
        // Answers from the indexes as built by begin, so ids stamped during the run are not added.
        // A Name also counts as an id here. After commit or rollback every call returns false.
        switch (elementType) {
            case "COMPONENT": return components.containsKey(id);
            case "FUNCTION": return functions.containsKey(id);
            case "NETWORK": return carriers.containsKey(id);
            case "SIGNAL": return signals.containsKey(id);
            case "MESSAGE": return messages.containsKey(id);
            default: return false;
        }
    }

    @Override
    public void commit() {
        // With the indexes empty, every further upsert returns SKIPPED and exists returns false
        // until begin runs again.
        clear();
    }

    @Override
    public void rollback() {
        // Only marks the run failed and drops the indexes. It makes no calls on the design.
        this.failed = true;
        clear();
    }

    private void clear() {
        components.clear();
        carriers.clear();
        signals.clear();
        messages.clear();
        functions.clear();
    }

    private <T extends IXObject> void index(Map<String, T> index, T element) {
        // The external-id key uses put, so a later element with the same id replaces the earlier
        // one. The Name key uses putIfAbsent, so the first element with a name stays, and an
        // external-id key overrides a Name key whichever element came first.
        String extId = element.getProperty(config.externalIdProperty());
        if (extId != null && !extId.isEmpty()) index.put(extId, element);
        String name = element.getAttribute("Name");
        if (name != null && !name.isEmpty()) index.putIfAbsent(name, element);
    }

    private <T> T find(Map<String, T> index, String id, String name) {
        T hit = id != null ? index.get(id) : null;
        if (hit != null) return hit;
        return name != null ? index.get(name) : null;
    }

    private boolean matches(IXObject element, String id) {
        if (id == null) return false;
        return id.equals(element.getProperty(config.externalIdProperty()))
                || id.equals(element.getAttribute("Name"));
    }

    /**
     * Compares by getID rather than by object identity. Callers in this class pass exactly one of
     * signal and message and leave the other null.
     */
    private boolean isAssignedTo(IXCarrier carrier, IXFunctionSignal signal, IXFunctionMessage message) {
        if (carrier == null) return false;
        if (signal != null) {
            for (IXFunctionSignal s : carrier.getAssignedSignals()) {
                if (s.getID().equals(signal.getID())) return true;
            }
        }
        // an unmatched signal falls through to the message check
        if (message != null) {
            for (IXFunctionMessage m : carrier.getAssignedMessages()) {
                if (m.getID().equals(message.getID())) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The object's attribute setter — or null, with a warning, when the object is not writable
     * via the plugin API or its setter is unavailable.
     */
    private IXAttributeSetter setterFor(IXObject target, String what) {
        if (!(target instanceof IXWriteableObject)) {
            report.warning(what + " is not writable via the plugin API — skipped.");
            return null;
        }
        IXAttributeSetter setter = ((IXWriteableObject) target).getAttributeSetter();
        if (setter == null) {
            report.warning(what + " is not writable (design read-only, or object type"
                    + " not modifiable from a platform action) — skipped.");
        }
        return setter;
    }

    private void stampParameters(IXAttributeSetter setter, List<ParameterDef> params) {
        if (params == null) return;
        for (ParameterDef p : params) {
            // Parameters without a name, or with no values, are passed over rather than stamped
            // empty.
            if (p.name == null || p.values == null || p.values.isEmpty()) continue;
            // Prefers the budget entry and otherwise takes the first value in the map's own
            // iteration order. For example, {min=0, budget=12} for parameter Mass stamps
            // TC_PARAM_Mass as 12.
            String value = p.values.containsKey("budget") ? p.values.get("budget")
                    : p.values.values().iterator().next();
            // A null chosen value is dropped and not replaced by another entry.
            if (value != null) setter.addProperty("TC_PARAM_" + p.name, value);
        }
    }

    private void stampAttributes(IXAttributeSetter setter, Map<String, String> attrs) {
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            // Adds the TC_ prefix unless the key already starts with it, so Mass becomes TC_Mass
            // while TC_Mass stays as is. Values go in unchanged.
            setter.addProperty(e.getKey().startsWith("TC_") ? e.getKey() : "TC_" + e.getKey(), e.getValue());
        }
    }
}
