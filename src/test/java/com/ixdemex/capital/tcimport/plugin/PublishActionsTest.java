/*
 * Runs each publish action against a design opened in a host context, then reads the one JSON file
 * the action writes to the fixture's outbox back into an ImportBundle and checks it field by
 * field. The publish helper requires four things before it parses the file: the action is
 * available, execute succeeds, the dialog text names the outbox, and the outbox holds exactly one
 * file. The platform, functional and logic tests use the shared sample designs. Two further tests
 * write small designs inline, to pin id de-duplication and the fallback from a function or signal
 * to its sources.
 */
package com.ixdemex.capital.tcimport.plugin;

import capitalhost.CapitalHost;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdemex.capital.tcimport.TcFixture;
import com.ixdemex.capital.tcimport.capital.DryRunGateway;
import com.ixdemex.capital.tcimport.engine.ImportEngine;
import com.ixdemex.capital.tcimport.model.ComponentDef;
import com.ixdemex.capital.tcimport.model.ConnectionDef;
import com.ixdemex.capital.tcimport.model.ImportBundle;
import com.ixdemex.capital.tcimport.model.SignalDef;
import com.ixdemex.capital.tcimport.source.FileSourceAdapter;
import com.mentor.chs.plugin.action.IXAction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each publish action on its sample design, through the outbox file it writes. */
class PublishActionsTest {

    /**
     * A single mapper serves every test, because it is only used to read bundles back.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Each test gets a fresh directory and passes it to TcFixture.start, so fixtures from
     * different tests never share an outbox.
     */
    @TempDir
    Path dir;

    /** Runs the action on the design and reads back its single outbox file. */
    private ImportBundle publish(IXAction action, Path design, TcFixture tc) throws Exception {
        // The context opens the design file, and the action reads its current design from the
        // context.
        CapitalHost.Context context = new CapitalHost.Context(design);
        // Every prompt is answered with OK while the shown text is recorded. The block closes
        // before the outbox is listed, so the file is read only after the action has finished.
        try (Dialogs dialogs = new Dialogs(Dialogs.OK)) {
            assertTrue(action.isAvailable(context));
            // The recorded dialog text is the failure message, so a failed execute shows what the
            // action reported.
            assertTrue(action.execute(context), dialogs.text());
            // The report must name this fixture's outbox, which ties the dialog to the directory
            // read below.
            assertTrue(dialogs.text().contains("Outbox: " + tc.outbox), dialogs.text());
        }
        // Files.list keeps a directory stream open, hence the try-with-resources.
        try (var files = Files.list(tc.outbox)) {
            List<Path> all = files.collect(Collectors.toList());
            // Exactly one file must exist: none, or a second write, fails here before any parsing.
            assertEquals(1, all.size());
            return JSON.readValue(all.get(0).toFile(), ImportBundle.class);
        }
    }

    /**
     * Returns the first match or throws NoSuchElementException, so a missing id fails the test at
     * the lookup instead of with a null later.
     */
    private static <T> T find(List<T> items, java.util.function.Predicate<T> test) {
        return items.stream().filter(test).findFirst().orElseThrow();
    }

