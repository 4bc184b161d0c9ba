/*
 * Adds a menu action that walks the open platform architecture design and converts it into an
 * ImportBundle. The bundle holds carriers, components with ports, parameters and requirement
 * links, functions with allocations, signals, messages and derived connections, and PublishService
 * delivers it and returns an outbox path. execute runs three steps in order: load the config, run
 * extract, then publish. It then writes the shared report to the output window and shows counts in
 * a dialog, and any Exception in those steps becomes a failure dialog and a false return. Inside
 * extract the order matters, because later loops read maps filled by earlier ones: carrier ids
 * feed signals, messages and connections, and component ids and the source-function map feed
 * signal endpoints and connections. Identity helpers fall back from the configured external-id
 * property to "Element ID" to the object's own ID.
 */
package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.capture.IXFunction;
import com.mentor.chs.api.capture.IXFunctionMessage;
import com.mentor.chs.api.capture.IXFunctionSignal;
import com.mentor.chs.api.define.IXCarrier;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXComponentInterface;
import com.mentor.chs.api.define.IXComponentMapping;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXOutputWindow;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.model.AllocationDef;
import com.ixdemex.capital.tcimport.model.ComponentDef;
import com.ixdemex.capital.tcimport.model.ConnectionDef;
import com.ixdemex.capital.tcimport.model.FunctionDef;
import com.ixdemex.capital.tcimport.model.ImportBundle;
import com.ixdemex.capital.tcimport.model.ImportReport;
import com.ixdemex.capital.tcimport.model.MessageDef;
import com.ixdemex.capital.tcimport.model.NetworkDef;
import com.ixdemex.capital.tcimport.model.ParameterDef;
import com.ixdemex.capital.tcimport.model.PortDef;
import com.ixdemex.capital.tcimport.model.RequirementLink;
import com.ixdemex.capital.tcimport.model.SignalDef;
import com.ixdemex.capital.tcimport.publish.PublishService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * IXPlatformArchitectureDesign Action that publishes the open platform
 * architecture design to Teamcenter as a Logical BOM.
 */
public class TcPublishAction implements IXPlatformArchitectureDesignAction {

    /**
     * Output window tab that receives both the success summary and the failure line from execute.
     */
    private static final String OUTPUT_TAB = "Teamcenter Publish";

    // Parameter naming convention: a component property "TC_PARAM_<NAME>"
    // (e.g. TC_PARAM_MASS = 1.25) is published as a parameter named <name>
    // with the property value as its budget.
    private static final String PARAM_PREFIX = "TC_PARAM_";

    // Requirement link convention: a component property "REQ_<ID>" =
    // "<TYPE>|<description>" is published as a requirement link from
    // requirement <ID> to the component.
    private static final String REQ_PREFIX = "REQ_";

    /**
     * The name also serves as the title of both result dialogs shown by execute.
     */
    @Override
    public String getName() { return "Publish to Teamcenter..."; }

    @Override
    public String getDescription() { return "Publish the platform design as a Logical BOM (components, ports, connections, allocations, parameters) to Teamcenter."; }

    @Override
    public String getVersion() { return "2512.0.1"; }

    @Override
    public String getLongDescription() {
        return "Extracts the open platform architecture design into the neutral Logical BOM " +
               "exchange format and delivers it to Teamcenter (outbox file + optional REST).";
    }

    @Override
    public Integer getMnemonicKey() { return null; }

    @Override
    public Icon getSmallIcon() { return null; }

    /**
     * Declared read-only; extraction below only calls getters on the design objects.
     */
    @Override
    public boolean isReadOnly() { return true; }

    /** Main menu + context menu. */
    @Override
    public Trigger[] getTriggers() {
        return new Trigger[] { Trigger.MainMenu, Trigger.ContextMenu };
    }

    @Override
    public boolean isAvailable(IXApplicationContext context) {
        // The cast in execute relies on this guard; without it a ClassCastException would be
        // caught there and reported as a publish failure.
        return context.getCurrentDesign() instanceof IXPlatformArchitectureDesign;
    }

