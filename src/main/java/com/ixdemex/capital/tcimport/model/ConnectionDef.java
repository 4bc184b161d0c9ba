/*
 * Describes a link from one component port to another by file-local ids, with an optional network
 * id, carried signal ids, parameters and attributes; Jackson ignores unknown JSON properties when
 * binding it.
 */
package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection linking two component ports,
 * optionally traversing a network and carrying signals.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectionDef {
    public String id;
    public String name;
    public String domain;
    public String fromComponentId;
    public String fromPortId;
    public String toComponentId;
    public String toPortId;
    public List<String> signalIds = new ArrayList<>();
    public String networkId;
    public List<ParameterDef> parameters = new ArrayList<>();
    public Map<String, String> attributes = new LinkedHashMap<>();

    /**
     * Null port ids and a null domain drop their parts, so ids C1, P2 and C3 with no to-port and
     * domain "CAN" give "Connection[X1 'n' C1:P2 -- C3 (CAN)]".
     */
    @Override public String toString() {
        return "Connection[" + id + " '" + name + "' "
                + fromComponentId + (fromPortId != null ? ":" + fromPortId : "")
                + " -- "
                + toComponentId + (toPortId != null ? ":" + toPortId : "")
                + (domain != null ? " (" + domain + ")" : "") + "]";
    }
}
