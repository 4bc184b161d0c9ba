package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXProject;
import com.mentor.chs.plugin.IXApplicationContext;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.model.AllocationDef;
import com.ixdemex.capital.tcimport.model.ComponentDef;
import com.ixdemex.capital.tcimport.model.ConnectionDef;
import com.ixdemex.capital.tcimport.model.FunctionDef;
import com.ixdemex.capital.tcimport.model.ImportBundle;
import com.ixdemex.capital.tcimport.model.MessageDef;
import com.ixdemex.capital.tcimport.model.NetworkDef;
import com.ixdemex.capital.tcimport.model.ParameterDef;
import com.ixdemex.capital.tcimport.model.PortDef;
import com.ixdemex.capital.tcimport.model.RequirementLink;
import com.ixdemex.capital.tcimport.model.SignalDef;
import com.ixdemex.capital.tcimport.source.FileSourceAdapter;
import com.ixdemex.capital.tcimport.source.TeamcenterRestAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The TC Browser tree panel: a tree-table with a Domain column on the right.
 */
class TcBrowserUi {

    private String designName;

    /** Sets the design name used as the Teamcenter project when the configuration says "auto". */
    void setDesignName(String designName) {
        this.designName = designName;
    }

    /**
     * Re-anchors the panel when the active design changes.
     *
     * @param designName The new project name, or {@code null} when no design is active.
     */
    void followContext(String designName) {
        // Equal names, including both null, skip the reload. Before createPanel only the name is
        // stored, and createPanel performs the first load itself.
        if (java.util.Objects.equals(this.designName, designName)) {
            return;
        }
        this.designName = designName;
        if (panel != null) {
            reload();
        }
    }

