package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/** Link between a requirement and an imported entity. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequirementLink {
    public String requirementId;
    public String requirementName;
    public String targetType;
    public String targetId;
    /** Link kind; shown as "trace" when not set. */
    public String linkType;
    public Map<String, String> attributes = new LinkedHashMap<>();

    @Override public String toString() {
        // "trace" is used only for display. linkType itself stays null, and a missing target
        // prints "null:null".
        return "ReqLink[" + requirementId + " " + (linkType != null ? linkType : "trace")
                + " " + targetType + ":" + targetId + "]";
    }
}
