/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api.capture;

import com.mentor.chs.api.IXAbstractConductor;
import com.mentor.chs.api.IXAbstractPin;

import java.util.Set;

public interface IXFunctionSignal extends IXAbstractConductor {
    Set<IXAbstractPin> getAbstractPins();
    Set<IXFunctionSignal> getSourceConductors();
}
