/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api;

import java.util.Set;

public interface IXAbstractPinList extends IXObject {
    Set<IXAbstractPin> getPins();
}
