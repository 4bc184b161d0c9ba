/*
 * One port of a component with optional direction and type text and string attributes; Jackson
 * ignores unknown JSON properties when binding it.
 */
package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/** A port on a component. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PortDef {
    public String id;
    public String name;
    public String direction;
    public String type;
    public Map<String, String> attributes = new LinkedHashMap<>();

    /**
     * Type and direction appear only when non-null, type first, e.g. "Port[P1 'tx' CAN out]".
     */
    @Override public String toString() {
        return "Port[" + id + " '" + name + "'"
                + (type != null ? " " + type : "")
                + (direction != null ? " " + direction : "") + "]";
    }
}
