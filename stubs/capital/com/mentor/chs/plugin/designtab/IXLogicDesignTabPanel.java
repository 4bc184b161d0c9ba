/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.plugin.designtab;

import com.mentor.chs.plugin.IXApplicationContext;

import javax.swing.JPanel;

public interface IXLogicDesignTabPanel {
    String getName();
    String getDescription();
    String getVersion();
    boolean isAvailable(IXApplicationContext context);
    JPanel initialize(IXApplicationContext context);
    void destroy();
}
