/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.plugin.action;

import com.mentor.chs.plugin.IXApplicationContext;

import javax.swing.Icon;

public interface IXAction {
    enum Trigger { MainMenu, ContextMenu }

    String getName();
    String getDescription();
    String getVersion();
    String getLongDescription();
    Integer getMnemonicKey();
    Icon getSmallIcon();
    boolean isReadOnly();
    Trigger[] getTriggers();
    boolean isAvailable(IXApplicationContext context);
    boolean execute(IXApplicationContext context);
}