    @Override
    public boolean execute(IXApplicationContext context) {
        IXOutputWindow out = context.getOutputWindow();
        try {
            // The config is loaded first, so a missing or bad config file aborts before any
            // extraction and is reported through the catch block.
            ImportConfig cfg = ImportConfig.load(resolveConfigPath());
            IXPlatformArchitectureDesign design = (IXPlatformArchitectureDesign) context.getCurrentDesign();

            // One report is shared by extract and publish, so the summary holds counts from both
            // stages.
            ImportReport report = new ImportReport();
            ImportBundle bundle = extract(design, cfg, report);
            Path outbox = new PublishService(cfg).publish(bundle, designName(design), report);

            // The summary's newlines become <br> because this output line is written with HTML
            // tags.
            out.println(OUTPUT_TAB, "<b>Publish to Teamcenter</b><br>" + report.summary().replace("\n", "<br>"));
            JOptionPane.showMessageDialog(context.getParentFrame(),
                    "Published Logical BOM:\n"
                    + bundle.components.size() + " components, "
                    + bundle.connections.size() + " connections, "
                    + bundle.functions.size() + " functions, "
                    + bundle.allocations.size() + " allocations,\n"
                    + bundle.networks.size() + " carriers, "
                    + bundle.signals.size() + " signals, "
                    + bundle.messages.size() + " messages, "
                    + bundle.requirementLinks.size() + " requirement links.\n\n"
                    + "Outbox: " + outbox.toAbsolutePath(),
                    getName(), JOptionPane.INFORMATION_MESSAGE);
            return true;

        } catch (Exception e) {
            // The output window gets e.toString(), which includes the exception class, while the
            // dialog shows only getMessage(), which may be null.
            out.println(OUTPUT_TAB, "Publish failed: " + e);
            JOptionPane.showMessageDialog(context.getParentFrame(),
                    "Publish failed: " + e.getMessage(), getName(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Extraction: open design -> ImportBundle
    // ---------------------------------------------------------------------

    private ImportBundle extract(IXPlatformArchitectureDesign design, ImportConfig cfg, ImportReport report) {
        ImportBundle bundle = new ImportBundle();
        bundle.meta.schemaVersion = "1.1";
        bundle.meta.source = "capital-systems-architect";
        // Project identity comes from the configured external-id property on the design, then
        // "Element ID", then the design name.
        bundle.meta.project = projectIdentity(design, cfg.externalIdProperty());
        bundle.meta.comment = "Published from Capital Systems Architect by the Ixdemex TC Integration plugin.";

        String extId = cfg.externalIdProperty();

        // Carriers (networks), indexed by CSA object ID so signals/messages can
        // be assigned to the carrier they travel on.
        Map<String, String> carrierIds = new LinkedHashMap<>();
        Map<String, String> carrierNameById = new LinkedHashMap<>();
        for (IXCarrier carrier : design.getCarriers()) {
            NetworkDef net = new NetworkDef();
            net.id   = externalId(carrier, extId);
            net.name = attr(carrier, "Name");
            copyAttributes(carrier, net.attributes);
            carrierIds.put(carrier.getID(), net.id);
            // Unnamed carriers get no name entry, so connections on them get no " via <carrier>"
            // suffix.
            if (net.name != null) {
                carrierNameById.put(net.id, net.name);
            }
            bundle.networks.add(net);
            report.count("carriers published");
        }

        // Carrier assignments live on the carrier (assignedSignals/Messages),
        // not on the signal/message, so index them once here.
        Map<String, String> signalNetworkId = new LinkedHashMap<>();
        Map<String, String> messageNetworkId = new LinkedHashMap<>();
        // If one signal or message is assigned to several carriers, the carrier visited last wins
        // because put overwrites.
        for (IXCarrier carrier : design.getCarriers()) {
            String netId = carrierIds.get(carrier.getID());
            for (IXFunctionSignal s : carrier.getAssignedSignals()) {
                signalNetworkId.put(s.getID(), netId);
            }
            for (IXFunctionMessage m : carrier.getAssignedMessages()) {
                messageNetworkId.put(m.getID(), netId);
            }
        }

        // Functions keyed by external id, so each one is published once even
        // when several components carry it.
        Map<String, FunctionDef> functionsById = new LinkedHashMap<>();

        // Components + their functions (functions are owned by a component in CSA)
        Map<String, String> componentGenerics = new LinkedHashMap<>();
        Map<String, String> componentNames = new LinkedHashMap<>();
        Map<String, String> objectIdToFunctionId = new LinkedHashMap<>();
        for (IXComponent component : design.getComponents()) {
            ComponentDef c = new ComponentDef();
            c.id = externalId(component, extId);

            c.name = attr(component, "Name");
            c.partNumber = attr(component, "PartNumber");
            c.revision = attr(component, "Revision");
            c.description = attr(component, "Description");
            // Components without an explicit TC_DOMAIN default to ELECTRICAL.
            String domain = component.getProperty("TC_DOMAIN");
            c.domain = (domain == null || domain.isEmpty()) ? "ELECTRICAL" : domain;
            // Placement: the parent element's id from TC_PARENT_ID.
            String parentId = component.getProperty("TC_PARENT_ID");
            // An empty TC_PARENT_ID is treated as absent, so parentId is either a real value or
            // null.
            c.parentId = (parentId == null || parentId.isEmpty()) ? null : parentId;
            // Provenance and effectivity are also copied into the attributes;
            // effectivity falls back to the design-wide value.
            String provenance = firstNonEmptyProp(component, "TC_PROVENANCE", "provenance");
            c.provenance = provenance;
            if (provenance != null) c.attributes.put("provenance", provenance);
            String effectivity = firstNonEmptyProp(component, "TC_EFFECTIVITY", "effectivity");
            // Only when both component keys are empty does the design's own TC_EFFECTIVITY apply,
            // and it may still be null.
            if (effectivity == null) effectivity = firstNonEmptyProp(design, "TC_EFFECTIVITY");
            c.effectivity = effectivity;
            if (effectivity != null) c.attributes.put("effectivity", effectivity);
            componentGenerics.put(component.getID(), c.id);
            componentNames.put(component.getID(), c.name != null ? c.name : c.id);

            // Ports from component interfaces
            for (IXComponentInterface ci : component.getInterfaces()) {
                PortDef p = new PortDef();
                // Port ids are raw interface object IDs, the same values stored in objCompToIface
                // below, so the derived connections' port ids match these ports.
                p.id = ci.getID();
                p.name = attr(ci, "Name");
                c.ports.add(p);
            }

            // Component properties: TC_PARAM_* budgets, REQ_* requirement links,
            // the rest (except the identity/tag keys) as attributes
            for (IXValue prop : component.getProperties()) {
                String key = prop.getName();
                String val = prop.getValue();
                // Properties with empty values are skipped entirely, so an empty TC_PARAM_ or REQ_
                // property publishes nothing.
                if (key == null || val == null || val.isEmpty()) continue;
                if (key.startsWith(PARAM_PREFIX)) {
                    ParameterDef pd = new ParameterDef();
                    // Locale.ROOT keeps lowercasing independent of the default locale;
                    // TC_PARAM_Mass and TC_PARAM_MASS would both yield a parameter named "mass",
                    // as two separate entries.
                    pd.name = key.substring(PARAM_PREFIX.length()).toLowerCase(Locale.ROOT);
                    pd.values.put("budget", val);
                    c.parameters.add(pd);
                } else if (key.startsWith(REQ_PREFIX)) {
                    // Requirement link: REQ_<ID> = "<TYPE>|<description>"
                    RequirementLink req = new RequirementLink();
                    req.requirementId = key.substring(REQ_PREFIX.length());
                    // Limit 2 keeps later bars in the description: "VERIFIES|Max mass|draft" gives
                    // type VERIFIES and name "Max mass|draft", while a value without a bar becomes
                    // the whole link type with a null name.
                    String[] parts = val.split("\\|", 2);
                    req.linkType = parts[0];
                    req.requirementName = (parts.length > 1) ? parts[1] : null;
                    req.targetType = "COMPONENT";
                    req.targetId = c.id;
                    bundle.requirementLinks.add(req);
                } else if (!key.equals(extId)
                           && !key.equals("TC_DOMAIN")
                           && !key.equals("TC_PARENT_ID")
                           && !key.equals("TC_PROVENANCE")
                           && !key.equals("TC_EFFECTIVITY")) {
                    c.attributes.put(key, val);
                }
            }

            bundle.components.add(c);
            report.count("components published");

            // Functions owned by this component -> a FunctionDef + an Allocation.
            // Source functions are mapped to this function's id.
            for (IXFunction f : component.getFunctions()) {
                String fnId = functionExternalId(f, extId);
                // Only the first component visited creates the FunctionDef and sets its name, but
                // every owning component still gets its own allocation, so a function on two
                // components yields one function and two allocations.
                if (!functionsById.containsKey(fnId)) {
                    FunctionDef fn = new FunctionDef();
                    fn.id = fnId;
                    fn.name = attr(f, "Name");
                    functionsById.put(fnId, fn);
                    report.count("functions published");
                }
                // If two functions share a source function, the one visited later overwrites the
                // mapping.
                Set<IXFunction> srcFns = f.getSourceFunctions();
                if (srcFns != null) {
                    for (IXFunction src : srcFns) {
                        objectIdToFunctionId.put(src.getID(), fnId);
                    }
                }

                AllocationDef a = new AllocationDef();
                a.functionId = fnId;
                a.componentId = c.id;
                bundle.allocations.add(a);
                report.count("allocations published");
            }
        }

        // Functions are added only after all components are processed, in first-seen order from
        // the LinkedHashMap.
        bundle.functions.addAll(functionsById.values());

        // Signals: each signal's source + targets are derived from its abstract
        // pins and their owning functions.
        Map<String, String> signalIdToExt = new LinkedHashMap<>();
        for (IXFunctionSignal s : design.getSignals()) {
            SignalDef sd = new SignalDef();
            sd.id = signalExternalId(s, extId);
            sd.name = attr(s, "Name");
            // networkId stays null for a signal no carrier lists in its assigned signals.
            sd.networkId = signalNetworkId.get(s.getID());
            extractSignalEndpoints(s, sd, extId, objectIdToFunctionId);
            // Only signals are indexed here, so connections derived from a message mapping carry
            // no signal id.
            signalIdToExt.put(s.getID(), sd.id);
            bundle.signals.add(sd);
            report.count("signals published");
        }

        // Messages (data-bus traffic) on their carrier
        for (IXFunctionMessage m : design.getMessages()) {
            MessageDef md = new MessageDef();
            // Messages use plain externalId, without the source-conductor fallback that signals
            // get.
            md.id = externalId(m, extId);
            md.name = attr(m, "Name");
            md.networkId = messageNetworkId.get(m.getID());
            bundle.messages.add(md);
            report.count("messages published");
        }

        // Connections are DERIVED from interface mappings: an object (signal or
        // message) mapped to 2+ components implies a connection from the first
        // of those components to each of the others.
        Map<String, Set<String>> objComps = new LinkedHashMap<>();
        Map<String, String> objNet = new LinkedHashMap<>();
        Map<String, String> objCompToIface = new LinkedHashMap<>();
        for (IXComponent component : design.getComponents()) {
            for (IXComponentMapping m : component.getMappings()) {
                // When a mapping has both a signal and a message, only the signal is used.
                IXObject obj = (m.getSignal() != null) ? m.getSignal() : m.getMessage();
                if (obj == null) {
                    continue;
                }
                String objId = obj.getID();
                objComps.computeIfAbsent(objId, k -> new LinkedHashSet<>()).add(component.getID());
                if (m.getCarrier() != null) {
                    // The lookup yields null if the mapped carrier was not among
                    // design.getCarriers().
                    objNet.put(objId, carrierIds.get(m.getCarrier().getID()));
                }
                if (m.getInterface() != null) {
                    objCompToIface.put(objId + "|" + component.getID(), m.getInterface().getID());
                }
            }
        }
        // The counter spans all objects, so ids run CONN-1, CONN-2, and so on in map iteration
        // order and are unique only within this bundle.
        int n = 0;
        for (Map.Entry<String, Set<String>> entry : objComps.entrySet()) {
            String objId = entry.getKey();
            String[] comps = entry.getValue().toArray(new String[0]);
            // Starting at 1 pairs the first component with each of the others: an object mapped to
            // A, B and C gives A->B and A->C, both marked multiDrop, while an object mapped to one
            // component gives none.
            for (int i = 1; i < comps.length; i++) {
                ConnectionDef conn = new ConnectionDef();
                conn.id = "CONN-" + (++n);
                String signalExt = signalIdToExt.get(objId);

                // The domain is fixed to ELECTRICAL whatever the components' own domains are.
                conn.domain = "ELECTRICAL";
                conn.fromComponentId = componentGenerics.get(comps[0]);
                conn.fromPortId = objCompToIface.get(objId + "|" + comps[0]);
                conn.toComponentId = componentGenerics.get(comps[i]);
                conn.toPortId = objCompToIface.get(objId + "|" + comps[i]);
                conn.networkId = objNet.get(objId);
                String carrierName = conn.networkId != null
                        ? carrierNameById.get(conn.networkId) : null;
                // Names use the component name or its published id, for example "ECU - Sensor via
                // CAN1".
                conn.name = componentNames.get(comps[0]) + " - "
                        + componentNames.get(comps[i])
                        + (carrierName != null ? " via " + carrierName : "");
                if (signalExt != null) {
                    conn.signalIds.add(signalExt);
                }
                conn.attributes.put("derivedFrom", "capital-interface-mapping");
                if (comps.length > 2) {
                    conn.attributes.put("multiDrop", "true");
                }
                bundle.connections.add(conn);
                report.count("connections published");
            }
        }

        return bundle;
    }

    /**
     * Resolves a signal's source function and target functions from its
     * abstract pins: each pin has an owner function and a direction; the
     * first output-direction function is the source, the rest targets. When
     * the signal itself has no pin endpoints, the pins of its source
     * conductors are used. Endpoints are recorded as function ids (source
     * functions redirected to the function that references them).
     */
    private void extractSignalEndpoints(IXFunctionSignal signal, SignalDef sd,
                                        String extId, Map<String, String> objectIdToFunctionId) {
        // Insertion order decides the source when several endpoints are outputs: with F1 (input),
        // F2 (output) and F3 (output), F2 is the source and F1 and F3 become targets.
        Map<String, Boolean> endpointIsSource = new LinkedHashMap<>();
        collectPinEndpoints(signal, extId, objectIdToFunctionId, endpointIsSource);
        // The fallback runs only when no function-owned pin was found; pins owned by something
        // other than a function are skipped and do not count.
        if (endpointIsSource.isEmpty()) {
            // No endpoints directly on this signal; fall back to the pins of
            // its source conductors.
            Set<IXFunctionSignal> sources = signal.getSourceConductors();
            if (sources != null) {
                for (IXFunctionSignal src : sources) {
                    collectPinEndpoints(src, extId, objectIdToFunctionId, endpointIsSource);
                }
            }
        }
        for (Map.Entry<String, Boolean> e : endpointIsSource.entrySet()) {
            if (sd.sourceFunctionId == null && e.getValue()) {
                sd.sourceFunctionId = e.getKey();
            } else {
                sd.targetFunctionIds.add(e.getKey());
            }
        }
    }

    /** Adds this signal's own abstract-pin endpoints (owner function + direction). */
    private void collectPinEndpoints(IXFunctionSignal signal, String extId,
                                     Map<String, String> objectIdToFunctionId,
                                     Map<String, Boolean> endpointIsSource) {
        Set<IXAbstractPin> pins = signal.getAbstractPins();
        if (pins == null) {
            return;
        }
        for (IXAbstractPin pin : pins) {
            if (!(pin.getOwner() instanceof IXFunction owner)) {
                continue;
            }
            // A pin on a source function is recorded under the id of the function that references
            // it, so endpoints match published FunctionDef ids.
            String id = objectIdToFunctionId.get(owner.getID());
            if (id == null) {
                id = functionExternalId(owner, extId);
            }
            String dir = attr(pin, "Direction");
            // Any direction starting with "out" in any case counts as output, so "OUT" and
            // "Output" do but "inout" does not; a missing direction counts as a target.
            boolean isSource = dir != null && dir.toLowerCase(Locale.ROOT).startsWith("out");
            // logicalOr makes a function with several pins on the signal a source if any one of
            // them is an output.
            endpointIsSource.merge(id, isSource, Boolean::logicalOr);
        }
    }

    /** First non-empty property value among the given keys. */
    private static String firstNonEmptyProp(IXObject o, String... keys) {
        for (String k : keys) {
            String v = o.getProperty(k);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // Identity and attribute helpers
    // ---------------------------------------------------------------------

    /** The external id property, else the "Element ID" property, else the object ID. */
    private String externalId(IXObject o, String extId) {
        // The same three-step fallback is repeated in projectIdentity, functionExternalId and
        // signalExternalId, so ids stay consistent across object types.
        String v = o.getProperty(extId);
        if (v == null || v.isEmpty()) {
            v = o.getProperty("Element ID");
        }
        return (v != null && !v.isEmpty()) ? v : o.getID();
    }

    /**
     * Empty attributes are normalized to null, so every caller's null check covers both cases.
     */
    private String attr(IXObject o, String key) {
        String v = o.getAttribute(key);
        return (v == null || v.isEmpty()) ? null : v;
    }

    /**
     * Empty values are skipped, and a later attribute with the same name overwrites an earlier one
     * in the target map.
     */
    private void copyAttributes(IXObject o, Map<String, String> into) {
        for (IXValue a : o.getAttributes()) {
            if (a.getName() != null && a.getValue() != null && !a.getValue().isEmpty()) {
                into.put(a.getName(), a.getValue());
            }
        }
    }

    /**
     * The object ID is used when the design has no name, so the name passed to publish is never
     * empty.
     */
    private String designName(IXPlatformArchitectureDesign design) {
        String n = design.getAttribute("Name");
        return (n == null || n.isEmpty()) ? design.getID() : n;
    }

    /** Project identity: the external id property, else "Element ID", else the design name. */
    private String projectIdentity(IXPlatformArchitectureDesign design, String extId) {
        String v = design.getProperty(extId);
        if (v == null || v.isEmpty()) {
            v = design.getProperty("Element ID");
        }
        return (v != null && !v.isEmpty()) ? v : designName(design);
    }

    /**
     * Stable id of a function: its own tagged id, else the first tagged id
     * among its source functions, else the CSA object id.
     */
    private String functionExternalId(IXFunction f, String extId) {
        String v = f.getProperty(extId);
        if (v == null || v.isEmpty()) {
            v = f.getProperty("Element ID");
        }
        if (v != null && !v.isEmpty()) {
            return v;
        }
        Set<IXFunction> sources = f.getSourceFunctions();
        if (sources != null) {
            for (IXFunction src : sources) {
                String srcId = src.getProperty(extId);
                if (srcId == null || srcId.isEmpty()) {
                    srcId = src.getProperty("Element ID");
                }
                if (srcId != null && !srcId.isEmpty()) {
                    return srcId;
                }
            }
        }
        return f.getID();
    }

    /** Stable external id of a signal: the signal's own tag, else the first
     *  tag among its source conductors, else the CSA object id. */
    private String signalExternalId(IXFunctionSignal s, String extId) {
        // The fallback mirrors functionExternalId but walks source conductors, so a signal derived
        // from a tagged conductor reuses that tag.
        String v = s.getProperty(extId);
        if (v == null || v.isEmpty()) {
            v = s.getProperty("Element ID");
        }
        if (v != null && !v.isEmpty()) {
            return v;
        }
        Set<IXFunctionSignal> sources = s.getSourceConductors();
        if (sources != null) {
            for (IXFunctionSignal src : sources) {
                String srcId = src.getProperty(extId);
                if (srcId == null || srcId.isEmpty()) {
                    srcId = src.getProperty("Element ID");
                }
                if (srcId != null && !srcId.isEmpty()) {
                    return srcId;
                }
            }
        }
        return s.getID();
    }

    // ---------------------------------------------------------------------
    // Config resolution
    // ---------------------------------------------------------------------

    private Path resolveConfigPath() {
        // The system property wins whenever it is set, with no check that the file exists.
        String override = System.getProperty("tcimport.config");
        if (override != null) {
            return Paths.get(override);
        }
        try {
            // Looks for tc-connection.properties beside the jar or class directory the action was
            // loaded from; any failure in resolving that location is ignored and falls through to
            // the default.
            Path jar = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            Path candidate = jar.getParent().resolve("tc-connection.properties");
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        } catch (Exception ignore) {
            // fall through
        }
        // This relative path is resolved against the process working directory.
        return Paths.get("config/tc-connection.properties");
    }
}
