/*
 * Extracts the open logical design into an `ImportBundle`, hands it to `PublishService`, and
 * reports counts in the output window and a dialog. `execute` loads the config, calls `extract`,
 * then publishes; any exception on that path is shown as a failure and returns false. `extract`
 * walks devices, then connectors, then wires, then nets. The first two passes fill `componentIds`
 * and `endpointsByConductor`, which the later passes read, so that order is required. Ids come
 * from the configured external property, then Element ID, then a name-based form, and `uniquify`
 * keeps them distinct within one run.
 */
package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.api.IXAbstractConductor;
import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXAbstractPinList;
import com.mentor.chs.api.IXConnectivity;
import com.mentor.chs.api.IXConnector;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXLogicDesign;
import com.mentor.chs.api.IXNet;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXProject;
import com.mentor.chs.api.IXSignal;
import com.mentor.chs.api.IXWire;
import com.mentor.chs.api.IXWireEnd;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXLogicPlugin;
import com.mentor.chs.plugin.IXOutputWindow;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.IXLogicAction;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.model.ComponentDef;
import com.ixdemex.capital.tcimport.model.ConnectionDef;
import com.ixdemex.capital.tcimport.model.ImportBundle;
import com.ixdemex.capital.tcimport.model.ImportReport;
import com.ixdemex.capital.tcimport.model.PortDef;
import com.ixdemex.capital.tcimport.model.SignalDef;
import com.ixdemex.capital.tcimport.publish.PublishService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Publishes an open <b>logical design</b> to Teamcenter, extracting from
 * {@link IXLogicDesign}.
 *
 * <p>Maps the logical view onto the neutral schema: devices become
 * {@code DEVICE} components and connectors become {@code CONNECTOR}
 * components, wires become point-to-point connections between the
 * components owning their end pins, and nets become connections.</p>
 */
public class TcLogicPublishAction implements IXLogicAction, IXLogicPlugin {

    /**
     * Output-window tab used for both the summary and the failure message.
     */
    private static final String OUTPUT_TAB = "Teamcenter Publish";
    /**
     * Platform base ID property: a device id fallback, the connector id prefix, and copied into
     * component attributes.
     */
    private static final String COMPONENT_BASE_ID = "Component_Base_ID";

    @Override
    public String getName() {
        return "Publish Logic to Teamcenter...";
    }

    @Override
    public String getDescription() {
        return "Publish the logical design (devices, connectors, wires, nets) to Teamcenter, rolled up under the common logical structure.";
    }

    @Override
    public String getVersion() {
        return "2512.0.1";
    }

    @Override
    public String getLongDescription() {
        return "Extracts the open logical design into the neutral exchange format "
                + "(devices as DEVICE components, wires/nets as connections) and "
                + "delivers it to Teamcenter, attaching each device under the "
                + "platform component it realizes.";
    }

    @Override
    public Integer getMnemonicKey() {
        return null;
    }

    @Override
    public Icon getSmallIcon() {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        return true; // extraction only; writing happens against Teamcenter
    }

    @Override
    public Trigger[] getTriggers() {
        return new Trigger[] { Trigger.MainMenu, Trigger.ContextMenu };
    }

    @Override
    public boolean isAvailable(IXApplicationContext context) {
        // Offered only for a logical design, which is what lets `execute` cast `getCurrentDesign`
        // without a check.
        return context.getCurrentDesign() instanceof IXLogicDesign;
    }

