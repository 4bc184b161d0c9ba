/*
 * Runs the import action against the platform sample while the fixture serves a bundle, then
 * inspects the host design's components, functions, carriers and signals. Answering OK applies the
 * bundle after a dry-run summary. Cancelling, or serving a bundle that fails validation, leaves
 * the design as it was loaded.
 */
package com.ixdemex.capital.tcimport.plugin;

import capitalhost.CapitalHost;
import com.ixdemex.capital.tcimport.TcFixture;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TcImportActionTest {

    @TempDir
    Path dir;

    /**
     * Shared with the assign-parent test. It throws NoSuchElementException when no object has the
     * id.
     */
    static <T extends IXObject> T byId(Collection<T> objects, String id) {
        return objects.stream().filter(o -> o.getID().equals(id)).findFirst().orElseThrow();
    }

    /**
     * These tests always open the platform sample, hence the cast.
     */
    private static IXPlatformArchitectureDesign platform(CapitalHost.Context context) {
        return (IXPlatformArchitectureDesign) context.getCurrentDesign();
    }

    @Test
    void okAppliesTheVerifiedBundle() throws Exception {
        CapitalHost.Context context = new CapitalHost.Context(TcFixture.DESIGNS.resolve("platform.json"));
        try (TcFixture tc = TcFixture.start(dir).seed(null, TcFixture.EXAMPLE); Dialogs dialogs = new Dialogs(Dialogs.OK)) {
            assertTrue(new TcImportAction().execute(context));
            // The first dialog shows the dry-run report, and the OK answer lets the action go on
            // to change the design.
            assertTrue(dialogs.text().contains("=== DRY RUN (no changes written) ===\n  components created"),
                    dialogs.text());
        }
        IXPlatformArchitectureDesign design = platform(context);
        IXComponent controller = byId(design.getComponents(), "C1");
        assertEquals("BC-2201", controller.getAttribute("PartNumber"));
        // Parameters are stored as TC_PARAM_<name> properties, as with mass at 0.40. Other bundle
        // fields become TC_-prefixed properties such as TC_supplier.
        assertEquals("0.40", controller.getProperty("TC_PARAM_mass"));
        assertEquals("Example Corp", controller.getProperty("TC_supplier"));
        // matched by Name, so it now carries the Teamcenter id
        assertEquals("TC-1003", byId(design.getComponents(), "C3").getProperty("TC_ID"));
        // Each requirement link is stored as a REQ_<id> property holding the link type and
        // requirement name, separated by "|".
        assertEquals("satisfies|Wipers shall start within 1 s of rain",
                byId(controller.getFunctions(), "F1").getProperty("REQ_REQ-10"));
        assertEquals("19200", byId(design.getCarriers(), "K1").getProperty("TC_BAUD_RATE"));
        assertEquals("trace|Rain intensity every 100 ms", byId(design.getSignals(), "S1").getProperty("REQ_REQ-12"));
    }

    @Test
    void cancelWritesNothing() throws Exception {
        CapitalHost.Context context = new CapitalHost.Context(TcFixture.DESIGNS.resolve("platform.json"));
        try (TcFixture tc = TcFixture.start(dir).seed(null, TcFixture.EXAMPLE); Dialogs dialogs = new Dialogs(Dialogs.CANCEL)) {
            assertFalse(new TcImportAction().execute(context));
            // Only the dry-run dialog appeared before the Cancel answer stopped the action.
            assertEquals(1, dialogs.messages.size());
        }
        // The part number keeps its loaded value, and C3 gains no TC_ID.
        assertEquals("BC-2200", byId(platform(context).getComponents(), "C1").getAttribute("PartNumber"));
        assertNull(byId(platform(context).getComponents(), "C3").getProperty("TC_ID"));
    }

    @Test
    void aBrokenBundleStopsAtValidation() throws Exception {
        Path broken = dir.resolve("broken.json");
        // Raising schemaVersion to 2.0 is enough to fail validation.
        Files.writeString(broken, Files.readString(TcFixture.EXAMPLE).replace("\"schemaVersion\": \"1.0\"",
                "\"schemaVersion\": \"2.0\""));
        CapitalHost.Context context = new CapitalHost.Context(TcFixture.DESIGNS.resolve("platform.json"));
        try (TcFixture tc = TcFixture.start(dir).seed(null, broken); Dialogs dialogs = new Dialogs(Dialogs.OK)) {
            assertFalse(new TcImportAction().execute(context));
            // This is the only text shown, so no dry-run summary was displayed.
            assertEquals("Validation failed - see the 'Teamcenter Import' output tab.\n", dialogs.text());
        }
        assertEquals("BC-2200", byId(platform(context).getComponents(), "C1").getAttribute("PartNumber"));
    }
}
