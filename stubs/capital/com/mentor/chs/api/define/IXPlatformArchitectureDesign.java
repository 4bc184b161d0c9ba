/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api.define;

import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.capture.IXFunctionMessage;
import com.mentor.chs.api.capture.IXFunctionSignal;

import java.util.Set;

public interface IXPlatformArchitectureDesign extends IXDesign {
    Set<IXComponent> getComponents();
    Set<IXCarrier> getCarriers();
    Set<IXFunctionSignal> getSignals();
    Set<IXFunctionMessage> getMessages();
}