    /**
     * Resolves the Teamcenter project name from the application's current design: the design
     * property {@code TC_ID} or {@code Element ID} first, then the project attribute {@code Name},
     * then the design name.
     *
     * @param context The CHS application context, or {@code null}.
     * @return The TC project name, or {@code null} when none of these yields a name.
     */
    static String resolveProjectName(IXApplicationContext context) {
        if (context == null) {
            return null;
        }
        IXDesign design = context.getCurrentDesign();
        if (design != null) {
            // An empty TC_ID falls through to Element ID, and an empty Element ID falls through to
            // the project name.
            String tcId = firstNonEmpty(design.getProperty("TC_ID"), design.getProperty("Element ID"));
            if (tcId != null) {
                return tcId;
            }
        }
        // Unlike resolveProjectName(IXDesign), this overload prefers the project's Name over the
        // design name.
        IXProject project = context.getCurrentProject();
        if (project != null) {
            String name = project.getAttribute("Name");
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        // The design name is returned as-is, so the result can be empty or null.
        return design != null ? design.getAttribute("Name") : null;
    }

    /**
     * Design-to-project name rule. Resolves the explicit {@code TC_ID} design property first,
     * then the {@code Element ID} property, then the design name.
     *
     * @param design The active design, or {@code null}.
     * @return The project name, or {@code null} when {@code design} is {@code null}.
     */
    static String resolveProjectName(IXDesign design) {
        if (design == null) {
            return null;
        }
        String name = firstNonEmpty(design.getProperty("TC_ID"), design.getProperty("Element ID"));
        // The design name is returned as-is, so the result can be empty or null even for a
        // non-null design.
        return name != null ? name : design.getAttribute("Name");
    }

    private static String firstNonEmpty(String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null && !candidate.isEmpty()) {
                return candidate;
            }
        }
        return null;
    }

    /** Tree node payload: a label plus the detail text shown for the selection. */
    private static final class Item {

        /** The tree-node label. */
        final String label;

        /** The detail text shown for the selection. */
        final String detail;

        /** The Domain column text for this item's row. */
        final String domain;

        /**
         * Creates an item with an empty Domain column.
         *
         * @param label The tree-node label.
         * @param detail The detail text.
         */
        Item(String label, String detail) {
            this(label, detail, "");
        }

        /**
         * Creates an item.
         *
         * @param label The tree-node label.
         * @param detail The detail text.
         * @param domain The Domain column text.
         */
        Item(String label, String detail, String domain) {
            this.label = label;
            this.detail = detail;
            // Null becomes empty, so the Domain column never shows "null".
            this.domain = domain != null ? domain : "";
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Short "Domain" column labels; unmapped domains show their upper-cased name as-is. */
    private static final java.util.Map<String, String> DOMAIN_ABBREV = java.util.Map.of(
            "ELECTRICAL", "ELEC",
            "ELECTRONICS", "ELEX",
            "SOFTWARE", "SW",
            "HYDRAULIC", "HYD",
            "MECHANICAL", "MECH",
            "PNEUMATIC", "PNEU",
            "SYSTEM", "SYS");

    /**
     * Builds the Domain column value for one element: every domain the element participates in,
     * abbreviated, joined with {@code " +"} (for example {@code "ELEX +ELEC"}).
     *
     * @param domains The participated domains (may be null).
     * @param primary The primary domain, used when {@code domains} is empty.
     * @return The short labels joined with {@code " +"}, or empty.
     */
    private static String domainColumn(List<String> domains, String primary) {
        // Uses the domains list when it is non-empty, otherwise the primary domain alone. For
        // example, ["electronics", "Electrical"] gives "ELEX +ELEC", and primary "thermal" with no
        // list gives "THERMAL".
        List<?> list = domains != null && !domains.isEmpty()
                ? domains
                : (primary != null && !primary.isEmpty() ? List.of(primary) : List.of());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // Locale.ROOT keeps upper-casing independent of the user's locale, so keys match the
            // map. A null list entry becomes "NULL".
            String key = String.valueOf(list.get(i)).toUpperCase(java.util.Locale.ROOT);
            String label = DOMAIN_ABBREV.getOrDefault(key, key);
            sb.append(i > 0 ? " +" : "").append(label);
        }
        return sb.toString();
    }

    private JPanel panel;
    private JTree tree;
    private DefaultTreeModel treeModel;
    private JTable table;
    private TreeTableModel tableModel;
    private JTextArea details;
    private JLabel status;
    /** The newest load; a load that a later reload() superseded drops its result. */
    private SwingWorker<LoadedBundle, Void> latestLoad;

    /** Bundle plus its source note, produced off the EDT and rendered on it. */
    private static final class LoadedBundle {

        /** The loaded bundle. */
        final ImportBundle bundle;

        /** A one-line description of where the data came from. */
        final String sourceNote;

        LoadedBundle(ImportBundle bundle, String sourceNote) {
            this.bundle = bundle;
            this.sourceNote = sourceNote;
        }
    }

    /**
     * Creates the panel: tree-table (top) and detail pane (bottom).
     *
     * @return The panel to embed.
     */
    JPanel createPanel() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Teamcenter");
        treeModel = new DefaultTreeModel(rootNode);
        // The tree renders the Element column, painting itself onto the table's cells.
        TreeTableCellRenderer renderer = new TreeTableCellRenderer(treeModel);
        tree = renderer;
        tree.setRootVisible(true);
        tree.setRowHeight(18);

        tableModel = new TreeTableModel();
        table = new JTable(tableModel);
        table.setRowHeight(18);
        table.setShowGrid(false);
        // Zero spacing lets each painted tree row fill its cell exactly, matching the 18-pixel row
        // geometry the renderer translates by.
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Keyed by the class that getColumnClass returns for column 0, so the tree renders and
        // edits only the Element column.
        table.setDefaultRenderer(TreeTableModel.class, renderer);
        table.setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
        table.getColumnModel().getColumn(0).setPreferredWidth(320);
        table.getColumnModel().getColumn(1).setPreferredWidth(120);
        table.getColumnModel().getColumn(1).setMaxWidth(220);

        // Row count changes when nodes expand/collapse; refresh the table.
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                // The table's row count is read from tree.getRowCount(). Without this event the
                // table keeps its old row count after an expand or collapse and shows rows for
                // stale paths.
                tableModel.fireTableDataChanged();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                tableModel.fireTableDataChanged();
            }
        });

        // Keep the tree selection in step with the table and show the selected item's details.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            int row = table.getSelectedRow();
            if (row < 0) {
                return;
            }
            // Keeps the tree's selection in step with the table so the tree and the details pane
            // agree.
            tree.setSelectionRow(row);
            TreePath path = tree.getPathForRow(row);
            // The path is null when the row is past the tree's rows. Category nodes and the root
            // carry Items too, so they also show details.
            Object userObject = path != null ? ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() : null;
            if (userObject instanceof Item && details != null) {
                details.setText(((Item) userObject).detail);
                details.setCaretPosition(0);
            }
        });

        details = new JTextArea(5, 20);
        details.setEditable(false);
        details.setLineWrap(true);
        details.setWrapStyleWord(true);
        details.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        status = new JLabel(" ");
        status.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));

        JButton refresh = new JButton("Refresh");
        refresh.addActionListener(e -> reload());

        JPanel toolbar = new JPanel(new BorderLayout());
        toolbar.add(status, BorderLayout.CENTER);
        toolbar.add(refresh, BorderLayout.EAST);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(details));
        // The table keeps three quarters of any extra height, and the details pane gets the rest.
        split.setResizeWeight(0.75);

        panel = new JPanel(new BorderLayout());
        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(split, BorderLayout.CENTER);

        reload();
        return panel;
    }

    /** Drops references to the UI components on plugin unload. */
    void destroy() {
        // Clearing panel also tells an in-flight load to discard its result.
        panel = null;
        tree = null;
        treeModel = null;
        table = null;
        tableModel = null;
        details = null;
        status = null;
    }

    /**
     * The tree drawn into the table's name column: paints onto the table's canvas (translated to
     * its row) and registers as the cell renderer.
     */
    private final class TreeTableCellRenderer extends JTree implements TableCellRenderer {

        /** The table row currently being painted. */
        private int visibleRow;

        TreeTableCellRenderer(TreeModel model) {
            super(model);
        }

        @Override
        public void setBounds(int x, int y, int width, int height) {
            // Full table height: rendered rows share the table's row geometry.
            super.setBounds(x, 0, width, table != null ? table.getHeight() : height);
        }

        @Override
        public void paint(Graphics g) {
            // Shifts the canvas up by the painted row's offset so that row lands in the cell being
            // rendered. For example, row 3 at 18 px is drawn from y = -54. This only lines up
            // while the tree and table row heights are equal, and both are set to 18.
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        @Override
        public Component getTableCellRendererComponent(JTable renderTable, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Match the table's selection background for the painted row.
            setBackground(isSelected ? renderTable.getSelectionBackground() : renderTable.getBackground());
            this.visibleRow = row;
            return this;
        }
    }

    /** Adapts the tree's rows and nodes to the table model. */
    private final class TreeTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            // After destroy() the table reports no rows instead of touching a released tree.
            return tree != null ? tree.getRowCount() : 0;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Element" : "Domain";
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? TreeTableModel.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Column 0 must stay editable. Otherwise JTable never asks the editor's
            // isCellEditable, and clicks would no longer expand or select tree nodes.
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            TreePath path = tree != null ? tree.getPathForRow(row) : null;
            if (path == null) {
                // An empty cell is returned for rows the tree no longer has.
                return "";
            }
            Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            if (column == 0) {
                return userObject;
            }
            return userObject instanceof Item ? ((Item) userObject).domain : "";
        }
    }

    /** Hands the editor the live tree component. */
    private final class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {

        @Override
        public Component getTableCellEditorComponent(JTable editTable, Object value, boolean isSelected, int row, int column) {
            return tree;
        }

        @Override
        public Object getCellEditorValue() {
            return null;
        }

        @Override
        public boolean isCellEditable(EventObject event) {
            // Forward clicks to the tree so node selection and expansion still work.
            if (event instanceof MouseEvent && tree != null) {
                MouseEvent mouseEvent = (MouseEvent) event;
                // The table's coordinates are passed through unchanged. They hit the right tree
                // node only because the tree spans the full table height from y = 0 and the
                // Element column starts at the table's left edge.
                tree.dispatchEvent(new MouseEvent(tree, mouseEvent.getID(), mouseEvent.getWhen(),
                        mouseEvent.getModifiersEx(), mouseEvent.getX(), mouseEvent.getY(),
                        mouseEvent.getClickCount(), mouseEvent.isPopupTrigger()));
            }
            // Always false, so no editing session ever starts. The editor exists only to route
            // clicks on column 0 into the tree.
            return false;
        }
    }

    /**
     * Reloads the tree from the configured source off the EDT (live Teamcenter when the
     * configuration selects it and the endpoint is reachable, the demo bundle otherwise).
     */
    void reload() {
        // Dereferences status, so this needs createPanel to have built the components first.
        // createPanel calls reload() only after status exists.
        status.setText("Loading…");
        latestLoad = new SwingWorker<LoadedBundle, Void>() {
            @Override
            protected LoadedBundle doInBackground() {
                try {
                    return loadBundle();
                } catch (Exception e) {
                    // Never fail silently: fall back to the demo bundle and say why.
                    return new LoadedBundle(demoBundle(),
                            "Sample data (source unavailable: " + brief(e.getMessage()) + ")");
                }
            }

            @Override
            protected void done() {
                try {
                    LoadedBundle loaded = get();
                    // destroy() may run while the worker is still loading. In that case panel is
                    // null and the result is dropped rather than written into released components.
                    // A later reload() supersedes this one, so its older result is dropped too.
                    if (panel != null && latestLoad == this) {
                        rebuildTree(loaded.bundle.normalize(), loaded.sourceNote);
                    }
                } catch (Exception e) {
                    if (status != null) {
                        status.setText("Load failed: " + brief(e.getMessage()));
                    }
                }
            }
        };
        latestLoad.execute();
    }

    /**
     * Rebuilds the tree from the normalized bundle on the EDT.
     *
     * @param bundle The normalized bundle.
     * @param statusText The status-bar text.
     */
    private void rebuildTree(ImportBundle bundle, String statusText) {
        // The comment line is appended only when it is present.
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(new Item(
                "Teamcenter: " + bundle.meta.project,
                "Source: " + bundle.meta.source + "\nSchema: " + bundle.meta.schemaVersion
                        + "\nGenerated: " + bundle.meta.generatedAt
                        + (bundle.meta.comment != null ? "\n\n" + bundle.meta.comment : "")));

        // Assemble the component hierarchy from parent links; components whose parent is
        // outside the bundle, or is themselves, become roots.
        java.util.Map<String, ComponentDef> byId = new java.util.LinkedHashMap<>();
        for (ComponentDef component : bundle.components) {
            // Components without an id cannot be parents and are never looked up as one.
            if (component.id != null) {
                byId.put(component.id, component);
            }
        }
        java.util.Map<String, List<ComponentDef>> childrenByParent = new java.util.LinkedHashMap<>();
        for (ComponentDef component : bundle.components) {
            String parent = component.parentId;
            // A component is placed under a parent only if that parent is in the bundle and is not
            // the component itself. Such parents must have a non-null id to be in byId.
            if (parent != null && byId.containsKey(parent) && !parent.equals(component.id)) {
                childrenByParent.computeIfAbsent(parent, key -> new java.util.ArrayList<>()).add(component);
            }
        }
        DefaultMutableTreeNode structureNode = category(top, "Structure", bundle.components.size());
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (ComponentDef component : bundle.components) {
            boolean isRoot = component.parentId == null
                    || !byId.containsKey(component.parentId) || component.parentId.equals(component.id);
            if (isRoot) {
                addComponentNode(structureNode, component, childrenByParent, shown);
            }
        }

        DefaultMutableTreeNode functionsNode = category(top, "Functions", bundle.functions.size());
        for (FunctionDef function : bundle.functions) {
            add(functionsNode, function.name, "Id: " + function.id
                    + (function.parentId != null ? "\nParent: " + function.parentId : "")
                    + "\nDescription: " + nvl(function.description)
                    + attributes(function.attributes));
        }

        DefaultMutableTreeNode allocationsNode = category(top, "Allocations", bundle.allocations.size());
        for (AllocationDef allocation : bundle.allocations) {
            add(allocationsNode, allocation.functionId + "  →  " + allocation.componentId,
                    "Function: " + allocation.functionId + "\nComponent: " + allocation.componentId
                            + attributes(allocation.attributes));
        }

        // Carriers: the bundle's networks.
        DefaultMutableTreeNode carriersNode = category(top, "Carriers", bundle.networks.size());
        for (NetworkDef network : bundle.networks) {
            add(carriersNode, network.name + (network.protocol != null ? "  [" + network.protocol + "]" : ""),
                    "Id: " + network.id + "\nProtocol: " + nvl(network.protocol)
                            + (network.baudRate != null ? "\nBaud rate: " + network.baudRate + " bps" : "")
                            + attributes(network.attributes));
        }

        DefaultMutableTreeNode signalsNode = category(top, "Signals", bundle.signals.size());
        for (SignalDef signal : bundle.signals) {
            add(signalsNode, signal.name, "Id: " + signal.id + "\nSource function: " + nvl(signal.sourceFunctionId)
                    + "\nTarget functions: " + signal.targetFunctionIds
                    + "\nCarrier: " + nvl(signal.networkId)
                    + attributes(signal.attributes));
        }

        // Messages: bundles of signals on a carrier.
        DefaultMutableTreeNode messagesNode = category(top, "Messages", bundle.messages.size());
        for (MessageDef message : bundle.messages) {
            add(messagesNode, message.name, "Id: " + message.id + "\nSignals: " + message.signalIds
                    + "\nCarrier: " + nvl(message.networkId)
                    + attributes(message.attributes));
        }

        // Connections: component-level links carrying a Domain and optional parameters.
        DefaultMutableTreeNode connectionsNode = category(top, "Connections", bundle.connections.size());
        for (ConnectionDef connection : bundle.connections) {
            addWithDomain(connectionsNode, connection.fromComponentId + "  —  " + connection.toComponentId,
                    connection.domain,
                    "Id: " + connection.id + "\nName: " + nvl(connection.name)
                            + "\nFrom: " + connection.fromComponentId
                            + (connection.fromPortId != null ? " : " + connection.fromPortId : "")
                            + "\nTo: " + connection.toComponentId
                            + (connection.toPortId != null ? " : " + connection.toPortId : "")
                            + (connection.networkId != null ? "\nCarrier: " + connection.networkId : "")
                            + (!connection.signalIds.isEmpty() ? "\nSignals: " + connection.signalIds : "")
                            + parameters(connection.parameters)
                            + attributes(connection.attributes));
        }

        DefaultMutableTreeNode requirementsNode = category(top, "Requirements", bundle.requirementLinks.size());
        for (RequirementLink link : bundle.requirementLinks) {
            add(requirementsNode, link.requirementId + "  (" + link.linkType + ")",
                    "Requirement: " + link.requirementId + "\nText: " + nvl(link.requirementName)
                            + "\nLink: " + link.linkType + " " + link.targetType + " " + link.targetId
                            + attributes(link.attributes));
        }

        treeModel.setRoot(top);
        // getRowCount() grows as each row expands, so this loop also reaches newly revealed rows
        // and ends with every node expanded. Each expansion also fires a table refresh through the
        // expansion listener.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        // Guards against a tree rebuilt without a table model, in which case no table refresh is
        // needed.
        if (tableModel != null) {
            tableModel.fireTableDataChanged();
        }
        status.setText(statusText);
        details.setText("Select an element to see its details.");
    }

    /**
     * Adds a component node and recursively its children.
     *
     * @param parent The parent tree node.
     * @param component The component to add.
     * @param childrenByParent Children keyed by parent id.
     * @param shown Ids already shown (so a component shared between two parents anchors only once).
     */
    private void addComponentNode(DefaultMutableTreeNode parent, ComponentDef component,
            java.util.Map<String, List<ComponentDef>> childrenByParent, java.util.Set<String> shown) {
        // Components without an id are never recorded, so they are never skipped as repeats. A
        // repeated id, for example a child listed under two parents, is shown only at its first
        // position.
        if (component.id != null && !shown.add(component.id)) {
            return;
        }
        String milStd = component.attributes != null ? component.attributes.get("milStd1808") : null;
        StringBuilder label = new StringBuilder();
        if (milStd != null && !milStd.isEmpty()) {
            label.append("[").append(milStd).append("] ");
        }
        // Falls back to the id when there is no name.
        label.append(component.name != null ? component.name : component.id);
        if (component.effectivity != null && !component.effectivity.isEmpty()) {
            // Show "unit>=" effectivity with the "≥" sign.
            label.append("  ").append(component.effectivity.replace("unit>=", "≥"));
        }
        if (component.provenance != null && !component.provenance.isEmpty()) {
            // Provenance takes precedence. The type is shown only when provenance is null or
            // empty.
            label.append("  <").append(component.provenance).append(">");
        } else if (component.type != null) {
            label.append("  [").append(component.type).append("]");
        }

        DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                new Item(label.toString(), componentDetail(component),
                        domainColumn(component.domains, component.domain)));
        parent.add(node);
        List<ComponentDef> children = childrenByParent.get(component.id);
        if (children == null) {
            return;
        }
        for (ComponentDef child : children) {
            addComponentNode(node, child, childrenByParent, shown);
        }
    }

    /**
     * Detail text for a component tree node.
     *
     * @param component The component.
     * @return The detail text.
     */
    private String componentDetail(ComponentDef component) {
        StringBuilder detail = new StringBuilder();
        detail.append("Teamcenter item: ").append(component.id)
                .append(component.domain != null ? "\nDomain: " + component.domain + " (primary)" : "")
                .append(component.domains != null && component.domains.size() > 1
                        ? "\nParticipates in: " + String.join(", ", component.domains) : "")
                .append(component.parentId != null ? "\nParent: " + component.parentId : "")
                .append(component.provenance != null ? "\nProvenance: " + component.provenance : "")
                .append(component.effectivity != null && !component.effectivity.isEmpty()
                        ? "\nEffectivity: " + component.effectivity : "")
                .append("\nPart number: " + nvl(component.partNumber))
                .append("\nRevision: " + nvl(component.revision))
                .append("\nDescription: " + nvl(component.description));
        // Assumes ports is never null.
        if (!component.ports.isEmpty()) {
            detail.append("\n\nPorts:");
            for (PortDef port : component.ports) {
                detail.append("\n  ").append(port.name != null ? port.name : port.id)
                        .append(port.type != null ? " (" + port.type + ")" : "")
                        .append(port.direction != null ? " " + port.direction : "");
            }
        }
        detail.append(parameters(component.parameters)).append(attributes(component.attributes));
        return detail.toString();
    }

    /**
     * Loads the bundle off the EDT from the configured source. Propagates failures so reload()
     * can report them and fall back to sample data.
     *
     * @return The bundle with its source note.
     * @throws Exception On configuration read or fetch failure.
     */
    private LoadedBundle loadBundle() throws Exception {
        java.nio.file.Path configPath = resolveConfigPath();
        if (java.nio.file.Files.isRegularFile(configPath)) {
            ImportConfig config = ImportConfig.load(configPath);
            // Any mode other than "file" (any case) takes the live Teamcenter path.
            if ("file".equalsIgnoreCase(config.sourceMode())) {
                java.nio.file.Path bundleFile = config.resolvePath(config.sourceBundleFile());
                if (java.nio.file.Files.isRegularFile(bundleFile)) {
                    return new LoadedBundle(new FileSourceAdapter(bundleFile).fetchBundle(),
                            "Source: " + bundleFile.getFileName());
                }
                // In file mode a missing bundle file does not throw. It yields sample data and
                // names the missing path.
                return new LoadedBundle(demoBundle(),
                        "Sample data (configured bundle file not found: " + bundleFile + ")");
            }
            try {
                // Only the literal "auto" (any case) sends the current design name. Any other
                // value passes null and leaves the project out of the status note. designName is
                // read on the worker thread, so the value used is whatever it holds when the load
                // runs.
                String tcProject = "auto".equalsIgnoreCase(config.tcProject()) ? designName : null;
                TeamcenterRestAdapter adapter = new TeamcenterRestAdapter(config, tcProject);
                return new LoadedBundle(adapter.fetchBundle(),
                        "Source: Teamcenter (live)" + (tcProject != null ? " — " + tcProject : ""));
            } catch (Exception e) {
                java.nio.file.Path bundleFile = config.resolvePath(config.sourceBundleFile());
                if (java.nio.file.Files.isRegularFile(bundleFile)) {
                    return new LoadedBundle(new FileSourceAdapter(bundleFile).fetchBundle(),
                            "Source: " + bundleFile.getFileName() + " (Teamcenter unreachable)");
                }
                throw e;
            }
        }
        return new LoadedBundle(demoBundle(),
                "Sample data (no config found at " + configPath + ")");
    }

    /**
     * Resolves the configuration path: the {@code tcimport.config} system property, then
     * {@code tc-connection.properties} next to the installed plugin jar, then a path relative
     * to the working directory.
     *
     * @return The configuration path.
     */
    private java.nio.file.Path resolveConfigPath() {
        String property = System.getProperty("tcimport.config");
        if (property != null) {
            // The property wins even if it names a missing file. loadBundle then reports "no
            // config found" at that path instead of trying the other locations.
            return java.nio.file.Paths.get(property);
        }
        try {
            java.nio.file.Path jar = java.nio.file.Paths.get(
                    getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            // The exception handler below also covers a missing code source, a location that is
            // not a valid URI, and a location with no parent.
            java.nio.file.Path candidate = jar.getParent().resolve("tc-connection.properties");
            if (java.nio.file.Files.isRegularFile(candidate)) {
                return candidate;
            }
        } catch (Exception ignored) {
            // no usable code-source location
        }
        // Resolved against the process working directory when used.
        return java.nio.file.Paths.get("config/tc-connection.properties");
    }

    /** One-line label for status-bar messages. */
    private static String brief(String message) {
        if (message == null) {
            return "unknown error";
        }
        // Caps status text at 120 characters. For example, a 200-character message shows its first
        // 120 characters plus "…".
        return message.length() > 120 ? message.substring(0, 120) + "…" : message;
    }

    /**
     * Detail text listing each parameter with its key=value pairs.
     *
     * @param parameters The parameters.
     * @return The detail text.
     */
    private static String parameters(List<ParameterDef> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return "";
        }
        StringBuilder detail = new StringBuilder("\n\nParameters:");
        for (ParameterDef parameter : parameters) {
            detail.append("\n  ").append(parameter.name)
                    .append(parameter.unit != null ? " (" + parameter.unit + ")" : "")
                    .append(":");
            // Assumes each parameter's values map is never null.
            for (java.util.Map.Entry<String, String> entry : parameter.values.entrySet()) {
                detail.append("  ").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        return detail.toString();
    }

    private DefaultMutableTreeNode category(DefaultMutableTreeNode parent, String name, int count) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                new Item(name + " (" + count + ")", name + " from Teamcenter: " + count));
        parent.add(node);
        return node;
    }

    private void add(DefaultMutableTreeNode category, String label, String detail) {
        category.add(new DefaultMutableTreeNode(new Item(label, detail)));
    }

    private void addWithDomain(DefaultMutableTreeNode category, String label, String domain, String detail) {
        // Connections carry only a primary domain, so the null list makes domainColumn use that
        // domain alone.
        category.add(new DefaultMutableTreeNode(new Item(label, detail, domainColumn(null, domain))));
    }

    private static String nvl(String value) {
        return value != null ? value : "-";
    }

    private static String attributes(java.util.Map<String, String> attributes) {
        if (attributes == null || attributes.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder("\n\nAttributes:");
        for (java.util.Map.Entry<String, String> entry : attributes.entrySet()) {
            text.append("\n  ").append(entry.getKey()).append(" = ").append(entry.getValue());
        }
        return text.toString();
    }

    /**
     * Small sample bundle shown when no live or file source is available.
     *
     * @return The sample bundle.
     */
    private ImportBundle demoBundle() {
        ImportBundle bundle = new ImportBundle();
        bundle.meta.schemaVersion = "1.0";
        bundle.meta.source = "teamcenter (demo)";
        bundle.meta.generatedAt = "2026-07-03T12:00:00Z";
        bundle.meta.project = "Demo Vehicle Program";
        bundle.meta.comment = "Built-in sample data. The Refresh button will fetch live Teamcenter data once the connection is configured.";

        bundle.components.add(component("TC-000123", "Body Control Module", "ECU", "BCM-4711-A", "B",
                "Central body electronics controller", "supplier", "Example Corp"));
        bundle.components.add(component("TC-000124", "Front Zone Controller", "ECU", "FZC-1001", "A",
                "Front zone compute node", null, null));
        bundle.components.add(component("TC-000200", "Headlamp Assembly LH", "DEVICE", "HL-LH-220", "C",
                "Left-hand headlamp assembly", null, null));

        bundle.functions.add(function("FN-0001", "Exterior Lighting", null, "Top-level exterior lighting feature"));
        bundle.functions.add(function("FN-0042", "Exterior Lighting Control", "FN-0001",
                "Decides lamp states from driver input and vehicle state"));
        bundle.functions.add(function("FN-0077", "Low Beam Actuation", "FN-0001", "Drives the low-beam output stage"));

        AllocationDef allocation = new AllocationDef();
        allocation.functionId = "FN-0042";
        allocation.componentId = "TC-000123";
        bundle.allocations.add(allocation);
        AllocationDef secondAllocation = new AllocationDef();
        secondAllocation.functionId = "FN-0077";
        secondAllocation.componentId = "TC-000124";
        bundle.allocations.add(secondAllocation);

        NetworkDef network = new NetworkDef();
        network.id = "NET-CAN-1";
        network.name = "Body CAN";
        network.protocol = "CAN";
        network.baudRate = 500_000L;
        bundle.networks.add(network);

        SignalDef signal = new SignalDef();
        signal.id = "SIG-0815";
        signal.name = "LowBeamRequest";
        signal.sourceFunctionId = "FN-0042";
        signal.targetFunctionIds.add("FN-0077");
        signal.networkId = "NET-CAN-1";
        signal.attributes.put("cycleTimeMs", "100");
        bundle.signals.add(signal);

        MessageDef message = new MessageDef();
        message.id = "MSG-0100";
        message.name = "BodyStatus1";
        message.signalIds.add("SIG-0815");
        message.networkId = "NET-CAN-1";
        message.attributes.put("dlc", "8");
        message.attributes.put("canId", "0x3A0");
        bundle.messages.add(message);

        RequirementLink link = new RequirementLink();
        link.requirementId = "REQ-1234";
        link.requirementName = "Low beam shall activate within 200 ms of request";
        link.targetType = "FUNCTION";
        link.targetId = "FN-0077";
        link.linkType = "satisfies";
        link.attributes.put("tcUid", "wIYt5Fl0JlIA5D");
        bundle.requirementLinks.add(link);
        return bundle;
    }

    private ComponentDef component(String id, String name, String type, String partNumber, String revision,
            String description, String attributeKey, String attributeValue) {
        ComponentDef component = new ComponentDef();
        component.id = id;
        component.name = name;
        component.type = type;
        component.partNumber = partNumber;
        component.revision = revision;
        component.description = description;
        if (attributeKey != null) {
            component.attributes.put(attributeKey, attributeValue);
        }
        return component;
    }

    private FunctionDef function(String id, String name, String parentId, String description) {
        FunctionDef function = new FunctionDef();
        function.id = id;
        function.name = name;
        function.parentId = parentId;
        function.description = description;
        return function;
    }
}
