package com.ixdemex.capital.tcimport.capital;

/** Per-item outcome code returned by a {@link CapitalGateway}. */
public enum UpsertResult {
    CREATED("created"), UPDATED("updated"), VERIFIED("verified"), SKIPPED("skipped");

    /**
     * Each label is its constant's name in lower case.
     */
    private final String label;

    UpsertResult(String label) {
        this.label = label;
    }

    /** Lower-case label of the outcome. */
    public String label() { return label; }
}
