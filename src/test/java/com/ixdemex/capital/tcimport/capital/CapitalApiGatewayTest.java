/*
 * Exercises CapitalApiGateway on the platform design loaded before each test: how bundle
 * components are matched to design components, which values are written onto them, which signals,
 * messages, allocations and functions are only checked, and how rollback and begin change the
 * gateway's state. Each gateway is built through begin, configured from key/value pairs and opened
 * on the one report whose summary the tests search for warnings.
 */
package com.ixdemex.capital.tcimport.capital;

import capitalhost.CapitalHost;
import com.ixdemex.capital.tcimport.TcFixture;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.model.AllocationDef;
import com.ixdemex.capital.tcimport.model.ComponentDef;
import com.ixdemex.capital.tcimport.model.FunctionDef;
import com.ixdemex.capital.tcimport.model.ImportReport;
import com.ixdemex.capital.tcimport.model.MessageDef;
import com.ixdemex.capital.tcimport.model.ParameterDef;
import com.ixdemex.capital.tcimport.model.SignalDef;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The matching and writing rules of the gateway, on the sample platform design. */
class CapitalApiGatewayTest {

    private IXPlatformArchitectureDesign design;
    /**
     * JUnit creates a new instance per test method by default, so each test starts with an empty
     * report.
     */
    private final ImportReport report = new ImportReport();

    @BeforeEach
    void load() throws Exception {
        // Loaded before each test through a new host context on the sample design file, so one
        // test's writes are not what the next one reads.
        design = (IXPlatformArchitectureDesign)
                new CapitalHost.Context(TcFixture.DESIGNS.resolve("platform.json")).getCurrentDesign();
    }

    private CapitalApiGateway begin(String... keyValues) {
        Properties p = new Properties();
        // Arguments are read as key, value pairs, so begin("import.updateExisting", "false") sets
        // one key and begin() sets none; an odd count throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        CapitalApiGateway gateway = new CapitalApiGateway(ImportConfig.fromProperties(p), design);
        // Upserts rely on this call; the rollback test shows nothing is found after rollback until
        // begin runs again.
        gateway.begin("test", report);
        return gateway;
    }

    private IXComponent component(String id) {
        // Looks up by the design's own ID, such as C1, not by the Teamcenter id; throws
        // NoSuchElementException when absent.
        return design.getComponents().stream().filter(c -> c.getID().equals(id)).findFirst().orElseThrow();
    }

    private static ComponentDef def(String id, String name) {
        ComponentDef c = new ComponentDef();
        c.id = id;
        c.name = name;
        // Derived from the id so assertions can tell which def wrote: def("TC-1002", ...) writes
        // "PN-TC-1002".
        c.partNumber = "PN-" + id;
        return c;
    }

    private String warnings() {
        return report.summary();
    }

    @Test
    void matchesByExternalIdThenByName() {
        CapitalApiGateway g = begin();
        // the id wins over a name that belongs to another element
        assertEquals(UpsertResult.UPDATED, g.upsertComponent(def("TC-1002", "Body Controller")));
        // C2 takes the part number even though the def's name is C1's, and C1 keeps its own
        // BC-2200.
        assertEquals("PN-TC-1002", component("C2").getAttribute("PartNumber"));
        assertEquals("BC-2200", component("C1").getAttribute("PartNumber"));
        // no id match: the name finds it, and the id is written for next time
        assertEquals(UpsertResult.UPDATED, g.upsertComponent(def("TC-9", "Rain Sensor")));
        // The id is stored as the TC_ID property on the component matched by name.
        assertEquals("TC-9", component("C3").getProperty("TC_ID"));

        // Neither id nor name matches, so the result is SKIPPED with a not-found warning; TC-1004
        // does match Washer Pump, but that component is not writable and is skipped with a
        // different warning.
        assertEquals(UpsertResult.SKIPPED, g.upsertComponent(def("TC-8", "Nothing")));
        assertEquals(UpsertResult.SKIPPED, g.upsertComponent(def("TC-1004", "Washer Pump")));
        assertTrue(warnings().contains("Component 'Nothing' (TC-8) not found in the design"), warnings());
        assertTrue(warnings().contains("component Washer Pump is not writable via the plugin API — skipped."), warnings());
        // exists accepts a name as well as an id, but only within the given type: TC-1001 is a
        // component id, so the NETWORK lookup is false.
        assertTrue(g.exists("COMPONENT", "Body Controller"));
        assertFalse(g.exists("NETWORK", "TC-1001"));
    }

