/*
 * Runs the assign-parent action on the platform sample with a scripted picker, then reads
 * TC_PARENT_ID back off the components. The first handler records every row the parent tree offers
 * and selects row 1, and the second accepts the summary. A second test removes the design's
 * selection and expects the action to fail with a prompt to select components.
 */
package com.ixdemex.capital.tcimport.plugin;

import capitalhost.CapitalHost;
import com.ixdemex.capital.tcimport.TcFixture;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JTree;

import static com.ixdemex.capital.tcimport.plugin.TcImportActionTest.byId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TcAssignParentActionTest {

    @TempDir
    Path dir;

    @Test
    void stampsThePickedParentOnTheSelection() throws Exception {
        CapitalHost.Context context = new CapitalHost.Context(TcFixture.DESIGNS.resolve("platform.json"));
        StringBuilder rows = new StringBuilder();
        // seed(null, ...) is the same call the source tests use for the bundle fetched when no
        // project is named. The first Dialogs handler receives the picker pane.
        try (TcFixture tc = TcFixture.start(dir).seed(null, TcFixture.EXAMPLE);
             Dialogs dialogs = new Dialogs(pane -> {
                 // The tree is searched for inside the pane's message component, not the pane
                 // itself.
                 JTree tree = Dialogs.find((java.awt.Component) pane.getMessage(), JTree.class);
                 for (int i = 0; i < tree.getRowCount(); i++) {
                     rows.append(tree.getPathForRow(i).getLastPathComponent()).append('|');
                 }
                 // Row 0 is the structure root, so row 1 picks Vehicle Body, which the summary
                 // then reports as TC-1000.
                 tree.setSelectionRow(1);
                 return JOptionPane.OK_OPTION;
             }, Dialogs.OK)) {
            assertTrue(new TcAssignParentAction().execute(context));
            // The count is 2 because the sample design selects C1 and C2.
            assertTrue(dialogs.text().contains("2 component(s) now nest under:\n    TC-1000"), dialogs.text());
        }
        // The rows were captured before the selection, in display order. They are checked after
        // the dialogs close, so a failure here is not mixed into the dialog answers.
        assertEquals("Structure (Demo Vehicle)|[1] Vehicle Body|[2] Body Controller|Wiper Motor|Rain Sensor|",
                rows.toString());
        Set<IXComponent> components = ((IXPlatformArchitectureDesign) context.getCurrentDesign()).getComponents();
        assertEquals("TC-1000", byId(components, "C1").getProperty("TC_PARENT_ID"));
        assertEquals("TC-1000", byId(components, "C2").getProperty("TC_PARENT_ID"));
        // C3 was not selected, so it gets no parent property.
        assertNull(byId(components, "C3").getProperty("TC_PARENT_ID"));
    }

    @Test
    void asksForASelectionFirst() throws Exception {
        Path design = dir.resolve("none-selected.json");
        // The selected entry is removed together with its trailing comma so the file stays valid
        // JSON.
        Files.writeString(design, Files.readString(TcFixture.DESIGNS.resolve("platform.json"))
                .replace("\"selected\": [\"C1\", \"C2\"],", ""));
        try (Dialogs dialogs = new Dialogs(Dialogs.OK)) {
            assertFalse(new TcAssignParentAction().execute(new CapitalHost.Context(design)));
            assertTrue(dialogs.text().startsWith("Select one or more components on the diagram first"));
        }
    }
}
