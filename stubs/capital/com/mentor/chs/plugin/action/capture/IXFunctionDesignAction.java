/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.plugin.action.capture;

import com.mentor.chs.plugin.action.IXAction;

public interface IXFunctionDesignAction extends IXAction {
}
