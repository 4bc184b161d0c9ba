/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api;

import com.mentor.chs.api.capture.IXFunction;
import com.mentor.chs.api.capture.IXFunctionSignal;

import java.util.Set;

public interface IXConnectivity {
    Set<IXFunction> getFunctions();
    Set<IXFunctionSignal> getFunctionSignals();
    Set<IXDevice> getDevices();
    Set<IXConnector> getConnectors();
    Set<IXWire> getWires();
    Set<IXNet> getNets();
}
