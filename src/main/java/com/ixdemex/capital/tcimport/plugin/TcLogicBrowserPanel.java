/*
 * Wraps the shared Teamcenter browser UI as a logic inspection panel. `initialize` gives the UI
 * the project name resolved from the context and builds the Swing panel. Each `update` passes the
 * freshly resolved name to `followContext`, and `destroy` releases the UI. One `TcBrowserUi`
 * instance serves the panel's whole life.
 */
package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.designinspection.IXLogicInspectionPanel;

import javax.swing.JPanel;

/**
 * Inspection panel with the Teamcenter explorer for a <b>logical design</b>.
 * It follows the current project name whenever the context is updated.
 */
public class TcLogicBrowserPanel implements IXLogicInspectionPanel {

    private final TcBrowserUi ui = new TcBrowserUi();

    @Override
    public String getName() {
        return "Teamcenter Browser";
    }

    @Override
    public String getDescription() {
        return "Browse the Teamcenter elements (structure, components, functions, requirements) behind this logic design.";
    }

    @Override
    public String getVersion() {
        return "2512.0.1";
    }

    @Override
    public boolean isAvailable(IXApplicationContext context) {
        // Always available
        return true;
    }

    @Override
    public JPanel initialize(IXApplicationContext context) {
        ui.setDesignName(TcBrowserUi.resolveProjectName(context));
        return ui.createPanel();
    }

    @Override
    public boolean update(IXApplicationContext context) {
        ui.followContext(TcBrowserUi.resolveProjectName(context));
        // Returns true on every call, whatever `followContext` did with the name.
        return true;
    }

    @Override
    public void destroy() {
        ui.destroy();
    }
}
