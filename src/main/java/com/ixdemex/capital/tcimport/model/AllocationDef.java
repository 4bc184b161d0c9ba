/*
 * Holds one pairing of a function id with a component id, plus free-form string attributes;
 * Jackson ignores unknown JSON properties when binding it.
 */
package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/** A Function -> Component allocation. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AllocationDef {
    public String functionId;
    public String componentId;
    public Map<String, String> attributes = new LinkedHashMap<>();

    /**
     * Joins the two ids with "->", so "F1" and "C7" give "F1->C7"; a null id shows as the text
     * "null".
     */
    public String pairKey() { return functionId + "->" + componentId; }
    @Override public String toString() { return "Allocation[" + functionId + " -> " + componentId + "]"; }
}
