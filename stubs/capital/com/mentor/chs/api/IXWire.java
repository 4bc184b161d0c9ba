/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api;

import java.util.Set;

public interface IXWire extends IXAbstractConductor {
    Set<IXWireEnd> getWireEnds();
    IXSignal getSignal();
}
