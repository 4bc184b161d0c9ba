/*
 * Prints what an import run would do instead of touching any design. begin and commit or rollback
 * print marker lines around the run, and each upsert prints one indented line built from the
 * definition's own text form. Each upsert returns a fixed outcome that does not depend on the
 * definition. exists is handed to an optional resolver.
 */
package com.ixdemex.capital.tcimport.capital;

import com.ixdemex.capital.tcimport.model.AllocationDef;
import com.ixdemex.capital.tcimport.model.ComponentDef;
import com.ixdemex.capital.tcimport.model.ConnectionDef;
import com.ixdemex.capital.tcimport.model.FunctionDef;
import com.ixdemex.capital.tcimport.model.ImportReport;
import com.ixdemex.capital.tcimport.model.MessageDef;
import com.ixdemex.capital.tcimport.model.NetworkDef;
import com.ixdemex.capital.tcimport.model.RequirementLink;
import com.ixdemex.capital.tcimport.model.SignalDef;

import java.io.PrintStream;

/**
 * A {@link CapitalGateway} that performs no writes — it prints what an upsert <em>would</em> do
 * and returns an optimistic outcome. {@link #exists} is answered by the optional
 * {@link ExistsResolver}; without one, nothing is reported as present.
 */
public class DryRunGateway implements CapitalGateway {

    private final PrintStream out;
    /**
     * May be null, in which case exists answers false for every type and id.
     */
    private final ExistsResolver existsResolver;

    /** No existing elements known — every element reads as absent. */
    public DryRunGateway(PrintStream out) {
        this(out, null);
    }

    /** Uses {@code existsResolver} to answer {@link #exists}. */
    public DryRunGateway(PrintStream out, ExistsResolver existsResolver) {
        this.out = out;
        this.existsResolver = existsResolver;
    }

    /**
     * Prints to standard output and has no resolver.
     */
    public DryRunGateway() {
        this(System.out, null);
    }

    @Override
    public void begin(String label, ImportReport report) {
        out.println("-- begin: " + label);
    }

    @Override
    public UpsertResult upsertComponent(ComponentDef def) {
        out.println("   would sync attributes onto " + def);
        // Reports CREATED here and for carriers below, an outcome the live gateway never returns,
        // so outcome tallies from a dry run can differ from a live run.
        return UpsertResult.CREATED;
    }

    @Override
    public UpsertResult upsertFunction(FunctionDef def) {
        out.println("   would verify " + def);
        return UpsertResult.VERIFIED;
    }

    @Override
    public UpsertResult upsertNetwork(NetworkDef def) {
        out.println("   would sync attributes onto carrier " + def);
        return UpsertResult.CREATED;
    }

    @Override
    public UpsertResult upsertSignal(SignalDef def) {
        out.println("   would verify carrier assignment of " + def);
        return UpsertResult.VERIFIED;
    }

    @Override
    public UpsertResult upsertMessage(MessageDef def) {
        out.println("   would verify carrier assignment of " + def);
        return UpsertResult.VERIFIED;
    }

    @Override
    public UpsertResult upsertAllocation(AllocationDef def) {
        out.println("   would verify " + def);
        return UpsertResult.VERIFIED;
    }

    @Override
    public UpsertResult upsertConnection(ConnectionDef def) {
        out.println("   would verify " + def);
        return UpsertResult.VERIFIED;
    }

    @Override
    public UpsertResult upsertRequirementLink(RequirementLink def) {
        // Reported as UPDATED, the same result the live gateway gives when it writes a link.
        out.println("   would stamp " + def);
        return UpsertResult.UPDATED;
    }

    @Override
    public boolean exists(String elementType, String id) {
        // Short-circuits on a null resolver, so the resolver is only called when one was given.
        return existsResolver != null && existsResolver.exists(elementType, id);
    }

    @Override
    public void commit() {
        out.println("-- commit (dry run, nothing written)");
    }

    @Override
    public void rollback() {
        out.println("-- rollback (dry run, nothing written)");
    }

    /** Answers whether an element of the given type and external-id already exists. */
    public interface ExistsResolver {
        boolean exists(String elementType, String id);
    }
}
