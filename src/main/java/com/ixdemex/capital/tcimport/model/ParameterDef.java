package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named parameter with an optional unit and its values. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterDef {
    public String name;
    public String unit;
    /** Context key -> value. */
    public Map<String, String> values = new LinkedHashMap<>();
    public Map<String, String> attributes = new LinkedHashMap<>();

    @Override public String toString() {
        // Values print in insertion order as a map, e.g. "Param[gain (dB) {base=3}]".
        return "Param[" + name + (unit != null ? " (" + unit + ")" : "") + " " + values + "]";
    }
}