    @Test
    void platformPublishCarriesTheWholeDesignAndPosts() throws Exception {
        // Posting is switched on by this property, which is what puts "Demo Vehicle Platform.json"
        // into the fixture's data directory for the final check.
        try (TcFixture tc = TcFixture.start(dir, "publish.postEnabled=true")) {
            ImportBundle b = publish(new TcPublishAction(), TcFixture.DESIGNS.resolve("platform.json"), tc);

            // Component order follows the design, and C3 is published under its host id while the
            // others carry TC- ids.
            assertEquals(List.of("TC-1001", "TC-1002", "C3", "TC-1004"),
                    b.components.stream().map(c -> c.id).collect(Collectors.toList()));
            ComponentDef controller = b.components.get(0);
            assertEquals("ELECTRONICS", controller.domain);
            assertEquals("ELECTRICAL", b.components.get(1).domain);
            assertEquals("unit>=1", controller.effectivity);
            assertEquals(List.of("I1", "I1b"), controller.ports.stream().map(p -> p.id).collect(Collectors.toList()));
            assertEquals("mass", controller.parameters.get(0).name);
            assertEquals(Map.of("budget", "0.35"), controller.parameters.get(0).values);
            assertEquals("Example Corp", controller.attributes.get("Supplier"));
            // TC_ID becomes the component id and is not repeated in the attribute map.
            assertFalse(controller.attributes.containsKey("TC_ID"));
            // Each requirement link is flattened to id, link type, target type, target id and
            // name, with links joined by semicolons. The expected string holds a single link.
            assertEquals("REQ-20 satisfies COMPONENT TC-1001 Controller shall work up to 85 C",
                    b.requirementLinks.stream().map(r -> r.requirementId + " " + r.linkType + " " + r.targetType
                            + " " + r.targetId + " " + r.requirementName).collect(Collectors.joining(";")));

            assertEquals(List.of("FN-101", "FN-103", "FN-102"), b.functions.stream().map(f -> f.id).collect(Collectors.toList()));
            // pairKey joins the function id and component id with an arrow, as in FN-101->TC-1001.
            // The order matches the function list above.
            assertEquals(List.of("FN-101->TC-1001", "FN-103->TC-1002", "FN-102->C3"),
                    b.allocations.stream().map(a -> a.pairKey()).collect(Collectors.toList()));
            assertEquals("Body LIN", b.networks.get(0).attributes.get("Name"));

            SignalDef rain = find(b.signals, s -> s.id.equals("SIG-1"));
            assertEquals("FN-102", rain.sourceFunctionId);
            assertEquals(List.of("FN-101"), rain.targetFunctionIds);
            assertEquals("NET-LIN-1", rain.networkId);
            // SIG-2 publishes with a null networkId rather than an empty string.
            assertNull(find(b.signals, s -> s.id.equals("SIG-2")).networkId);
            assertEquals("NET-LIN-1", b.messages.get(0).networkId);

            // There are three connections. The first joins port I1 on TC-1001 to I3 on C3 over
            // NET-LIN-1 and carries SIG-1, while the third carries no signals at all.
            assertEquals(3, b.connections.size());
            ConnectionDef first = b.connections.get(0);
            assertEquals("CONN-1 TC-1001:I1 -> C3:I3 NET-LIN-1 [SIG-1] Body Controller - Rain Sensor via Body LIN",
                    first.id + " " + first.fromComponentId + ":" + first.fromPortId + " -> " + first.toComponentId
                            + ":" + first.toPortId + " " + first.networkId + " " + first.signalIds + " " + first.name);
            assertTrue(b.connections.get(2).signalIds.isEmpty());

            // the published design is a valid bundle, and Teamcenter now holds it under the project
            assertFalse(new ImportEngine(new FileSourceAdapter(tc.data.resolve("Demo Vehicle Platform.json")),
                    new DryRunGateway(new PrintStream(new ByteArrayOutputStream())), true).run().hasErrors());
        }
    }

    @Test
    void functionalPublishCarriesFunctionsAndSignalEndpoints() throws Exception {
        // The default fixture has posting off, so only the outbox file is checked.
        try (TcFixture tc = TcFixture.start(dir)) {
            ImportBundle b = publish(new TcFunctionalPublishAction(), TcFixture.DESIGNS.resolve("functional.json"), tc);
            assertEquals("Wiper Functions", b.meta.project);
            // Here the functions come back in FN-101, FN-102, FN-103 order, whereas the platform
            // test expects FN-103 before FN-102.
            assertEquals(List.of("FN-101", "FN-102", "FN-103"), b.functions.stream().map(f -> f.id).collect(Collectors.toList()));
            SignalDef rain = b.signals.get(0);
            assertEquals("FN-102", rain.sourceFunctionId);
            assertEquals(List.of("FN-101"), rain.targetFunctionIds);
            SignalDef speed = b.signals.get(1);
            // The second signal keeps the id S2, while its endpoints still publish as FN- ids.
            assertEquals("S2", speed.id);
            assertEquals("FN-101", speed.sourceFunctionId);
            assertEquals(List.of("FN-103"), speed.targetFunctionIds);
        }
    }

