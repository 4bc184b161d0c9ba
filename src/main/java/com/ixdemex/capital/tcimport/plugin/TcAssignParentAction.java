/*
 * Lets the user pick a structural parent from the live Teamcenter structure and stamps its id as
 * the TC_PARENT_ID property on the components selected in a platform architecture design. execute
 * checks the selection, calls loadStructure, and passes the result to pickParent, which builds a
 * tree by recursing through addNode over a parent-to-children map. It then writes the chosen id to
 * each writable component and reports which ones were updated and which were skipped. Any
 * exception inside execute ends in an error dialog and a false return.
 */
package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.api.IXWriteableObject;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXAttributeSetter;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.model.ComponentDef;
import com.ixdemex.capital.tcimport.model.ImportBundle;
import com.ixdemex.capital.tcimport.source.TeamcenterRestAdapter;

import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Assigns a structural <b>parent</b> to existing Capital components, so the next
 * publish rolls them up under it in Teamcenter (common Logical BOM).
 * <p>
 * The pick list is the <b>live Teamcenter structure</b> shown as a tree; the
 * selected components get the property {@code TC_PARENT_ID} set to the chosen
 * node's id.
 */
public class TcAssignParentAction implements IXPlatformArchitectureDesignAction {

  /**
   * The same tab name as the functional publish action's output tab.
   */
  private static final String OUTPUT_TAB = "Teamcenter Publish";

  @Override public String getName() { return "Assign Structure Parent..."; }

  @Override
  public String getDescription() {
    return "Pick the Teamcenter structure element the selected component(s) nest under "
      + "— stamps TC_PARENT_ID for the publish roll-up.";
  }
  @Override public String getVersion() { return "2512.0.1"; }
  @Override public String getLongDescription() {
    return "Shows the live MIL-STD-1808 structure from Teamcenter as a tree; the chosen node "
      + "becomes the structural parent (TC_PARENT_ID) of every selected component, so the "
      + "next publish nests them under it in the common Logical BOM.";
  }
  @Override public Integer getMnemonicKey() { return null; }
  @Override public Icon getSmallIcon() { return null; }
  @Override public boolean isReadOnly() { return false; }
  @Override
  public IXAction.Trigger[] getTriggers() {
    return new IXAction.Trigger[] { IXAction.Trigger.MainMenu, IXAction.Trigger.ContextMenu };
  }
  @Override public boolean isAvailable(IXApplicationContext context) {
    // A null current design fails the instanceof test, so the action is off.
    return context.getCurrentDesign() instanceof IXPlatformArchitectureDesign;
  }

