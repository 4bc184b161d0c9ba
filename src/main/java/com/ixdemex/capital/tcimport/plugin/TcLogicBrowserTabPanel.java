/*
 * Shows the same Teamcenter browser UI as a main-area tab for a logic design. `initialize` sets
 * the design name resolved from the context and builds the panel, and `destroy` releases the UI.
 */
package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.designtab.IXLogicDesignTabPanel;

import javax.swing.JPanel;

/**
 * Main-area tab with the Teamcenter explorer for a logical design.
 */
public class TcLogicBrowserTabPanel implements IXLogicDesignTabPanel {

    /**
     * This class defines no update method, so the name is set only once, in `initialize`, and
     * stays for the tab's lifetime.
     */
    private final TcBrowserUi ui = new TcBrowserUi();

    @Override
    public String getName() {
        return "Teamcenter";
    }

    @Override
    public String getDescription() {
        return "Browse the Teamcenter elements behind this logic design (structure, components, functions, requirements).";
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
    public void destroy() {
        ui.destroy();
    }
}
