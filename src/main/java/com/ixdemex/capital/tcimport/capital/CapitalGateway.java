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

/**
 * Abstraction over the systems-model write surface.
 *
 * <p>Implemented by {@link CapitalApiGateway}, which works on a live architecture design through
 * the plugin API, and by {@link DryRunGateway}, which writes nothing and only prints what an
 * upsert would do.
 *
 * <p>{@link #begin} starts an import run, the {@code upsert*} methods process its items, and
 * {@link #commit} / {@link #rollback} end it.
 *
 * <p>{@link UpsertResult} is a pure outcome code.
 */
public interface CapitalGateway {
    /** Start an import run, reporting to {@code report}. */
    void begin(String label, ImportReport report);

    /** Locate and update a component (part/revision/attributes) in the design. */
    UpsertResult upsertComponent(ComponentDef def);

    /** Verify a function is allocated in this design. Functions are never created here. */
    UpsertResult upsertFunction(FunctionDef def);

    /** Locate and update a network (protocol/baud/parameters) in the design. */
    UpsertResult upsertNetwork(NetworkDef def);

    /** Verify a signal is present in the design and assigned to its network. */
    UpsertResult upsertSignal(SignalDef def);

    /** Verify a message is present in the design and assigned to its network. */
    UpsertResult upsertMessage(MessageDef def);

    /** Verify a function is allocated to its component; warns if not (verification only). */
    UpsertResult upsertAllocation(AllocationDef def);

    /** Verify both endpoint components exist in the design; warns if not (verification only). */
    UpsertResult upsertConnection(ConnectionDef def);

    /** Stamp a requirement link property onto its target. */
    UpsertResult upsertRequirementLink(RequirementLink def);

    /** True when an element of this type with this id is known to the gateway. */
    boolean exists(String elementType, String id);

    /** End the import run successfully. */
    void commit();

    /** End the import run as failed. */
    void rollback();
}
