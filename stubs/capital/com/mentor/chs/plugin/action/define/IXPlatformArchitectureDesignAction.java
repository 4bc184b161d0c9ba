/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.plugin.action.define;

import com.mentor.chs.plugin.action.IXAction;

public interface IXPlatformArchitectureDesignAction extends IXAction {
}