    @Test
    void logicPublishCarriesDevicesConnectorsWiresAndNets() throws Exception {
        try (TcFixture tc = TcFixture.start(dir)) {
            ImportBundle b = publish(new TcLogicPublishAction(), TcFixture.DESIGNS.resolve("logic.json"), tc);
            assertEquals("Demo Vehicle", b.meta.project);
            // Devices are listed first, then connectors. Device ids carry a -DEV suffix or an
            // LDEV- prefix, and connector ids join LC-, the owning device's base and the connector
            // name.
            assertEquals(List.of("TC-1001-DEV", "TC-1002-DEV", "LDEV-Rain_Sensor",
                    "LC-TC-1001-X1", "LC-TC-1002-X1", "LC-Rain_Sensor-X2"),
                    b.components.stream().map(c -> c.id).collect(Collectors.toList()));
            // Index 3 is the first connector, and its ports are its pins J1-1 and J1-2.
            assertEquals(List.of("J1-1", "J1-2"), b.components.get(3).ports.stream().map(p -> p.id).collect(Collectors.toList()));
            // Wires and nets both become connections, kept apart by the LWIRE- and LNET- prefixes.
            // The net entry carries an empty signal list.
            assertEquals(List.of("LWIRE-W1 TC-1001-DEV:J1-1 -> TC-1002-DEV:J2-1 [SIG-2]",
                    "LNET-LIN TC-1001-DEV:J1-2 -> LDEV-Rain_Sensor:J3-1 []"),
                    b.connections.stream().map(c -> c.id + " " + c.fromComponentId + ":" + c.fromPortId + " -> "
                            + c.toComponentId + ":" + c.toPortId + " " + c.signalIds).collect(Collectors.toList()));
            // a wire with one resolvable end stays a signal
            assertEquals("LWIRE-W2_spare", b.signals.get(0).id);
        }
    }

    @Test
    void logicDevicesAndConnectorsThatShareABaseIdGetDistinctIds() throws Exception {
        // Both devices share base id TC-9 and both connectors are named X1, so ids built only from
        // those values would collide.
        Path design = dir.resolve("twins.json");
        // The JSON is written with single quotes so the Java literal stays readable. The replace
        // turns them into double quotes before the file is written.
        Files.writeString(design, ("{'design':'LD','objects':["
                + "{'id':'LD','type':'IXLogicDesign','devices':['DA','DB'],'connectors':['CA','CB'],'wires':['W']},"
                + "{'id':'DA','type':'IXDevice','properties':{'Component_Base_ID':'TC-9'}},"
                + "{'id':'DB','type':'IXDevice','properties':{'Component_Base_ID':'TC-9'}},"
                + "{'id':'CA','type':'IXConnector','attributes':{'Name':'X1'},'device':'DA','pins':['PA']},"
                + "{'id':'CB','type':'IXConnector','attributes':{'Name':'X1'},'device':'DB','pins':['PB']},"
                + "{'id':'PA','type':'IXAbstractPin','owner':'CA','conductors':['W']},"
                + "{'id':'PB','type':'IXAbstractPin','owner':'CB','conductors':['W']},"
                + "{'id':'W','type':'IXWire','wireEnds':['EA','EB']},"
                + "{'id':'EA','type':'IXWireEnd','pin':'PA'},{'id':'EB','type':'IXWireEnd','pin':'PB'}]}")
                .replace('\'', '"'));
        try (TcFixture tc = TcFixture.start(dir)) {
            ImportBundle b = publish(new TcLogicPublishAction(), design, tc);
            // The second device and the second connector each get a _2 suffix, following the order
            // in which the design lists them.
            assertEquals(List.of("TC-9-DEV", "TC-9-DEV_2", "LC-TC-9-X1", "LC-TC-9-X1_2"),
                    b.components.stream().map(c -> c.id).collect(Collectors.toList()));
            ConnectionDef wire = b.connections.get(0);
            // The wire's ends resolve through pin, connector and device to the de-duplicated ids,
            // so the two ends differ instead of both being TC-9-DEV.
            assertEquals("TC-9-DEV -> TC-9-DEV_2", wire.fromComponentId + " -> " + wire.toComponentId);
        }
    }