  @SuppressWarnings("unchecked")
  @Override public boolean execute(IXApplicationContext context) {
    try {
      // The unchecked cast relies on the class filter passed in; a null or empty result is handled
      // just below.
      Set<IXComponent> selected = (Set<IXComponent>) context.getSelectedObjects(IXComponent.class);
      if (selected == null || selected.isEmpty()) {
        JOptionPane.showMessageDialog(context.getParentFrame(),
          "Select one or more components on the diagram first,\n"
            + "then run Assign Structure Parent again.", getName(), JOptionPane.INFORMATION_MESSAGE);
        return false;
      }

      // An empty bundle is treated like a failed load; exceptions thrown while loading go to the
      // catch instead.
      ImportBundle structure = loadStructure(context);
      if (structure == null || structure.components.isEmpty()) {
        JOptionPane.showMessageDialog(context.getParentFrame(),
          "Could not load the Teamcenter structure (is tc-service running?).",
          getName(), JOptionPane.ERROR_MESSAGE);
        return false;
      }

      // Null covers Cancel, closing the dialog, OK with nothing selected, and picking the
      // synthetic root, whose Choice id is null.
      String parentId = pickParent(context, structure, selected);
      if (parentId == null) {
        return false;                    // cancelled or nothing picked
      }

      List<String> updated = new ArrayList<>();
      List<String> readOnly = new ArrayList<>();
      // A component is written only if it is an IXWriteableObject with a non-null attribute
      // setter; every other component is listed as read-only.
      for (IXComponent component : selected) {
        String name = component.getAttribute("Name");
        boolean ok = false;
        if (component instanceof IXWriteableObject) {
          IXAttributeSetter setter = ((IXWriteableObject) component).getAttributeSetter();
          if (setter != null) {
            setter.addProperty("TC_PARENT_ID", parentId);
            ok = true;
          }
        }
        if (ok) {
          // A null Name falls back to the component id, but an empty Name is kept as it is.
          updated.add(name != null ? name : component.getID());
        } else {
          readOnly.add(name != null ? name : component.getID());
        }
      }

      StringBuilder msg = new StringBuilder();
      // For example, two components named A and B under P-7 give "2 component(s) now nest under:"
      // followed by P-7 and one bullet line each for A and B.
      msg.append(updated.size()).append(" component(s) now nest under:\n    ").append(parentId)
         .append("\n\n");
      for (String n : updated) msg.append("  • ").append(n).append("\n");
      if (!readOnly.isEmpty()) {
        msg.append("\nNot writable (skipped): ").append(String.join(", ", readOnly));
      }
      msg.append("\nPublish to Teamcenter to roll them up.");
      context.getOutputWindow().println(OUTPUT_TAB, "<b>Assign Structure Parent</b><br>"
        + updated.size() + " component(s) → " + parentId);
      JOptionPane.showMessageDialog(context.getParentFrame(), msg.toString(), getName(),
        JOptionPane.INFORMATION_MESSAGE);
      // Returns false when every component was read-only, even though the summary dialog is still
      // shown.
      return !updated.isEmpty();
    } catch (Exception e) {
      JOptionPane.showMessageDialog(context.getParentFrame(), "Assign failed: " + e.getMessage(),
        getName(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  // ---------------------------------------------------------------- structure

  /** Loads the live Teamcenter structure through the REST adapter. */
  private ImportBundle loadStructure(IXApplicationContext context) throws Exception {
    ImportConfig config = ImportConfig.load(resolveConfigPath());
    // A project name is passed only when tcProject is "auto", ignoring case, and then it is
    // resolved from the current design; otherwise the adapter gets null.
    String projectName = "auto".equalsIgnoreCase(config.tcProject())
      ? TcBrowserUi.resolveProjectName(context.getCurrentDesign()) : null;
    // The fetched bundle is normalized before pickParent indexes its components.
    return new TeamcenterRestAdapter(config, projectName).fetchBundle().normalize();
  }

  /** A structure node: id → the value stamped as TC_PARENT_ID. */
  private static final class Choice {
    /**
     * Null only for the synthetic root node, which execute treats the same as no choice.
     */
    final String id;
    final String label;
    Choice(String id, String label) { this.id = id; this.label = label; }
    /**
     * JTree's default renderer shows the user object's toString, so the label becomes the visible
     * node text.
     */
    @Override public String toString() { return label; }
  }

  /** Shows the structure as a tree; returns the picked node's id, or null on cancel. */
  private String pickParent(IXApplicationContext context, ImportBundle structure,
                            Set<IXComponent> selected) {
    Map<String, ComponentDef> byId = new LinkedHashMap<>();
    // Components with a null id cannot be parents; when two components share an id, the later one
    // replaces the earlier in the map.
    for (ComponentDef c : structure.components) if (c.id != null) byId.put(c.id, c);
    Map<String, List<ComponentDef>> children = new LinkedHashMap<>();
    for (ComponentDef c : structure.components) {
      // This test is the exact negation of the root test below, so each component is either a
      // child or a root. For example, A with no parent, B under A, and C under an unknown X give
      // roots A and C and children {A: [B]}.
      if (c.parentId != null && byId.containsKey(c.parentId) && !c.parentId.equals(c.id)) {
        children.computeIfAbsent(c.parentId, k -> new ArrayList<>()).add(c);
      }
    }
    List<ComponentDef> roots = new ArrayList<>();
    for (ComponentDef c : structure.components) {
      // A self-parent becomes a root, which keeps addNode from recursing forever; components in a
      // longer parent loop are reached from no root and so are not shown.
      if (c.parentId == null || !byId.containsKey(c.parentId) || c.parentId.equals(c.id)) {
        roots.add(c);
      }
    }

    DefaultMutableTreeNode root = new DefaultMutableTreeNode(
      new Choice(null, "Structure (" + structure.meta.project + ")"));
    for (ComponentDef r : roots) addNode(root, r, children);

    JTree tree = new JTree(root);
    tree.setRootVisible(true);
    // getRowCount is read again on each pass, and expanding a row adds its children as new rows,
    // so the loop expands the whole tree.
    for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
    JScrollPane scroll = new JScrollPane(tree);
    scroll.setPreferredSize(new Dimension(430, 420));

    String subject = selected.size() == 1
      ? "\"" + selected.iterator().next().getAttribute("Name") + "\""
      : selected.size() + " selected components";
    int answer = JOptionPane.showConfirmDialog(context.getParentFrame(), scroll,
      "Where does " + subject + " live in the structure?",
      JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (answer != JOptionPane.OK_OPTION) {
      return null;
    }
    // With several nodes selected, getSelectionPath returns only the first path, so only that node
    // counts.
    TreePath sel = tree.getSelectionPath();
    if (sel == null) {
      JOptionPane.showMessageDialog(context.getParentFrame(),
        "No structure element was selected.", getName(), JOptionPane.INFORMATION_MESSAGE);
      return null;
    }
    // The cast holds because every node built here carries a Choice.
    return ((Choice) ((DefaultMutableTreeNode) sel.getLastPathComponent()).getUserObject()).id;
  }

  private void addNode(DefaultMutableTreeNode parent, ComponentDef node,
                       Map<String, List<ComponentDef>> children) {
    // A node with milStd1808 level 2 and name Hull is labelled "[2] Hull"; with no name, its id is
    // used instead.
    String level = node.attributes != null ? node.attributes.get("milStd1808") : null;
    String prefix = (level != null && !level.isEmpty()) ? "[" + level + "] " : "";
    DefaultMutableTreeNode n = new DefaultMutableTreeNode(
      new Choice(node.id, prefix + (node.name != null ? node.name : node.id)));
    parent.add(n);
    List<ComponentDef> kids = children.get(node.id);
    if (kids != null) {
      // Depth-first recursion; siblings keep the order they have in structure.components.
      for (ComponentDef k : kids) addNode(n, k, children);
    }
  }

  /**
   * A set tcimport.config property wins even if that file does not exist. A null code source or
   * jar parent throws here, is caught, and leads to the relative default, which resolves against
   * the working directory.
   */
  private Path resolveConfigPath() {
    String override = System.getProperty("tcimport.config");
    if (override != null) {
      return Paths.get(override);
    }
    try {
      Path jar = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
      Path beside = jar.getParent().resolve("tc-connection.properties");
      if (Files.isRegularFile(beside)) {
        return beside;
      }
    } catch (Exception ignored) {
      // fall through to the default location
    }
    return Paths.get("config/tc-connection.properties");
  }
}
