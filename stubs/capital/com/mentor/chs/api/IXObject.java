/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api;

import java.util.Set;

public interface IXObject {
    String getID();
    String getAttribute(String name);
    String getProperty(String name);
    Set<IXValue> getAttributes();
    Set<IXValue> getProperties();
}
