/*
 * Hosts the shared Teamcenter browser UI as an inspection tab of platform designs by passing every
 * lifecycle call to one TcBrowserUi. initialize names the UI after the project resolved from the
 * context and builds its panel, update retargets it through followContext, and destroy releases
 * it.
 */
package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.designinspection.IXPlatformDesignInspectionPanel;

import javax.swing.JPanel;

/**
 * Platform-design inspection tab: browses the Teamcenter elements available to
 * import into the platform design.
 */
public class TcBrowserPanel implements IXPlatformDesignInspectionPanel {

  /**
   * Created with the panel object, so initialize, update and destroy all act on the same UI state.
   */
  private final TcBrowserUi ui = new TcBrowserUi();

  @Override public String getName() { return "Teamcenter Browser"; }

  @Override
  public String getDescription() {
    return "Browse the Teamcenter elements (components, functions, signals, requirements) "
      + "available to import into the platform design.";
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
    // Always reports true, whatever the resolved name is.
    ui.followContext(TcBrowserUi.resolveProjectName(context));
    return true;
  }

  private static final class Item {
    final String label;
    final String detail;
    Item(String label, String detail) { this.label = label; this.detail = detail; }
    @Override public String toString() { return label; }
  }

  @Override
  public void destroy() {
    ui.destroy();
  }
}
