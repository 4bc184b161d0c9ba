package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/** A function definition. Functions form a tree via parentId. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FunctionDef {
    public String id;
    public String name;
    public String description;
    /** Function id of the parent in the hierarchy; null for root functions. */
    public String parentId;
    public Map<String, String> attributes = new LinkedHashMap<>();

    /**
     * The parent is shown only when set, so root functions print without it.
     */
    @Override public String toString() {
        return "Function[" + id + " '" + name + "'" + (parentId != null ? " parent=" + parentId : "") + "]";
    }
}