    @Test
    void platformIdsAndEndpointsFallBackToSourcesAndSharedSignalsMakeAStar() throws Exception {
        // FA has no TC_ID and names G as its source function, and signal S has no TC_ID but names
        // S0 as its source conductor. All three components map S.
        Path design = dir.resolve("sources.json");
        Files.writeString(design, ("{'design':'D','objects':["
                + "{'id':'D','type':'IXPlatformArchitectureDesign','components':['A','B','C'],'signals':['S']},"
                + "{'id':'A','type':'IXComponent','properties':{'TC_ID':'TC-A'},'functions':['FA'],'mappings':['MA']},"
                + "{'id':'B','type':'IXComponent','properties':{'TC_ID':'TC-B','TC_PROVENANCE':'supplier',"
                + "'effectivity':'unit>=5'},'functions':['FB'],'mappings':['MB']},"
                + "{'id':'C','type':'IXComponent','properties':{'TC_ID':'TC-C'},'mappings':['MC']},"
                + "{'id':'FA','type':'IXFunction','sourceFunctions':['G'],'pins':['AP']},"
                + "{'id':'G','type':'IXFunction','properties':{'TC_ID':'FN-G'},'pins':['GP']},"
                + "{'id':'FB','type':'IXFunction','properties':{'TC_ID':'FN-B'},'pins':['BP']},"
                + "{'id':'GP','type':'IXAbstractPin','attributes':{'Direction':'OUT'},'owner':'G'},"
                + "{'id':'BP','type':'IXAbstractPin','attributes':{'Direction':'In'},'owner':'FB'},"
                + "{'id':'AP','type':'IXAbstractPin','attributes':{'Direction':'In'},'owner':'FA'},"
                + "{'id':'S','type':'IXFunctionSignal','sourceConductors':['S0']},"
                + "{'id':'S0','type':'IXFunctionSignal','properties':{'TC_ID':'SIG-0'},'abstractPins':['BP','GP','AP']},"
                + "{'id':'MA','type':'IXComponentMapping','signal':'S'},"
                + "{'id':'MB','type':'IXComponentMapping','signal':'S'},"
                + "{'id':'MC','type':'IXComponentMapping','signal':'S'}]}").replace('\'', '"'));
        try (TcFixture tc = TcFixture.start(dir)) {
            ImportBundle b = publish(new TcPublishAction(), design, tc);
            // FA is published as FN-G, B's function as FN-B, and C has no function, which gives
            // two functions.
            assertEquals(List.of("FN-G", "FN-B"), b.functions.stream().map(f -> f.id).collect(Collectors.toList()));
            ComponentDef supplied = b.components.get(1);
            // TC_PROVENANCE moves into the provenance field, while the effectivity property stays
            // an ordinary attribute.
            assertEquals("supplier", supplied.provenance);
            assertEquals("unit>=5", supplied.attributes.get("effectivity"));
            // FA's own pin counts under FN-G, the id that FA is published as
            SignalDef s = b.signals.get(0);
            // The id comes from S0, and the source is G's OUT pin. FA's In pin counts under FN-G,
            // which is already the source, so FN-B from BP is the only target.
            assertEquals("SIG-0 FN-G [FN-B]", s.id + " " + s.sourceFunctionId + " " + s.targetFunctionIds);
            // Because all three components map the same signal, the connections run from A to each
            // of the others, two links rather than all three pairs, and each one is flagged
            // multiDrop.
            assertEquals(List.of("CONN-1 TC-A-TC-B [SIG-0] true", "CONN-2 TC-A-TC-C [SIG-0] true"),
                    b.connections.stream().map(c -> c.id + " " + c.fromComponentId + "-" + c.toComponentId + " "
                            + c.signalIds + " " + c.attributes.get("multiDrop")).collect(Collectors.toList()));
        }
    }
}
