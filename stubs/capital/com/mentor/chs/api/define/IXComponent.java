/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api.define;

import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.capture.IXFunction;

import java.util.Set;

public interface IXComponent extends IXObject {
    Set<IXFunction> getFunctions();
    Set<IXComponentInterface> getInterfaces();
    Set<IXComponentMapping> getMappings();
}
