/*
 * Describes one component by file-local id, with an optional parent id, part number and revision,
 * and owns its ports, parameters and string attributes; Jackson ignores unknown JSON properties
 * when binding it.
 */
package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A component definition. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentDef {
    public String id;
    public String name;
    public String type;
    public String domain;
    public String partNumber;
    public String revision;
    public String description;
    public String parentId;
    public String provenance;
    public String effectivity;
    /**
     * These collections start empty, but a JSON null can overwrite them; ImportBundle.normalize()
     * restores ports, parameters and attributes but leaves domains as bound.
     */
    public List<String> domains = new ArrayList<>();
    public List<PortDef> ports = new ArrayList<>();
    public List<ParameterDef> parameters = new ArrayList<>();
    public Map<String, String> attributes = new LinkedHashMap<>();

    /**
     * Part number and revision are appended only when non-null, e.g. "Component[C1 'Pump' type=ECU
     * pn=123]".
     */
    @Override public String toString() {
        return "Component[" + id + " '" + name + "' type=" + type
                + (partNumber != null ? " pn=" + partNumber : "")
                + (revision != null ? " rev=" + revision : "") + "]";
    }
}
