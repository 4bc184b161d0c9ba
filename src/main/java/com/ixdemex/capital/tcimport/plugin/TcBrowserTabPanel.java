/*
 * Shows the shared Teamcenter browser UI as a tab of functional designs through one TcBrowserUi
 * kept for the panel's life. initialize names the UI after the resolved project and builds its
 * panel, and destroy releases it; only initialize sets the project name here.
 */
package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.designtab.IXFunctionDesignTabPanel;

import javax.swing.JPanel;

/**
 * Functional-design tab: browses the Teamcenter elements available to import
 * (components, functions, signals, requirements).
 */
public class TcBrowserTabPanel implements IXFunctionDesignTabPanel {

  /**
   * A single instance, so destroy releases the same UI that initialize built.
   */
  private final TcBrowserUi ui = new TcBrowserUi();

  @Override public String getName() { return "Teamcenter"; }

  @Override
  public String getDescription() {
    return "Browse the Teamcenter elements available to import (components, functions, "
      + "signals, requirements).";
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
  public void destroy() {
    ui.destroy();
  }
}