    @Test
    void stampsParametersAndAttributesUnlessUpdatesAreOff() {
        // A null name leaves only the id, TC-1001, to find C1.
        ComponentDef c = def("TC-1001", null);
        ParameterDef budget = new ParameterDef();
        budget.name = "mass";
        // mass has no base value and the test expects its budget, 5, rather than its min; gain has
        // a base, 3, which wins over its max of 9.
        budget.values.put("min", "1");
        budget.values.put("budget", "5");
        ParameterDef first = new ParameterDef();
        first.name = "gain";
        first.values.put("base", "3");
        first.values.put("max", "9");
        c.parameters.add(budget);
        c.parameters.add(first);
        c.attributes.put("VOLT", "12");
        // VOLT is stamped as TC_VOLT, while TC_AMP already has the prefix and is not given a
        // second one.
        c.attributes.put("TC_AMP", "2");

        // With updates turned off nothing is written: the part number stays BC-2200 and no
        // parameter property appears.
        begin("import.updateExisting", "false").upsertComponent(c);
        assertEquals("BC-2200", component("C1").getAttribute("PartNumber"));
        assertNull(component("C1").getProperty("TC_PARAM_mass"));

        // The same def through a gateway with default settings does write part number, parameters
        // and attributes.
        begin().upsertComponent(c);
        IXComponent live = component("C1");
        assertEquals("PN-TC-1001", live.getAttribute("PartNumber"));
        assertEquals("5", live.getProperty("TC_PARAM_mass"));
        assertEquals("3", live.getProperty("TC_PARAM_gain"));
        assertEquals("12", live.getProperty("TC_VOLT"));
        assertEquals("2", live.getProperty("TC_AMP"));
    }

    @Test
    void verifiesAssignmentsAndAllocationsWithoutWriting() {
        CapitalApiGateway g = begin();
        SignalDef rain = new SignalDef();
        rain.id = "SIG-1";
        rain.networkId = "NET-LIN-1";
        SignalDef speed = new SignalDef();
        speed.id = "SIG-2";
        speed.name = "WiperSpeedCmd";
        speed.networkId = "NET-LIN-1";
        MessageDef status = new MessageDef();
        status.id = "MSG-1";
        status.networkId = "NET-LIN-1";
        // Signals and messages are only checked against the design: a match gives VERIFIED, while
        // WiperSpeedCmd, not assigned to NET-LIN-1, gives SKIPPED and a warning.
        assertEquals(UpsertResult.VERIFIED, g.upsertSignal(rain));
        assertEquals(UpsertResult.SKIPPED, g.upsertSignal(speed));
        assertEquals(UpsertResult.VERIFIED, g.upsertMessage(status));
        assertTrue(warnings().contains("Signal 'WiperSpeedCmd' is not assigned to carrier 'NET-LIN-1'"), warnings());

        AllocationDef byName = new AllocationDef();
        byName.functionId = "FN-102";
        // The component side of an allocation may be a component name instead of a Teamcenter id.
        byName.componentId = "Rain Sensor";
        AllocationDef elsewhere = new AllocationDef();
        elsewhere.functionId = "FN-101";
        elsewhere.componentId = "TC-1002";
        assertEquals(UpsertResult.VERIFIED, g.upsertAllocation(byName));
        // FN-101 is not allocated to TC-1002 in the design, so the pair is skipped rather than
        // created.
        assertEquals(UpsertResult.SKIPPED, g.upsertAllocation(elsewhere));
        FunctionDef unallocated = new FunctionDef();
        unallocated.id = "FN-100";
        // A function with no allocation in the design is skipped.
        assertEquals(UpsertResult.SKIPPED, g.upsertFunction(unallocated));
    }

    @Test
    void rollbackMarksTheRunFailedAndBeginResetsIt() {
        CapitalApiGateway g = begin();
        // Rollback without any writes still marks the run failed.
        g.rollback();
        assertTrue(g.hasFailed());
        // the index is dropped: nothing is found until the next begin
        assertEquals(UpsertResult.SKIPPED, g.upsertComponent(def("TC-1001", null)));
        g.begin("again", report);
        assertFalse(g.hasFailed());
        // After begin the same def that was skipped just before is matched and UPDATED.
        assertEquals(UpsertResult.UPDATED, g.upsertComponent(def("TC-1001", null)));
    }
}
