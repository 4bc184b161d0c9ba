/*
 * Holds the whole content of one system-definition file as lists of definitions that refer to each
 * other by file-local id strings. normalize() replaces null lists and maps with empty ones,
 * including those nested in components, networks, connections and parameters, and drops null list
 * entries. Run it after binding and before isEmpty() or merge(), because both dereference the
 * lists without null checks. merge() then appends another bundle's lists to this one, so several
 * files can be combined into one bundle.
 */
package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Intermediate representation of a system-definition package read from a
 * file. All references inside the bundle are expressed by the file-local id
 * strings.
 *
 * The top-level collections are non-null after {@link ImportBundle#normalize()}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImportBundle {

    /** Supported major version of the schema. */
    public static final String SUPPORTED_MAJOR_VERSION = "1";

    /**
     * Each field starts non-null, but a JSON null in the input can overwrite it; normalize()
     * undoes that.
     */
    public Meta meta = new Meta();
    public List<ComponentDef> components = new ArrayList<>();
    public List<FunctionDef> functions = new ArrayList<>();
    public List<AllocationDef> allocations = new ArrayList<>();
    public List<NetworkDef> networks = new ArrayList<>();
    public List<SignalDef> signals = new ArrayList<>();
    public List<MessageDef> messages = new ArrayList<>();
    public List<ConnectionDef> connections = new ArrayList<>();
    public List<RequirementLink> requirementLinks = new ArrayList<>();

    /**
     * Carries file-level descriptive fields only; unlike the definitions, its attributes map
     * starts null, and normalize() leaves it null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Meta {
        public String schemaVersion;
        public String source;
        public String generatedAt;
        public String project;
        public String comment;
        public Map<String, String> attributes;
    }

    /** True if the bundle contains no importable content at all. */
    @JsonIgnore
    public boolean isEmpty() {
        // Meta is not checked, so a bundle with only meta filled in counts as empty; a null list
        // here throws NullPointerException, hence normalize() first.
        return components.isEmpty() && functions.isEmpty() && allocations.isEmpty()
                && networks.isEmpty() && signals.isEmpty() && messages.isEmpty()
                && connections.isEmpty() && requirementLinks.isEmpty();
    }

    /**
     * Replace null collections with empty ones and null attribute maps with
     * empty maps, and drop null entries from the lists.
     */
    public ImportBundle normalize() {
        // Order matters: lists are made non-null before removeIf, and null entries are removed
        // before the loops below read fields of each entry; otherwise either step would throw.
        if (meta == null) meta = new Meta();
        if (components == null) components = new ArrayList<>();
        if (functions == null) functions = new ArrayList<>();
        if (allocations == null) allocations = new ArrayList<>();
        if (networks == null) networks = new ArrayList<>();
        if (signals == null) signals = new ArrayList<>();
        if (messages == null) messages = new ArrayList<>();
        if (connections == null) connections = new ArrayList<>();
        if (requirementLinks == null) requirementLinks = new ArrayList<>();

        components.removeIf(Objects::isNull);
        functions.removeIf(Objects::isNull);
        allocations.removeIf(Objects::isNull);
        networks.removeIf(Objects::isNull);
        signals.removeIf(Objects::isNull);
        messages.removeIf(Objects::isNull);
        connections.removeIf(Objects::isNull);
        requirementLinks.removeIf(Objects::isNull);

        // Within each component the same order holds: ports and parameters lists first, then null
        // entries removed, then each port and parameter is touched.
        for (ComponentDef c : components) {
            if (c.ports == null) c.ports = new ArrayList<>();
            if (c.parameters == null) c.parameters = new ArrayList<>();
            if (c.attributes == null) c.attributes = new LinkedHashMap<>();
            c.ports.removeIf(Objects::isNull);
            c.parameters.removeIf(Objects::isNull);
            for (PortDef p : c.ports) {
                if (p.attributes == null) p.attributes = new LinkedHashMap<>();
            }
            normalizeParameters(c.parameters);
        }
        for (FunctionDef f : functions) {
            if (f.attributes == null) f.attributes = new LinkedHashMap<>();
        }
        for (AllocationDef a : allocations) {
            if (a.attributes == null) a.attributes = new LinkedHashMap<>();
        }
        for (NetworkDef n : networks) {
            if (n.parameters == null) n.parameters = new ArrayList<>();
            if (n.attributes == null) n.attributes = new LinkedHashMap<>();
            n.parameters.removeIf(Objects::isNull);
            normalizeParameters(n.parameters);
        }
        for (SignalDef s : signals) {
            // Signal targets and message signal ids get empty lists here, but null entries inside
            // them are kept, unlike ports and parameters.
            if (s.targetFunctionIds == null) s.targetFunctionIds = new ArrayList<>();
            if (s.attributes == null) s.attributes = new LinkedHashMap<>();
        }
        for (MessageDef m : messages) {
            if (m.signalIds == null) m.signalIds = new ArrayList<>();
            if (m.attributes == null) m.attributes = new LinkedHashMap<>();
        }
        for (ConnectionDef c : connections) {
            if (c.signalIds == null) c.signalIds = new ArrayList<>();
            if (c.parameters == null) c.parameters = new ArrayList<>();
            if (c.attributes == null) c.attributes = new LinkedHashMap<>();
            c.parameters.removeIf(Objects::isNull);
            normalizeParameters(c.parameters);
        }
        for (RequirementLink r : requirementLinks) {
            if (r.attributes == null) r.attributes = new LinkedHashMap<>();
        }
        // Returns this so the call can be chained after binding.
        return this;
    }

    /**
     * Gives each parameter empty values and attributes maps when missing; callers remove null
     * entries first, since a null parameter would throw here.
     */
    private static void normalizeParameters(List<ParameterDef> params) {
        for (ParameterDef p : params) {
            if (p.values == null) p.values = new LinkedHashMap<>();
            if (p.attributes == null) p.attributes = new LinkedHashMap<>();
        }
    }

    /** Append another bundle's content into this one. */
    public void merge(ImportBundle other) {
        // Adds the other bundle's entries by reference and leaves the other bundle unchanged;
        // entries with the same id are both kept, and a null list on either side throws, so both
        // bundles must be normalized.
        components.addAll(other.components);
        functions.addAll(other.functions);
        allocations.addAll(other.allocations);
        networks.addAll(other.networks);
        signals.addAll(other.signals);
        messages.addAll(other.messages);
        connections.addAll(other.connections);
        requirementLinks.addAll(other.requirementLinks);
    }
}
