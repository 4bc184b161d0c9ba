/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api;

import java.util.Set;

public interface IXAbstractPin extends IXObject {
    /** The pin list (function, device, connector) that owns this pin. */
    IXAbstractPinList getOwner();
    Set<IXAbstractConductor> getConductors();
}