    @Override
    public boolean execute(IXApplicationContext context) {
        IXOutputWindow out = context.getOutputWindow();
        try {
            ImportConfig cfg = ImportConfig.load(resolveConfigPath());
            IXLogicDesign design = (IXLogicDesign) context.getCurrentDesign();

            ImportReport report = new ImportReport();
            ImportBundle bundle = extract(design, context, cfg, report);
            // `projectName` resolves here exactly as it does for `meta.project` inside `extract`.
            Path outbox = new PublishService(cfg).publish(
                    bundle, projectName(context, design), report);

            out.println(OUTPUT_TAB,
                    "<b>Publish Logic to Teamcenter</b><br>" + report.summary().replace("\n", "<br>"));
            JOptionPane.showMessageDialog(context.getParentFrame(),
                    "Published logical design:\n"
                            + bundle.components.size() + " devices/connectors, "
                            + bundle.connections.size() + " wires/nets, "
                            + bundle.signals.size() + " signals.\n\n"
                            + "Outbox: " + outbox.toAbsolutePath(),
                    getName(), JOptionPane.INFORMATION_MESSAGE);
            return true;
        } catch (Exception e) {
            out.println(OUTPUT_TAB, "Publish failed: " + e);
            JOptionPane.showMessageDialog(context.getParentFrame(),
                    "Publish failed: " + e.getMessage(),
                    getName(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    // --- logical design -> bundle -------------------------------------------

    private ImportBundle extract(IXLogicDesign design, IXApplicationContext context,
                                 ImportConfig cfg, ImportReport report) {
        ImportBundle b = new ImportBundle();
        b.meta.schemaVersion = "1.1";
        b.meta.source = "capital-systems-architect";
        b.meta.project = projectName(context, design);
        b.meta.comment = "Published from Capital (logical design '"
                + attr(design, "Name") + "') by the Ixdemex TC Integration plugin.";

        // Property name tried first on every object when deriving its external id.
        String extProp = cfg.externalIdProperty();
        IXConnectivity conn = design.getConnectivity();

        // Maps each device's and connector's host object ID to the id it was published under; wire
        // endpoints and connector parents resolve through it.
        Map<String, String> componentIds = new LinkedHashMap<String, String>();
        // conductor ID -> list of {componentId, pinId} endpoints attached to it
        Map<String, List<String[]>> endpointsByConductor = new LinkedHashMap<String, List<String[]>>();

        // Devices and connectors share this set, so no two components get the same id.
        Set<String> usedComponentIds = new LinkedHashSet<String>();

        // 1. devices
        for (IXDevice dev : conn.getDevices()) {
            ComponentDef c = deviceComponent(dev, "DEVICE", extProp);
            // A taken id gets a suffix: if LDEV-K1 is already used, the next becomes LDEV-K1_2,
            // then LDEV-K1_3.
            c.id = uniquify(c.id, usedComponentIds);
            componentIds.put(dev.getID(), c.id);
            // Device pins are recorded against the device's own published id.
            collectEndpoints(dev, c.id, extProp, endpointsByConductor);
            b.components.add(c);
            report.count("devices published");
        }

        // 2. connectors
        for (IXConnector con : conn.getConnectors()) {
            ComponentDef c = deviceComponent(con, "CONNECTOR", extProp);

            // A name-derived connector id ("LC-...") is prefixed with the parent
            // device's Component_Base_ID (or the device name) so same-named
            // connectors on different devices get distinct ids.
            IXDevice parent = con.getDevice();
            // Only name-derived ids are rewritten; ids from the external property or Element ID
            // stay as they are. Example: connector X1 on a device with base ID "A 1" becomes
            // LC-A_1-X1.
            if (parent != null && c.id.startsWith("LC-")) {
                String baseId = parent.getProperty(COMPONENT_BASE_ID);
                if (baseId == null || baseId.isEmpty()) {
                    baseId = attr(parent, "Name");
                }
                if (baseId != null && !baseId.isEmpty()) {
                    c.id = "LC-" + sanitizeId(baseId) + "-" + c.id.substring("LC-".length());
                }
            }

            c.id = uniquify(c.id, usedComponentIds);
            componentIds.put(con.getID(), c.id);
            // attach pins to the PARENT device id so wire endpoints resolve to devices
            collectEndpoints(con,
                    (parent != null && componentIds.get(parent.getID()) != null)
                            ? componentIds.get(parent.getID()) : c.id,
                    extProp, endpointsByConductor);
            b.components.add(c);
            report.count("connectors published");
        }

        // Wires and nets share this id set, separate from the component set, so a connection may
        // carry the same id as a component.
        Set<String> usedLinkIds = new LinkedHashSet<String>();

        // 3. wires
        for (IXWire wire : conn.getWires()) {
            ConnectionDef cd = new ConnectionDef();
            cd.id = uniquify(conductorId(wire, "LWIRE-", extProp), usedLinkIds);
            cd.name = attr(wire, "Name");
            cd.domain = "ELECTRICAL";
            cd.attributes.put("tcKind", "logic-wire");
            // Fills from/to using the wire ends that have a pin; a component id stays null when
            // the pin's owner was not published.
            wireEndpoints(wire, cd, componentIds, extProp);
            // A wire without two resolved components cannot be a connection, so it is kept as a
            // signal with the same id and name.
            if (cd.fromComponentId == null || cd.toComponentId == null) {
                // unresolvable endpoints -> keep as an unattached signal
                SignalDef s = new SignalDef();
                s.id = cd.id;
                s.name = cd.name;
                s.attributes.put("tcKind", "logic-wire");
                b.signals.add(s);
                report.count("wires without resolvable endpoints (kept as signals)");
                continue;
            }
            IXSignal sig = wire.getSignal();
            if (sig != null) {
                // The signal is referenced only by its external id; no `SignalDef` is created for
                // it here.
                cd.signalIds.add(externalId(sig, extProp));
            }
            b.connections.add(cd);
            report.count("wires published");
        }

        // 4. nets (may join >2 endpoints -> emit a star of point-to-point connections)
        for (IXNet net : conn.getNets()) {
            // Counted before the checks, so nets later kept as signals are included in this count.
            report.count("nets published");
            String netId = uniquify(conductorId(net, "LNET-", extProp), usedLinkIds);
            String netName = attr(net, "Name");
            // Keeping one endpoint per component stops a net that touches two pins of one device
            // from linking that device to itself.
            List<String[]> ends = distinctByComponent(endpointsByConductor.get(net.getID()));
            // Zero or one distinct component leaves nothing to connect, so the net is kept as a
            // signal.
            if (ends.size() < 2) {
                SignalDef s = new SignalDef();
                s.id = netId;
                s.name = netName;
                s.attributes.put("tcKind", "logic-net");
                b.signals.add(s);
                continue;
            }
            String[] first = ends.get(0);
            for (int i = 1; i < ends.size(); i++) {
                String[] e = ends.get(i);
                ConnectionDef cd = new ConnectionDef();
                // Example: net N reaching A, B and C becomes N-1 (A to B) and N-2 (A to C), a star
                // from the first endpoint; with exactly two ends it keeps the bare id N.
                cd.id = ends.size() == 2 ? netId : netId + "-" + i;
                cd.name = netName;
                cd.domain = "ELECTRICAL";
                cd.fromComponentId = first[0];
                cd.fromPortId = first[1];
                cd.toComponentId = e[0];
                cd.toPortId = e[1];
                cd.attributes.put("tcKind", "logic-net");
                b.connections.add(cd);
                report.count("net connections published");
            }
        }

        return b;
    }

    /**
     * Builds the component record, with one port per pin when the object has a pin list. Port ids
     * use the same fallback as the endpoints recorded for wires and nets.
     */
    private ComponentDef deviceComponent(IXObject obj, String type, String extProp) {
        ComponentDef c = new ComponentDef();
        c.id = stableComponentId(obj, type, extProp);
        c.name = attr(obj, "Name");
        c.type = type;
        // DEVICE gives tcKind logic-device; CONNECTOR gives logic-connector.
        c.attributes.put("tcKind", "logic-" + type.toLowerCase(Locale.ROOT));
        // carry the platform base ID along with the component
        String baseId = obj.getProperty(COMPONENT_BASE_ID);
        if (baseId != null && !baseId.isEmpty()) {
            c.attributes.put(COMPONENT_BASE_ID, baseId);
        }
        if (obj instanceof IXAbstractPinList) {
            for (IXAbstractPin pin : ((IXAbstractPinList) obj).getPins()) {
                PortDef p = new PortDef();
                p.id = externalId(pin, extProp);
                p.name = attr(pin, "Name");
                c.ports.add(p);
            }
        }
        return c;
    }

    /** Record each pin's external ID against the given component id, keyed by its conductor. */
    private void collectEndpoints(IXObject pinListOwner, String componentId, String extProp,
                                  Map<String, List<String[]>> endpointsByConductor) {
        // Objects without a pin list contribute no endpoints.
        if (!(pinListOwner instanceof IXAbstractPinList)) {
            return;
        }
        for (IXAbstractPin pin : ((IXAbstractPinList) pinListOwner).getPins()) {
            String pinId = externalId(pin, extProp);
            Set<IXAbstractConductor> conds = pin.getConductors();
            // A null conductor set is skipped, like an empty one.
            if (conds == null) {
                continue;
            }
            for (IXAbstractConductor cond : conds) {
                // A pin on several conductors is listed under each of them, keyed by the
                // conductor's host ID, which the net pass looks up by `net.getID()`.
                endpointsByConductor
                        .computeIfAbsent(cond.getID(), k -> new ArrayList<String[]>())
                        .add(new String[] { componentId, pinId });
            }
        }
    }

    /**
     * Keeps the first endpoint per component in collection order and drops endpoints with a null
     * component; a null input yields an empty list.
     */
    private List<String[]> distinctByComponent(List<String[]> ends) {
        List<String[]> out = new ArrayList<String[]>();
        if (ends == null) {
            return out;
        }
        Set<String> seen = new LinkedHashSet<String>();
        for (String[] e : ends) {
            if (e[0] != null && seen.add(e[0])) {
                out.add(e);
            }
        }
        return out;
    }

    private void wireEndpoints(IXWire wire, ConnectionDef cd,
                               Map<String, String> componentIds, String extProp) {
        // Every pinned end after the first overwrites the to side, so with more than two pinned
        // ends the last one wins.
        boolean first = true;
        for (IXWireEnd we : wire.getWireEnds()) {
            IXAbstractPin pin = we.getPin();
            if (pin == null) {
                continue;
            }
            String componentId = null;
            IXAbstractPinList owner = pin.getOwner();
            // Connector pins resolve to the connector's parent device, matching how
            // `collectEndpoints` attached them.
            if (owner instanceof IXConnector) {
                IXDevice dev = ((IXConnector) owner).getDevice();
                if (dev != null) {
                    componentId = componentIds.get(dev.getID());
                }
            }
            // Falls back to the owner's own published id when there is no parent device or it was
            // not published.
            if (componentId == null && owner != null) {
                componentId = componentIds.get(owner.getID());
            }
            String pinId = externalId(pin, extProp);
            if (first) {
                cd.fromComponentId = componentId;
                cd.fromPortId = pinId;
                first = false;
            } else {
                cd.toComponentId = componentId;
                cd.toPortId = pinId;
            }
        }
    }

    /**
     * Configured property, then Element ID, then host object ID; empty values count as absent.
     */
    private String externalId(IXObject obj, String extProp) {
        String v = obj.getProperty(extProp);
        if (v == null || v.isEmpty()) {
            v = obj.getProperty("Element ID");
        }
        return (v != null && !v.isEmpty()) ? v : obj.getID();
    }

    /** Stable, human-readable component id (ENS Element ID when present). */
    private String stableComponentId(IXObject obj, String type, String extProp) {
        String v = obj.getProperty(extProp);
        if (v == null || v.isEmpty()) {
            v = obj.getProperty("Element ID");
        }
        if (v != null && !v.isEmpty()) {
            return v;
        }
        // Without an external id, a device with base ID B gets B-DEV; otherwise a name gives
        // LDEV-name for devices and LC-name for other types.
        String baseId = obj.getProperty(COMPONENT_BASE_ID);
        if ("DEVICE".equals(type) && baseId != null && !baseId.isEmpty()) {
            return baseId + "-DEV";
        }
        String name = attr(obj, "Name");
        if (name != null) {
            String prefix = "DEVICE".equals(type) ? "LDEV-" : "LC-";
            return prefix + sanitizeId(name);
        }
        // With no name either, the host object ID is used unchanged.
        return obj.getID();
    }

    /**
     * Id for a wire/net: the record's external ID ({@code extProp} -> "Element ID"),
     * else the prefix plus the sanitized name, else the object ID.
     */
    private String conductorId(IXObject obj, String prefix, String extProp) {
        String v = obj.getProperty(extProp);
        if (v == null || v.isEmpty()) {
            v = obj.getProperty("Element ID");
        }
        if (v != null && !v.isEmpty()) {
            return v;
        }
        String name = attr(obj, "Name");
        return name != null ? prefix + sanitizeId(name) : obj.getID();
    }

    /**
     * Replaces every character other than letters, digits, underscore and hyphen with an
     * underscore, then cuts to 40 characters: "K1 main/relay" becomes "K1_main_relay".
     */
    private String sanitizeId(String name) {
        String s = name.replaceAll("[^A-Za-z0-9_-]", "_");
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    /** Makes the id unique within this publish. */
    private String uniquify(String id, Set<String> used) {
        String candidate = id;
        int n = 2;
        // `add` returns false when the candidate is taken; each retry appends the next number to
        // the original id, not to the previous candidate.
        while (!used.add(candidate)) {
            candidate = id + "_" + n++;
        }
        return candidate;
    }

    /**
     * Maps an empty attribute to null so callers test only for null.
     */
    private String attr(IXObject obj, String name) {
        String v = obj.getAttribute(name);
        return (v == null || v.isEmpty()) ? null : v;
    }

    /**
     * Project Name, else design Name, else design ID.
     */
    private String projectName(IXApplicationContext context, IXLogicDesign design) {
        IXProject p = context.getCurrentProject();
        if (p != null) {
            String n = p.getAttribute("Name");
            if (n != null && !n.isEmpty()) {
                return n;
            }
        }
        String n = attr(design, "Name");
        return (n != null) ? n : design.getID();
    }

    /**
     * Lookup order: the tcimport.config system property, then tc-connection.properties beside the
     * plugin jar, then config/tc-connection.properties relative to the working directory.
     */
    private Path resolveConfigPath() {
        String sys = System.getProperty("tcimport.config");
        if (sys != null) {
            // A set property is used as given, without checking that the file exists.
            return Paths.get(sys);
        }
        try {
            // Any failure locating the jar, such as a non-file location or a path with no parent,
            // drops to the relative path.
            Path jar = Paths.get(getClass().getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            Path sib = jar.getParent().resolve("tc-connection.properties");
            if (Files.isRegularFile(sib)) {
                return sib;
            }
        } catch (Exception ignore) {
            // fall through to relative
        }
        return Paths.get("config/tc-connection.properties");
    }
}
