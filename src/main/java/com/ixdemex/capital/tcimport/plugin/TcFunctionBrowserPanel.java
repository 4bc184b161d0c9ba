/*
 * Shows the shared Teamcenter browser UI as an inspection tab of functional designs through one
 * TcBrowserUi. initialize names the UI after the resolved project and builds its panel, update
 * passes each later context's project to followContext, and destroy releases the UI.
 */
package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.designinspection.IXFunctionDesignInspectionPanel;

import javax.swing.JPanel;

/**
 * Functional-design inspection tab: browses the Teamcenter elements (structure,
 * functions, signals, requirements) behind the functional design.
 */
public class TcFunctionBrowserPanel implements IXFunctionDesignInspectionPanel {

  private final TcBrowserUi ui = new TcBrowserUi();

  @Override public String getName() { return "Teamcenter Browser"; }

  @Override
  public String getDescription() {
    return "Browse the Teamcenter elements (structure, functions, signals, requirements) "
      + "behind this functional design.";
  }

  @Override public String getVersion() { return "2512.0.1"; }

  @Override
  public boolean isAvailable(IXApplicationContext context) {
    return true;
  }

  @Override
  public JPanel initialize(IXApplicationContext context) {
    ui.setDesignName(TcBrowserUi.resolveProjectName(context));
    return ui.createPanel();
  }

  @Override
  public boolean update(IXApplicationContext context) {
    // The project is resolved again on every update, so the browser follows the design currently
    // in context.
    ui.followContext(TcBrowserUi.resolveProjectName(context));
    return true;
  }

  @Override
  public void destroy() {
    ui.destroy();
  }
}
