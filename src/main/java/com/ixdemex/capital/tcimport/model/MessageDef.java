/*
 * A named group of signal ids, optionally tied to a network id, with string attributes; Jackson
 * ignores unknown JSON properties when binding it.
 */
package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A bus message: a named container carrying one or more signals. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageDef {
    public String id;
    public String name;
    public List<String> signalIds = new ArrayList<>();
    public String networkId;
    public Map<String, String> attributes = new LinkedHashMap<>();

    /**
     * The signal list is shown only when non-empty; isEmpty() throws if a JSON null replaced the
     * list before normalize() ran.
     */
    @Override public String toString() {
        return "Message[" + id + " '" + name + "'" + (!signalIds.isEmpty() ? " signals=" + signalIds : "")
                + (networkId != null ? " on=" + networkId : "") + "]";
    }
}
