/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.plugin.action;

public interface IXLogicAction extends IXAction {
}
