/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api;

public interface IXSignal extends IXObject {
}
