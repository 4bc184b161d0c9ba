/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.plugin.designinspection;

import com.mentor.chs.plugin.IXApplicationContext;

import javax.swing.JPanel;

public interface IXLogicInspectionPanel {
    String getName();
    String getDescription();
    String getVersion();
    boolean isAvailable(IXApplicationContext context);
    JPanel initialize(IXApplicationContext context);
    boolean update(IXApplicationContext context);
    void destroy();
}
