/*
 * One signal with its id, an optional source function id, target function ids and network id, plus
 * attributes; Jackson ignores unknown JSON properties when binding it.
 */
package com.ixdemex.capital.tcimport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An individual signal; optionally carried on a network. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignalDef {
    public String id;
    public String name;
    public String sourceFunctionId;
    public List<String> targetFunctionIds = new ArrayList<>();
    public String networkId;
    public Map<String, String> attributes = new LinkedHashMap<>();

    /**
     * Each optional part is appended only when set; the targets check calls isEmpty() on
     * targetFunctionIds, so that list must be non-null, as it is after normalize().
     */
    @Override public String toString() {
        return "Signal[" + id + " '" + name + "'"
                + (sourceFunctionId != null ? " from=" + sourceFunctionId : "")
                + (!targetFunctionIds.isEmpty() ? " to=" + targetFunctionIds : "")
                + (networkId != null ? " on=" + networkId : "") + "]";
    }
}
