/*
 * A network by id with protocol text, an optional baud rate, parameters and attributes; Jackson
 * ignores unknown JSON properties when binding it.
 */
package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A network (bus/link domain) that components connect to. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkDef {
    public String id;
    public String name;
    public String protocol;
    public Long baudRate;
    public List<ParameterDef> parameters = new ArrayList<>();
    public Map<String, String> attributes = new LinkedHashMap<>();

    @Override public String toString() {
        return "Network[" + id + " '" + name + "' " + protocol
                + (baudRate != null ? " @" + baudRate + "bps" : "") + "]";
    }
}
