/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.plugin;

import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXProject;

import java.awt.Frame;
import java.util.Set;

public interface IXApplicationContext {
    IXDesign getCurrentDesign();
    IXProject getCurrentProject();
    IXOutputWindow getOutputWindow();
    /** The host window that dialogs use as their parent. */
    Frame getParentFrame();
    /** The selected objects of the given type. */
    Set<? extends IXObject> getSelectedObjects(Class<? extends IXObject> type);
}
